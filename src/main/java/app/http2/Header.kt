package app.http2

/**
 * One header field of a stream.
 */
data class Header(val name: String, val value: String)
