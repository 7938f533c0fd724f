/*
 * Pairs a challenge id with its image, held as a Base64 string.
 */
package ir.valvonix.tv.data

data class CaptchaChallenge(
    val id: String,
    val imageBase64: String
)
