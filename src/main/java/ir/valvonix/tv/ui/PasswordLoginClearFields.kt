/*
 * Click action that puts the given username into the username field and empties the password field
 * by writing both states directly.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState

internal class PasswordLoginClearFields(
    private val rememberedUsername: String,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        username.value = rememberedUsername
        password.value = ""
    }
}
