/*
 * Reports every scanned device whose name starts with GTW or WGT as a ScanAllBleDeviceBean in a
 * BLE_SCAN_SUCCESS event. WGT devices are paired with their own FastBle mac, and GTW devices with
 * a string built from the scan record. Nothing is connected, and a null or empty final list posts
 * an untagged BLE_SCAN_FAIL.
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

class ScanAllGatewayCallback : BleScanCallback() {
    override fun onScanFinished(scanResultList: List<BleDevice>?) {
        LogUtil.i("device", "onScanFinished" + scanResultList);
        if (scanResultList == null || scanResultList.size <= 0) {
            EventBus.getDefault().post(Notify(Constants.BLE_SCAN_FAIL))
        }
    }

    override fun onScanStarted(success: Boolean) {
        LogUtil.i("device", "onScanStarted=$success")
    }

    override fun onScanning(bleDevice: BleDevice?) {

        if (bleDevice!!.name != null && (bleDevice.name.startsWith("GTW") || bleDevice.name.startsWith(
                "WGT"
            ))
        ) {
            // The scan record goes through ByteTool.parseByte2HexStr, and characters 36 through 47
            // of the result are passed to Util.getMacString. This runs for WGT devices too, where
            // the result is only logged.
            val bytes = ByteTool.parseByte2HexStr(bleDevice.scanRecord)
            val macs = bytes!!.substring(36, 48)
            LogUtil.i("api_device", bleDevice.name + "  mac =  " + Util.getMacString(macs))
            var wgtBean: ScanAllBleDeviceBean

            if (bleDevice.name.startsWith("WGT")) {
                wgtBean = ScanAllBleDeviceBean(bleDevice, bleDevice.mac)
            } else {
                wgtBean = ScanAllBleDeviceBean(bleDevice,  Util.getMacString(macs))
            }
            // One event is posted per onScanning call, with no de-duplication here.
            EventBus.getDefault().post(Notify(Constants.BLE_SCAN_SUCCESS, wgtBean))
        }
    }


}
