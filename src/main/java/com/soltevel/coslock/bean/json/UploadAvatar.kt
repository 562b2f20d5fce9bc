/*
 * Holds only a mutable uid. As a plain class, two instances with the same uid are not equal.
 */
package com.soltevel.coslock.bean.json

class UploadAvatar(
    var uid:Int
) {
}
