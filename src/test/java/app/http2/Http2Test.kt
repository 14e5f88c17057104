/*
 * Unit tests for the HTTP/2 support types, run on the JVM alone with an okio Buffer as the byte
 * source. They cover how Settings stores ids 0 to 9, with its defaults and merge, how the no-op
 * StreamListener handles data and headers, and the error code a StreamResetException carries.
 */
package app.http2

import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class Http2Test {

    @Test
    fun settingsStoreReportAndMergeIdsZeroToNine() {
        // A peer's max concurrent streams in 4, SETTINGS_MAX_FRAME_SIZE (5), SETTINGS_MAX_HEADER_LIST_SIZE (6)
        val peer = Settings().set(4, 100).set(5, 16384).set(6, 8000)
        // Frame size and header-list size come back from ids 5 and 6. The 7 is only the fallback
        // for an unset header-list size.
        assertEquals(listOf(16384, 8000), listOf(peer.getMaxFrameSize(), peer.getMaxHeaderListSize(7)))
        val settings = Settings()
        // Defaults when nothing is set: -1 for header table size, 65535 for the window,
        // Int.MAX_VALUE for frame size, and the passed 7 for header-list size.
        assertEquals(listOf(-1, 65535, Int.MAX_VALUE, 7), settings.run {
            listOf(getHeaderTableSize(), getInitialWindowSize(), getMaxFrameSize(), getMaxHeaderListSize(7))
        })
        // The named constants and ids 0 and 9 are stored. Ids 10 and -1 fall outside 0 to 9 and
        // are dropped, as the size of 6 and isSet(10) below show.
        settings.set(Settings.HEADER_TABLE_SIZE, 4096).set(Settings.MAX_FRAME_SIZE, 16384)
            .set(Settings.MAX_HEADER_LIST_SIZE, 8000).set(Settings.INITIAL_WINDOW_SIZE, 1000)
            .set(0, 1).set(9, 3).set(10, 5).set(-1, 5)
        assertEquals(listOf(4096, 1000, 16384, 8000), settings.run {
            listOf(getHeaderTableSize(), getInitialWindowSize(), getMaxFrameSize(), getMaxHeaderListSize(7))
        })
        // Six ids are set: the four named ones, plus 0 and 9.
        assertEquals(6, settings.size())
        assertTrue(settings.isSet(9))
        assertEquals(3, settings.getValue(9))
        assertFalse(settings.isSet(10))

        // merge overwrites the ids the other Settings has set (the window goes from 1000 to 2000)
        // and adds new ones (id 2, bringing the size to 7). It leaves the rest alone, so the
        // header table stays 4096.
        settings.merge(Settings().set(Settings.INITIAL_WINDOW_SIZE, 2000).set(2, 1))
        assertEquals(2000, settings.getInitialWindowSize())
        assertEquals(4096, settings.getHeaderTableSize())
        assertEquals(1, settings.getValue(2))
        assertEquals(7, settings.size())
    }

    @Test
    fun noOpListenerReadsExactlyByteCountAndAcceptsHeaders() {
        val source = Buffer().writeUtf8("0123456789")
        // With byteCount 4, onData consumes exactly the first four bytes, "0123", and returns
        // true, leaving the rest of the source unread.
        assertTrue(StreamListener.NO_OP.onData(1, source, 4, false))
        assertEquals("456789", source.readUtf8())
        val headers = listOf(Header(":status", "200"))
        // Both header callbacks also return true.
        assertTrue(StreamListener.NO_OP.onRequestHeaders(1, headers))
        assertTrue(StreamListener.NO_OP.onResponseHeaders(1, headers, true))
    }

    @Test
    fun streamResetExceptionCarriesItsErrorCode() {
        // The value is typed as IOException to show the class is one. The cast back returns the
        // same enum instance.
        val e: IOException = StreamResetException(ErrorCode.REFUSED_STREAM)
        assertSame(ErrorCode.REFUSED_STREAM, (e as StreamResetException).errorCode)
    }
}
