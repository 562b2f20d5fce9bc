/*
 * Checks that DesCbcUtil.encode's hex output, turned back into bytes, decodes to the same JSON
 * with the same key.
 */
package com.soltevel.coslock.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class DesCbcUtilTest {

    @Test
    fun encodeThenDecodeGivesTheJsonBack() {
        val json = "{\"uid\":\"12\",\"name\":\"前门\"}"
        val hex = DesCbcUtil.encode("Ab3\$Kx9!", json)
        assertEquals(json, DesCbcUtil.decode("Ab3\$Kx9!", ByteTool.hexStringToBytes(hex)))
    }
}
