/*
 * Reports matching scanned devices without connecting to them. A name accepted by
 * myApp.macStartCheck yields a ScanAllBleDeviceBean posted as BLE_SCAN_SUCCESS, and a null or
 * empty final list posts BLE_SCAN_FAIL tagged with className.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.ScanAllBleDeviceBean
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice

import org.greenrobot.eventbus.EventBus

/**
 * 扫描蓝牙Callback
 * className 上层发起扫描的节点名称
 */
class ScanBleNotConnectCallback(val className: String, private val myApp: MyApp) : BleScanCallback() {

    override fun onScanFinished(scanResultList: List<BleDevice>?) {
        if (scanResultList == null || scanResultList.size <= 0) {
            EventBus.getDefault().post(Notify(className, Constants.BLE_SCAN_FAIL))
        }
    }

    override fun onScanStarted(success: Boolean) {
        LogUtil.i("device", "onScanStarted=$success")
    }

    override fun onScanning(bleDevice: BleDevice?) {

        if (bleDevice != null && bleDevice.name != null && myApp.macStartCheck(bleDevice.name)) {

            val bytes = ByteTool.parseByte2HexStr(bleDevice.scanRecord)
            // substring(18, 30) needs at least 30 characters, so shorter records are skipped
            // rather than throwing. A 30-character string gives exactly the 12 characters at
            // indices 18 through 29.
            if (bytes!!.length < 30) {
                return
            }
            val macs = bytes.substring(18, 30)
            // The success event carries no className, unlike the failure.
            var wgtBean = ScanAllBleDeviceBean(bleDevice, Util.getMacString(macs))
            EventBus.getDefault().post(Notify(Constants.BLE_SCAN_SUCCESS, wgtBean))
        }
    }
}
