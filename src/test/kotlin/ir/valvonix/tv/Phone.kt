package ir.valvonix.tv

import ir.valvonix.tv.standin.ApiStandIn
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

/** What a person does on a phone: approves the TV's code on the stand-in's verification route. */
fun approveOnPhone(server: ApiStandIn, userCode: String, username: String, password: String): Int {
    val form = listOf("user_code" to userCode, "username" to username, "password" to password)
        .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
    val connection = URI.create("https://${server.domain}/verify").toURL().openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { it.write(form.toByteArray()) }
    return connection.responseCode.also { connection.disconnect() }
}
