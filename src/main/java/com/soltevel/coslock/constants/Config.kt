package com.soltevel.coslock.constants

/**
 * Licence of the face SDK, passed to FaceSDKManager.initialize.
 */
object Config {

    const val licenseID = "coslock-face-android"

    const val licenseFileName = "idl-license.face-android"
}
