package com.soltevel.coslock.utils

/**
 * Check value of the lock frames that ProtocalUtils.objectParse16array builds.
 */
object CRC {

    /**
     * The lock's CRC-16 (poly 0x8412 reflected, i.e. 0x4821, init 0xFFFF, no final xor) over the
     * frame bytes after the leading 4C, which the caller leaves out, each given as two hex digits
     * (either case). The result is four upper-case hex digits, high byte first, ready to be split
     * into two bytes and appended to the frame, e.g. the app's "4C000B010201031D00" + "366D" and
     * the lock's "4c000b020a01030200" + "67a9".
     */
    fun CRC16_Lock(bytes: List<String>): String {
        var crc = 0xFFFF
        for (hex in bytes) {
            crc = crc xor (Integer.parseInt(hex, 16) and 0xFF)
            for (i in 0 until 8) {
                crc = if (crc and 0x0001 != 0) {
                    (crc ushr 1) xor 0x4821
                } else {
                    crc ushr 1
                }
            }
        }
        val low = crc and 0xFF
        val high = (crc ushr 8) and 0xFF
        return String.format("%02X%02X", high, low)
    }
}
