// Stand-in for Baidu face SDK's com.baidu.idl.face.platform.utils.Base64Utils (the Baidu face SDK
// is not served by any registry): Base64 decoding with android.util.Base64's flags.
package com.baidu.idl.face.platform.utils;

import android.util.Base64;

public class Base64Utils {

    private Base64Utils() {
    }

    public static byte[] decode(String str, int flags) {
        return Base64.decode(str, flags);
    }
}
