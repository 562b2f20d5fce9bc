/*
 * Wraps the FastBle BleManager singleton for a lock app: checking and switching the adapter,
 * scanning for all devices or for one MAC, scan-and-connect, direct connect and disconnect, plus
 * parsing an advertisement byte array into DeviceData. Each scan method first installs a new scan
 * rule on the shared BleManager and then starts scanning, so the most recent rule stays in force
 * for any later scan. Library callbacks are forwarded one-to-one to MvLockCallBack listeners,
 * except that the scan-and-connect finish call is dropped when no device was found. The hex
 * parsing works on the text from ByteTool.bytesToHex, where each byte is two characters.
 */
package com.soltevel.coslock.utils

import android.bluetooth.BluetoothGatt
import com.soltevel.coslock.bean.DeviceData
import com.soltevel.coslock.interfaces.MvLockCallBack
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanAndConnectCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import java.math.BigInteger

class MarvelUtils {
    /**
     * Set to false by checkBle when the adapter lacks BLE; nothing in this class sets it back to
     * true.
     */
    private var ifSupportBle = true
    //蓝牙操作类型
    private var ble_do_type = 1


    fun checkBle(): Boolean {
        if (!BleManager.getInstance().isSupportBle) {
            ifSupportBle = false
            return false
        }
        return true
    }


    fun enableBlue() {
        // Asks the library to enable Bluetooth only when the adapter is currently off; an adapter
        // that is already on is left as it is.
        if (BleManager.getInstance().isBlueEnable) {

        } else {
            BleManager.getInstance().enableBluetooth()
        }
    }

    fun closeBle() {
        //关闭蓝牙
        BleManager.getInstance().disableBluetooth()
    }

    /**
     * 断开蓝牙设备连接
     * @param ble 待断开的设备
     */
    fun disConnectBle(ble: BleDevice) {
        BleManager.getInstance().disconnect(ble)
    }

    /**
     * 取消蓝牙扫描
     */
    fun cancelScanBle() {
        BleManager.getInstance().cancelScan()
    }

    /**
     * 按照设备的mac地址检查是否已连接
     * @param mac 待检查设备的mac地址
     */
    fun isConnected(mac: String): Boolean {
        return BleManager.getInstance().isConnected(mac)
    }

    /**
     * 按照设备检查是否已连接
     * @param ble 待检查设备的bledevice对象
     */
    fun isConnected(ble: BleDevice): Boolean {
        return BleManager.getInstance().isConnected(ble)
    }


    /**
     * 扫描附近的全部蓝牙设备
     * @param mvScanBlesCallBack 扫描结果的回调
     */
    fun scanAllBle(mvScanBlesCallBack: MvLockCallBack.ScanBleCallBack) {
        // Scans with no MAC filter and no auto-connect, ending after 10000 ms; the rule is stored
        // on the BleManager singleton and applies to later scans until another method replaces it.
        val scanRuleConfig: BleScanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setScanTimeOut(10000)
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)

        //扫描附件蓝牙设备
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                mvScanBlesCallBack.onScanFinished(scanResultList)
            }

            override fun onScanStarted(success: Boolean) {
                mvScanBlesCallBack.onScanStarted(success)
            }

            override fun onScanning(bleDevice: BleDevice) {
                mvScanBlesCallBack.onScanning(bleDevice)
            }
        })
    }

    /**
     * 扫描特定mac地址的设备，  有扫描到mac地址相同的设备自动链接
     * @param  mac  待扫描设备的mac地址
     * @param  mvScanBleCallBack 蓝牙扫描后的结果回调
     */
    fun startScanAndConnect(
        mac: String,
        mvScanBleCallBack: MvLockCallBack.ScanAndConnectBleCallBack
    ) {
        // Uses the same 10-second rule as scanAllBle but limited to the given MAC, so the library
        // connects only to a device whose address matches.
        val scanRuleConfig: BleScanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setDeviceMac(mac)
            .setScanTimeOut(10000)
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)

        BleManager.getInstance().scanAndConnect(object : BleScanAndConnectCallback() {
            override fun onScanStarted(success: Boolean) {
                mvScanBleCallBack.onScanStarted(success)
            }

            override fun onScanning(bleDevice: BleDevice) {
                mvScanBleCallBack.onScanning(bleDevice)
            }

            override fun onStartConnect() {
                mvScanBleCallBack.onStartConnect()
            }

            // The library passes null when no matching device turned up before the timeout; that
            // case is dropped, so the listener gets no onScanFinished when nothing was found.
            override fun onScanFinished(scanResult: BleDevice?) {
                scanResult?.let {
                    mvScanBleCallBack.onScanFinished(scanResult)
                }
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                mvScanBleCallBack.onDisConnected(
                    isActiveDisConnected,
                    device,
                    gatt,
                    status
                )
            }


            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                mvScanBleCallBack.onConnectSuccess(bleDevice, gatt, status)

            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                mvScanBleCallBack.onConnectFail(bleDevice, exception)
            }
        })
    }

    /**
     * 扫描特定mac地址的设备
     * @param  mac  待扫描设备的mac地址
     * @param mvScanBleCallBack 蓝牙扫描后的结果回调
     */
    fun startScanBle(mac: String, mvScanBleCallBack: MvLockCallBack.ScanBleCallBack) {
        // Scans for one MAC like startScanAndConnect, but only reports the results and never
        // connects.
        val scanRuleConfig: BleScanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setDeviceMac(mac)
            .setScanTimeOut(10000)
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)

        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                //扫描结束
                mvScanBleCallBack.onScanFinished(scanResultList)
            }

            override fun onScanStarted(success: Boolean) {
                //开始扫描
                mvScanBleCallBack.onScanStarted(success)
            }

            override fun onScanning(bleDevice: BleDevice) {
                //扫描中
                mvScanBleCallBack.onScanning(bleDevice)
            }
        })
    }


    /**
     * 连接指定mac地址的蓝牙设备
     * @param macString 设备的mac地址
     * @param connectBleCallBack 连接状态的回调
     */
    fun connectBle(macString: String, connectBleCallBack: MvLockCallBack.ConnectCallBack) {
        // Connects straight by MAC without scanning first, so no scan rule is involved.
        BleManager.getInstance().connect(macString, object : BleGattCallback() {
            override fun onStartConnect() {
                //开始尝试连接
                connectBleCallBack.onStartConnect()
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                //连接失败回调
                connectBleCallBack.onConnectFail(bleDevice, exception)
            }


            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                //断开连接回调
                connectBleCallBack.onDisConnected(isActiveDisConnected, device, gatt, status)
            }

            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                //连接成功回调
                connectBleCallBack.onConnectSuccess(bleDevice, gatt, status)
            }
        })

    }

    /**
     * Parses data as hexadecimal and returns defaultInt when it is not valid hex; for example "1f"
     * gives 31 and "zz" gives the default.
     */
    private fun toIntOrDefault(data: String, defaultInt: Int): Int {
        return if (null !== data.toIntOrNull(16)) {
            data.toInt(16)
        } else {
            defaultInt
        }
    }


    fun getDevice(bs: ByteArray, deviceName: String, deviceMac: String): DeviceData? {
        var device: DeviceData? = null
        // Hex text of the whole advertisement; the fields are found by character offset after the
        // first "534c" in it, two characters per byte.
        val s = ByteTool.bytesToHex(bs)
        if (s.contains("534c")) {
            val pos = s.indexOf("534c") + "534c".length
            var str: String
            // The payload after the marker needs 26 hex characters, which is 13 bytes; a shorter
            // frame returns null, and so does a frame without the marker.
            if (s.length < pos + 26) {
                //广播帧长度不够
                return null
            } else {
                str = s.substring(pos, pos + 26)
            }
            //TYPE
            val type: String = str.substring(0, 2)
            //ID
            val id = BigInteger(type, 16).toString()
            //电量
            val elect1: String = str.substring(2, 4)
            // The one-byte type at offset 0 also becomes the decimal id, so "0a" gives "10"; the
            // battery byte at offset 2 is converted the same way, and invalid hex gives "0".
            val elect = toIntOrDefault(elect1, 0).toString()

            //mac
            val mac: String = str.substring(16, 18)


            //key=05 关锁事件编号           1字节
            //EventData:（属性说明表 key=05）
            //0x00-未定义
            //0x01-自动关锁
            //0x02-手动按键关锁
            //0x03-APP 关锁
            //0x04-APP 上电关锁
            //0x05-上电关锁
            //事件编号：
            val EventNum: String = str.substring(18, 20)
            // Characters 16 to 18 are kept as raw hex for the mac field; the close-event byte at
            // 18 to 20 becomes a decimal string, so "03" gives "3".
            val EventData = toIntOrDefault(EventNum, 0).toString()


            //key=04 开锁事件编号           1字节
            //EventData:（属性说明表 key=04）
            //0x00–未定义
            //0x01–远程开锁
            //0x02–标签开锁
            //0x03–兑换码开锁
            //0x04–手动按键
            //0x05–自动开锁
            //事件编号：
            val EventNum1: String = str.substring(20, 22)
            // The open-event byte at 20 to 22 is converted the same way as the close event.
            val openDoorNum: String = toIntOrDefault(EventNum1, 0).toString()

            //不在0-5之间时默认为1
            val openDoorType: String = str.substring(22, 24)
            // The open-door type at 22 to 24 defaults to 1 when it is not hex, and any value
            // outside 0 to 5 is replaced by "1", so "07" ends up as "1".
            var openDoor = toIntOrDefault(openDoorType, 1).toString()
            if (openDoor == "0" || openDoor == "1" || openDoor == "2" || openDoor == "3" || openDoor == "4" || openDoor == "5") {
            } else {
                openDoor = "1"
            }

            //关闭  0 打开 1
            var doorStatus = "00"
            // str is always 26 characters at this point, so the door status is taken from its last
            // byte as two raw hex characters rather than as a number.
            if (str.length >= 26) {
                val doorStatus1: String = str.substring(24, 26)
                doorStatus = doorStatus1
            }


            // DeviceData gets the caller's name and address along with the parsed fields, in this
            // constructor order.
            device = DeviceData(
                deviceName,
                deviceMac,
                id,
                elect,
                mac,
                openDoor,
                openDoorNum,
                EventData,
                doorStatus
            )


        }
        return device;
    }

    /**
     * True only for null or the empty string; whitespace counts as non-empty.
     */
    fun isEmpty(data: String?): Boolean {
        return data == null || "" == data;


    }


}
