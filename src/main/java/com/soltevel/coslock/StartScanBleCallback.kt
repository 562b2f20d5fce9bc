/*
 * Watches a BLE scan for a device whose name passes app.macStartCheck. On the first match it
 * cancels the scan, stores the device with mac in the shared MyApp.globalLock, asks app to connect
 * and posts BLE_SCAN_SUCCESS on EventBus. A match can arrive live through onScanning or at the end
 * through onScanFinished. Both paths share the noty flag, so whichever sees a match first does the
 * work and the other only logs. Nothing here sets noty back to false, so each scan needs a fresh
 * or reset flag.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.GlobalLockBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.utils.LogUtil
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus

class StartScanBleCallback(
    private val mac: String,
    private val app: MyApp,
    private val noty: Ref.BooleanRef,
    private val className: String
) : BleScanCallback() {
    /**
     * Only the first entry of the result list is examined. If that entry's name is null or fails
     * macStartCheck, the method ends without connecting or rescanning.
     */
    override fun onScanFinished(scanResultList: List<BleDevice>?) {
        LogUtil.i("device", "onScanFinished$scanResultList" + "mac = " + mac)
        if (scanResultList != null && scanResultList.isNotEmpty()) {
            if (scanResultList[0].name != null && app.macStartCheck(scanResultList[0].name)) {
                LogUtil.i("device", "onScaning connect1 = false0")
                LogUtil.i("device", "noty = " + noty.element)
                // noty makes sure a found device is handled only once per scan
                if (!noty.element) {
                    LogUtil.i("device", "onScaning connect1 = true0")
                    noty.element = true
                    // An already connected device is left alone: the scan is not cancelled, no
                    // event is posted, and noty stays true, so later matches in this scan are
                    // ignored too.
                    val isConnect = BleManager.getInstance().isConnected(scanResultList[0])
                    if (!isConnect) {
                        BleManager.getInstance().cancelScan()
                        EventBus.getDefault()
                            .post(Notify(Constants.BLE_SCAN_SUCCESS, scanResultList[0]))
                        // connectBle below reads the device back from globalLock, so this
                        // assignment must come first. On this path the success event is posted
                        // before the lock is stored.
                        MyApp.globalLock = GlobalLockBean(mac, scanResultList[0])
                        LogUtil.i("device", "onScaning connect1 = false")
                        if (!app.isConnectBle(MyApp.globalLock!!.bledevice)) {
                            LogUtil.i("device", "onScaning connect1 = true")
                            app.connectBle(
                                MyApp.globalLock!!.bledevice,
                                className,
                                MyApp.connectVersion
                            )
                        }
                    }
                } else {
                    LogUtil.i("device", "onScaning connect1 = false1")
                }
            }
        } else {
            LogUtil.i("device", "onScanFinished fail1")
            // nothing found: scan again with the MAC in reversed byte order
            app.reStartScanBle(app.reverseMac(mac), "")
        }
    }

    override fun onScanStarted(success: Boolean) {
        LogUtil.i("device", "onScanStarted=$success")
    }

    override fun onScanning(bleDevice: BleDevice?) {
        LogUtil.i("device", "noty1 = " + noty.element)
        // Applies the same name rule to each device as it is reported. A null device or a null
        // name is skipped silently.
        if (bleDevice != null && bleDevice.name != null && app.macStartCheck(
                bleDevice.name
            )
        ) {
            LogUtil.i("device", "noty1 = " + noty.element)
            if (!noty.element) {
                noty.element = true
                val isConnect = BleManager.getInstance().isConnected(bleDevice)
                if (!isConnect) {
                    BleManager.getInstance().cancelScan()
                    MyApp.globalLock = GlobalLockBean(mac, bleDevice)
                    // connectBle is skipped when app.isConnectBle already reports the device
                    // connected, but the success event below is posted either way.
                    if (!app.isConnectBle(MyApp.globalLock!!.bledevice)) {
                        LogUtil.i("device", "onScaning connect2 = true")
                        app.connectBle(
                            MyApp.globalLock!!.bledevice,
                            className,
                            MyApp.connectVersion
                        )
                    }
                    LogUtil.i("device", "onScaning connect = false")
                    EventBus.getDefault().post(Notify(Constants.BLE_SCAN_SUCCESS, bleDevice))
                } else {
                    LogUtil.i("device", "onScaning connect = true")
                }
            } else {
                LogUtil.i("device", "onScaning connect2 = false")
            }
        }
    }
}
