/*
 * An IOException that also carries a numeric status code and a string API code.
 */
package ir.valvonix.tv.data

import java.io.IOException

class ApiException(
    val statusCode: Int,
    val apiCode: String,
    override val message: String
) : IOException(message)
