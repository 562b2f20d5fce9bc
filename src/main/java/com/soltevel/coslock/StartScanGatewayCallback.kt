/*
 * Runs the same scan-then-connect flow as the lock scanner, but matches only gateway names and
 * answers an empty final result by posting BLE_SCAN_FAIL instead of rescanning. A gateway found
 * during scanning or in the finished list is claimed once through the shared noty flag and stored
 * with mac in MyApp.globalLock. It is then connected through app.connectBle if not already
 * connected, and announced with BLE_SCAN_SUCCESS.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.GlobalLockBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus

class StartScanGatewayCallback(
    private val noty: Ref.BooleanRef,
    private val mac: String,
    private val app: MyApp,
    private val className: String
) : BleScanCallback() {
    override fun onScanFinished(scanResultList: List<BleDevice>?) {
        // A non-empty list whose first entry is not a gateway ends without posting either event.
        if (scanResultList != null && scanResultList.isNotEmpty()) {
            // only gateway devices, whose names start with "GTW" or "WGT"
            if (scanResultList[0].name != null && (scanResultList[0].name.startsWith("GTW") || scanResultList[0].name.startsWith(
                    "WGT"
                ))
            ) {
                if (!noty.element) {
                    noty.element = true
                    // If the gateway is already connected, the scan is not cancelled and no event
                    // is posted, yet noty is left true.
                    val isConnect = BleManager.getInstance().isConnected(scanResultList[0])
                    if (!isConnect) {
                        BleManager.getInstance().cancelScan()
                        EventBus.getDefault()
                            .post(Notify(Constants.BLE_SCAN_SUCCESS, scanResultList[0]))
                        MyApp.globalLock = GlobalLockBean(mac, scanResultList[0])
                        if (!app.isConnectBle(MyApp.globalLock!!.bledevice)) {
                            app.connectBle(
                                MyApp.globalLock!!.bledevice,
                                className,
                                MyApp.connectVersion
                            )
                        }
                    }
                }
            }
        } else {
            EventBus.getDefault().post(Notify("", Constants.BLE_SCAN_FAIL))
        }
    }

    override fun onScanStarted(success: Boolean) {
    }

    override fun onScanning(bleDevice: BleDevice?) {
        // The prefix test is case-sensitive: "GTW01" and "WGT7" match, "gtw01" does not.
        if (bleDevice != null && bleDevice.name != null && (bleDevice.name.startsWith("GTW") || bleDevice.name.startsWith(
                "WGT"
            ))
        ) {
            if (!noty.element) {
                noty.element = true
                val isConnect = BleManager.getInstance().isConnected(bleDevice)
                // An already connected gateway gets no cancel, no connect and no event, while noty
                // stays set for the rest of the scan.
                if (!isConnect) {
                    BleManager.getInstance().cancelScan()
                    MyApp.globalLock = GlobalLockBean(mac, bleDevice)
                    if (!app.isConnectBle(MyApp.globalLock!!.bledevice)) {
                        app.connectBle(
                            MyApp.globalLock!!.bledevice,
                            className,
                            MyApp.connectVersion
                        )
                    }
                    // Here the event follows the connect request, whereas onScanFinished posts it
                    // before storing globalLock.
                    EventBus.getDefault().post(Notify(Constants.BLE_SCAN_SUCCESS, bleDevice))
                }
            }
        }
    }
}
