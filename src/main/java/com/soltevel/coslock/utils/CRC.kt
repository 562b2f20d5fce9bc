package com.soltevel.coslock.utils

/**
 * Check value of the lock frames that ProtocalUtils.objectParse16array builds.
 */
object CRC {

    /**
     * CRC-16/MODBUS (poly 0xA001 reflected, init 0xFFFF) over the frame bytes, each given as two
     * hex digits (either case). The result is four upper-case hex digits in MODBUS wire order, low
     * byte first, ready to be split into two bytes and appended to the frame.
     * e.g. ["01", "03", "00", "00", "00", "01"] -> "840A".
     */
    fun CRC16_Lock(bytes: List<String>): String {
        var crc = 0xFFFF
        for (hex in bytes) {
            crc = crc xor (Integer.parseInt(hex, 16) and 0xFF)
            for (i in 0 until 8) {
                crc = if (crc and 0x0001 != 0) {
                    (crc ushr 1) xor 0xA001
                } else {
                    crc ushr 1
                }
            }
        }
        val low = crc and 0xFF
        val high = (crc ushr 8) and 0xFF
        return String.format("%02X%02X", low, high)
    }
}
