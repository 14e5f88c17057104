package app.http2

/**
 * Http2 settings.
 * Each setting has identifier, which is effectively an index in values array within a class.
 * */
class Settings {

    /**
     * Bit mask of the setting ids that have a value
     * */
    private var flags: Int = 0
    /**
     * Settings ids are used directly as indices here and as bit positions in flags, so only ids
     * 0..9 can be stored.
     */
    private val values: IntArray = IntArray(10)


    /**
     * @return Value stored for the setting with given id
     * */
    fun getValue(id: Int): Int = values[id]

    /**
     * @return Value of a maximum header table in bytes, or -1 if given setting is not set
     * */
    fun getHeaderTableSize(): Int = if (flags and (1 shl HEADER_TABLE_SIZE) != 0) values[HEADER_TABLE_SIZE] else -1

    /**
     * @return Initial window size for a stream, or default (65535) value if not set
     * */
    fun getInitialWindowSize(): Int = if (flags and (1 shl INITIAL_WINDOW_SIZE) != 0) values[INITIAL_WINDOW_SIZE] else 0xffff

    /**
     * @return Max frame size setting, or default value (Int.MAX_VALUE) if not set
     * */
    fun getMaxFrameSize(): Int = if (flags and (1 shl MAX_FRAME_SIZE) != 0) values[MAX_FRAME_SIZE] else Int.MAX_VALUE

    /**
     * @return Max header list size, or default value if not set
     * */
    fun getMaxHeaderListSize(defaultValue: Int): Int =
            if (flags and (1 shl MAX_HEADER_LIST_SIZE) != 0) values[MAX_HEADER_LIST_SIZE] else defaultValue

    /**
     * @return True if given setting is set (has value), false otherwise
     * */
    fun isSet(id: Int) = (flags and (1 shl id)) != 0

    /**
     * Copies every setting that is set in [other] into this object
     * */
    fun merge(other: Settings) {
        // Settings not set in other leave this object's values unchanged.
        for (i in 0 until values.size) {
            if(other.isSet(i)) set(i, other.getValue(i))
        }
    }

    /**
     * Sets the setting as a part of this object
     * */
    fun set(id: Int, value: Int): Settings {
        // Ids outside the array are ignored without error, and no flag is set for them. The call
        // still returns this so calls can be chained.
        if (id in 0 until values.size) {
            flags = flags or (1 shl id)
            values[id] = value
        }
        return this
    }

    /**
     * @return Number of settings set on this instance
     * */
    fun size(): Int = Integer.bitCount(flags)

    companion object {
        const val HEADER_TABLE_SIZE = 1
        const val INITIAL_WINDOW_SIZE = 7
        const val MAX_FRAME_SIZE = 5
        const val MAX_HEADER_LIST_SIZE = 6
    }
}
