/*
 * Draws one listed username as a choice in a lazy list. The choice shows as selected while it
 * equals the current username field, and clicking it fills the username and clears the password.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class PasswordLoginItem(
    private val items: List<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val savedUsername = items[index]
        ChoiceAction(
            label = savedUsername,
            selected = username.value == savedUsername,
            onClick = remember(savedUsername) {
                PasswordLoginClearFields(savedUsername, username, password)
            },
        )
    }
}
