package app.http2

/**
 * Http2 error codes, as sent in RST_STREAM and GOAWAY frames.
 */
enum class ErrorCode(val httpCode: Int) {
    NO_ERROR(0),
    PROTOCOL_ERROR(1),
    INTERNAL_ERROR(2),
    FLOW_CONTROL_ERROR(3),
    REFUSED_STREAM(7),
    CANCEL(8)
}
