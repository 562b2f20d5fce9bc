/*
 * Scans for a lock whose advertised name starts with MVL, COS or XSUN and connects to the first
 * one found. The shared noty flag makes this one-shot: whichever of onScanning or onScanFinished
 * matches first sets it, and every later match only logs. On a match it stops the scan and stores
 * the device with the given mac in MyApp.globalLock. It then asks myApp to connect if the device
 * is not already connected, and posts BLE_SCAN_SUCCESS.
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

//扫描设备后下一步是连接设备。但是列表可能有多个设备，为了
//避免多次调用连接设备，所以对回调做了以下的适配改动

class ReStartScanBleCallback(
    val mac: String,
    val className: String,
    val noty: Ref.BooleanRef,
    private val myApp: MyApp
) : BleScanCallback() {

    /**
     * Only the first entry of the list is examined. A non-empty list whose first device lacks a
     * lock prefix posts nothing, while a null or empty list posts BLE_SCAN_FAIL tagged with
     * className.
     */
    override fun onScanFinished(scanResultList: List<BleDevice>?) {
        LogUtil.i("device", "onScanFinished" + scanResultList + "mac = " + mac);
        if (scanResultList != null && scanResultList.size > 0) {
            if (scanResultList[0].name != null && (scanResultList[0].name.startsWith("MVL") || scanResultList[0].name.startsWith(
                    "COS"
                ) || scanResultList[0].name.startsWith(
                    "XSUN"
                ))
            ) {
                LogUtil.i("device", "onScaning connect1 = false0")
                LogUtil.i("device", "noty = " + noty.element)
                // noty is a Ref.BooleanRef, so setting element to true is seen by the caller and
                // by any callback sharing the same box. For example, if onScanning already claimed
                // a COS device, this branch is skipped.
                if (!noty.element) {
                    LogUtil.i("device", "onScaning connect1 = true0")
                    noty.element = true
                    // The flag is set even when the device is already connected. In that case
                    // nothing else happens, and later matches are still ignored.
                    if (!BleManager.getInstance().isConnected(scanResultList[0])) {
                        BleManager.getInstance().cancelScan()
                        // Here the success event is posted before globalLock is assigned, whereas
                        // onScanning posts it after connecting.
                        EventBus.getDefault()
                            .post(Notify(Constants.BLE_SCAN_SUCCESS, scanResultList[0]))
                        MyApp.globalLock = GlobalLockBean(mac, scanResultList[0])
                        //如果扫描到了锁，但是还没连锁，它在myApp里面的连接也改变了，所以要进行判断，如果没连再进行连接
                        LogUtil.i("device", "onScaning connect1 = false")
                        // Two checks guard the connect, FastBle's isConnected above and
                        // myApp.isConnectBle here, so connectBle runs only when both report no
                        // connection.
                        if (!myApp.isConnectBle(MyApp.globalLock!!.bledevice)) {
                            LogUtil.i("device", "onScaning connect1 = true")
                            myApp.connectBle(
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
            LogUtil.i("device", "onScanFinished fail2")
            EventBus.getDefault().post(Notify(className, Constants.BLE_SCAN_FAIL))
        }
    }

    override fun onScanStarted(success: Boolean) {
        LogUtil.i("device", "onScanStarted=$success")
    }

    /**
     * The device is chosen by name prefix alone; the mac field is only stored alongside it and
     * never compared.
     */
    override fun onScanning(bleDevice: BleDevice?) {
        LogUtil.i("device", "noty1 = " + noty.element)
        if (bleDevice != null && bleDevice.name != null && (bleDevice.name.startsWith("MVL") || bleDevice.name.startsWith(
                "COS"
            ) || bleDevice.name.startsWith(
                "XSUN"
            ))
        ) {
            LogUtil.i("device", "noty1 = " + noty.element)
            if (!noty.element) {
                noty.element = true
                if (!BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().cancelScan();
                    MyApp.globalLock = GlobalLockBean(
                        mac,
                        bleDevice
                    )

                    //如果扫描到了锁，但是还没连锁，它在myApp里面的连接也改变了，所以要进行判断，如果没连再进行连接
                    if (!myApp.isConnectBle(MyApp.globalLock!!.bledevice)) {
                        LogUtil.i("device", "onScaning connect2 = true")
                        myApp.connectBle(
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
