package com.soltevel.coslock.constants

/**
 * App-wide constants: the backend address, the login DES key, the lock's Bluetooth service,
 * the event codes carried by bean.Notify over EventBus and the activity request codes.
 */
class Constants {

    companion object {

        /**
         * Backend base URL (ends with "/"), taken from the coslock.server setting (by default
         * http://127.0.0.1:8080/).
         */
        val RELEASE_IP: String = System.getProperty("coslock.server", "http://127.0.0.1:8080/")!!

        /**
         * Pages opened in WebActivity, served by the same backend.
         */
        val PRIVACY_ADDRESS = RELEASE_IP + "privacy.html"
        val PRIVACY_ADDRESS_EN = RELEASE_IP + "privacy_en.html"
        val USER_AGREEMENT = RELEASE_IP + "agreement.html"
        val USER_AGREEMENT_EN = RELEASE_IP + "agreement_en.html"
        val GW = RELEASE_IP

        /**
         * DES key (8 ASCII bytes) of the requests made before a user is logged in (login,
         * register, password reset, WeChat bind); later requests use the user's own key.
         */
        const val LOGIN_DECODE_KEY = "Cl0g1nK8"

        /**
         * GATT service of the lock and its write and notify characteristics.
         */
        const val UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb"
        const val UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb"
        const val UUID_NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb"

        const val FIRMWARE_UPGRADE_HINT = "升级过程中请将手机靠近门锁，不要退出本页面或关闭蓝牙。"

        // Event codes (Notify.type / Notify.status). Every code is distinct: screens switch on them.
        /** Bluetooth is available / not available on this phone. */
        const val BLE_SPPORT = 100
        const val BLE_UNSPPORTS = 101

        /** Scan found the device / found nothing. */
        const val BLE_SCAN_SUCCESS = 102
        const val BLE_SCAN_FAIL = 103

        /** Connect succeeded / failed / the connection dropped. */
        const val BLE_CONNECT_SUC = 104
        const val BLE_CONNECT_FAIL = 105
        const val BLE_CONNECT_DISCON = 106

        /** Notifications switched on / failed; data arrived from the lock. */
        const val BLE_NOTIFY_SUC = 107
        const val BLE_NOTIFY_FAIL = 108
        const val BLE_NOTIFY_DATA = 109

        // Writes to the lock: each pair is the success code (with current/total) and the failure code.
        const val BLE_OPEN_SUCCESS = 110
        const val BLE_OPEN_FAIL = 111
        const val BLE_ADD_ADMIN_SUC = 112
        const val BLE_ADD_ADMIN_FAIL = 113
        const val BLE_ADD_PSWD_SUC = 114
        const val BLE_ADD_PSWD_FAIL = 115
        const val BLE_DELETE_PSWD_SUC = 116
        const val BLE_DELETE_PSWD_FAIL = 117
        const val BLE_DELETE_LIMIT_PSWD_SUC = 118
        const val BLE_DELETE_LIMIT_PSWD_FAIL = 119
        const val BLE_PSWD_SUC = 120
        const val BLE_PSWD_FAIL = 121
        const val BLE_UPDATE_ADMIN_PAS_SUC = 122
        const val BLE_UPDATE_ADMIN_PAS_FAIL = 123
        const val BLE_RESET_SUC = 124
        const val BLE_RESET_FAIL = 125
        const val BLE_RESETTIME_SUC = 126
        const val BLE_RESETTIME_FAIL = 127
        const val BLE_SYNC_MANAGER_SUC = 128
        const val BLE_SYNC_MANAGER_FAIL = 129
        const val BLE_REQUEST_DATA_SUC = 130
        const val BLE_REQUEST_DATA_FAIL = 131
        const val BLE_SET_SUC = 132
        const val BLE_SET_FAIL = 133
        const val BLE_ADD_FIN_SUC = 134
        const val BLE_ADD_FIN_FAIL = 135
        const val BLE_DELETE_FIN_SUC = 136
        const val BLE_DELETE_FIN_FAIL = 137
        const val BLE_ADD_CARD_ONE_SUC = 138
        const val BLE_ADD_CARD_ONE_FAIL = 139
        const val BLE_ADD_CARD_TWO_SUC = 140
        const val BLE_ADD_CARD_TWO_FAIL = 141

        /** The server accepted the admin / user change. */
        const val BLE_ADMIN_SERVER_SUC = 142

        /** A user's settings were saved. */
        const val SETTING_USER_SUC = 143

        /** Lock picture uploaded (Notify.data holds its address) / upload failed. */
        const val UPLOADIMGAGE_SUC = 144
        const val UPLOADIMGAGE_FAIL = 145

        // Request codes of startActivityForResult, apart from the literal codes the screens use
        // (1, 123, 188, 321, 456).
        const val REQUEST_STRING = 1001
        const val REQUEST_STRING2 = 1002
        const val REQUEST_STRING3 = 1003
        const val REQUEST_IMAGES = 1004
    }
}
