/*
 * Stand-in for com.bronze.kutil.ByteUtils, which no registry reachable here serves: splitting a
 * byte stream at a head byte, joining two arrays and packing booleans into a byte.
 */
package com.bronze.kutil

object ByteUtils {
    /**
     * Splits bytes before every byte equal to hexHead (e.g. "9a"); each piece then starts with the
     * head, except bytes that come before the first head, which form a piece of their own.
     */
    fun separateTempByteArray(hexHead: String, bytes: ByteArray): List<ByteArray>? {
        val head = hexHead.toInt(16).toByte()
        val pieces = ArrayList<ByteArray>()
        var start = 0
        for (i in 1..bytes.size) {
            if (i == bytes.size || bytes[i] == head) {
                pieces.add(bytes.copyOfRange(start, i))
                start = i
            }
        }
        return pieces
    }

    fun sysByteMerge(first: ByteArray, second: ByteArray): ByteArray = first + second

    /** Bit i of the result is bits[i]; at most 8 entries are used. */
    fun boolean8BitToByte(bits: List<Boolean>): Byte {
        var result = 0
        bits.take(8).forEachIndexed { i, bit -> if (bit) result = result or (1 shl i) }
        return result.toByte()
    }
}
