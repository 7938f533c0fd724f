package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState

internal class PasswordLoginClearFields(
    private val rememberedUsername: String,
    private val usernameDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * Fills in the chosen username and always empties the password.
     */
    override fun invoke() {
        usernameDelegate.value = rememberedUsername
        passwordDelegate.value = ""
    }
}
