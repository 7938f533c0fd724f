package ir.valvonix.tv.ui

internal class PasswordLoginAction(private val receiver: MainViewModel) :
    (String, String, String, Boolean) -> Unit {
    override fun invoke(p1: String, p2: String, p3: String, p4: Boolean) {
        // Passes the three strings and the flag to passwordLogin in order.
        receiver.passwordLogin(p1, p2, p3, p4)
    }
}
