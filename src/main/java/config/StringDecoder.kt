package config

/**
 * Hands its input back: the encoded texts are kept as they are stored.
 */
object StringDecoder {
    fun decode(encoded: String): String = encoded
}
