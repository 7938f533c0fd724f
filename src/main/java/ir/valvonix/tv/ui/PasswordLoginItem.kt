package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class PasswordLoginItem(
    private val items: List<String>,
    private val usernameDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val savedUsername = items[index]
        ChoiceAction(
            label = savedUsername,
            selected = usernameDelegate.value == savedUsername,
            onClick = remember(savedUsername) {
                PasswordLoginClearFields(savedUsername, usernameDelegate, passwordDelegate)
            },
        )
    }
}
