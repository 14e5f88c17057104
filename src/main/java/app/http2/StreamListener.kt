package app.http2

import okio.BufferedSource

/**
 * Callback interface for incoming stream events. Each handler except onRstStream returns a Boolean
 * result to the caller.
 */
interface StreamListener {
    /**
     * The method notifies the listener when new input data is available within a stream.
     * Listener MUST read byteCount bytes from source, even if ignores the data.
     *
     * @param streamId id of the stream that receives the data
     * @param source source of the data
     * @param byteCount number of bytes available for reading from source
     * @param last if true, there is no more data for this stream
     * */
    fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean

    /*
     * The method notifies the listener of new request headers in a stream.
     *
     * @param streamId id of the stream that receives the data
     * @param requestHeaders request headers for given stream
     * */
    fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean

    /**
     * The method notifies the listener of new response headers in a stream.
     *
     * @param streamId id of the stream that receives the data
     * @param responseHeaders response headers for given stream
     * @param last if true, there is no more data for this stream
     * */
    fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean

    /**
     * The method notifies the listener that given stream was cancelled for given errorCode.
     *
     * @param streamId id of the stream that receives the data
     * @param errorCode provided error code
     * */
    fun onRstStream(streamId: Int, errorCode: ErrorCode)

    companion object {
        // @JvmField exposes NO_OP to Java callers as a static field instead of through a getter.
        @JvmField
        val NO_OP: StreamListener = NoOpListener()

        /**
         * Listener that skips all incoming data and accepts all headers.
         * */
        private class NoOpListener : StreamListener {
            override fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean {
                // onData requires every listener to consume all byteCount bytes, even when it
                // ignores them. This listener therefore passes the full byteCount on.
                source.skip(byteCount.toLong())
                return true
            }

            // Headers of either kind are accepted whatever they contain, and onRstStream does
            // nothing.
            override fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>) = true
            override fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean) = true
            override fun onRstStream(streamId: Int, errorCode: ErrorCode) = Unit
        }
    }
}
