/*
 * Exposes MainViewModel.passwordLogin as a four-argument function value, passing username,
 * password, captcha code and remember flag in order.
 */
package ir.valvonix.tv.ui

internal class PasswordLoginAction(private val receiver: MainViewModel) :
    (String, String, String, Boolean) -> Unit {
    override fun invoke(username: String, password: String, captchaCode: String, rememberMe: Boolean) {
        receiver.passwordLogin(username, password, captchaCode, rememberMe)
    }
}
