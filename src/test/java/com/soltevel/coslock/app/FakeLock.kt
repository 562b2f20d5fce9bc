package com.soltevel.coslock.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.clj.fastble.BleManager
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.utils.CRC
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadow.api.Shadow
import java.util.UUID

/**
 * One Bluetooth lock, played through Robolectric's Bluetooth shadows, so that the program's own BLE
 * path (MyApp's helpers, the *Callback classes, FastBle's stand-in, the Notify events) runs for real.
 *
 * Guide:
 *  1. `val lock = FakeLock()` before the screen scans: readies the phone (BLE feature, adapter on,
 *     BLE/location permissions, GPS on, BleManager.init, no lock left bound) and advertises the lock.
 *  2. Backend replies name it by `lock.macId` (mac_id) and `lock.name` (bluetooth); defaults
 *     "MVL37" / "AA:BB:CC:DD:EE:FF"; a "COS" name advertises its mac reversed, as the app expects.
 *  3. Scan record as the app reads it: [7] battery % (`battery`), [8] admin set (`hasAdmin`), [9..14]
 *     mac, "534C" at [5,6] and type/bigType/version/status/model at [15..19] (MarvelUtils.getDevice).
 *  4. Connects, serves UUID_SERVICE/UUID_WRITE/UUID_NOTIFY: `lock.connected`; `accept = false` never
 *     connects; `FakeLock(inRange = false)` is never found; `lock.drop()` ends the link.
 *  5. Frames the app writes, joined from their packets: `lock.frames` / `lock.sent("0a")`, each with
 *     msgId and attrs (key -> value, lower-case hex); a malformed frame or wrong CRC (`ok` false): no answer.
 *  6. Answers go out on the notify characteristic (once the app enabled it) in 20-byte packets as
 *     4C len(2) 02 msgId n [len key value]... CRC; by default attribute 02 = 00 (done).
 *  7. `lock.answer("0a", "02" to "01", "0b" to "85")` sets the answer to a msgId (here: refused);
 *     `on = "1a"` only for frames that hold that key; no attributes: the lock stays silent.
 *  8. `lock.notify(hex)` sends any frame; `FakeLock.frame("0a", "02" to "00")` builds one with its CRC.
 *  9. `FakeLock.phoneReady()` returns the adapter (`shadowOf(adapter).setEnabled(false)`: Bluetooth off).
 * 10. Screens.idle()/await {} run the main looper that carries scans, connects, writes and answers.
 *
 * What the code sends and reads: msgId 0a carries the backend's sendLockData as attributes (k/v/l)
 * or a floor (2b), 0b open 06 / reset 05, 09 add admin, 22 add PIN, 0d time, 02 read info (1d);
 * the screens read 02 (00 done, 01 failed + 0b code, 06 also taken as done by the delete
 * screens), 1a open log, 1d version, 2a lock time, 17 fingerprint id, 25 face token.
 */
class FakeLock(
    val name: String = "MVL37",
    val mac: String = "AA:BB:CC:DD:EE:FF",
    val battery: Int = 80,
    val hasAdmin: Int = 1,
    val type: Int = 0x09,
    val bigType: Int = 0x01,
    val version: Int = 0x01,
    inRange: Boolean = true,
    var accept: Boolean = true
) {
    /** A frame the app wrote: msgId and attributes (key -> value) in lower-case hex. */
    data class Frame(val msgId: String, val attrs: Map<String, String>, val hex: String, val ok: Boolean)

    /** The mac the lock advertises (and the backend keeps as mac_id): reversed for "COS" names. */
    val macId: String = if (name.contains("COS")) mac.split(":").reversed().joinToString(":") else mac

    val frames = mutableListOf<Frame>()
    var connected = false
        private set

    private class Rule(val msgId: String, val on: String?, val attrs: List<Pair<String, String>>)

    private val rules = mutableListOf<Rule>()
    private val service = BluetoothGattService(UUID.fromString(Constants.UUID_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val write = BluetoothGattCharacteristic(UUID.fromString(Constants.UUID_WRITE),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val notifyChar = BluetoothGattCharacteristic(UUID.fromString(Constants.UUID_NOTIFY),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var notifying = false
    private var buffer = ByteArray(0)
    val device: BluetoothDevice

    init {
        notifyChar.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
        service.addCharacteristic(write)
        service.addCharacteristic(notifyChar)
        val adapter = phoneReady()
        device = adapter.getRemoteDevice(mac)
        val shadowDevice = Shadow.extract<ShadowBluetoothDevice>(device)
        shadowDevice.setName(name)
        shadowDevice.setGattConnectionInterceptor { connect(it) }
        if (inRange) shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -50, 0))
    }

    fun sent(msgId: String) = frames.filter { it.msgId == msgId.lowercase() }

    fun answer(msgId: String, vararg attrs: Pair<String, String>, on: String? = null) {
        rules.add(0, Rule(msgId.lowercase(), on?.lowercase(), attrs.toList()))
    }

    /** Sends [hex] on the notify characteristic, in 20-byte packets (only while the app listens). */
    fun notify(hex: String) {
        val bytes = bytes(hex)
        handler.post {
            if (!notifying) return@post
            for (i in bytes.indices step 20) {
                val packet = bytes.copyOfRange(i, minOf(bytes.size, i + 20))
                notifyChar.value = packet
                app!!.onCharacteristicChanged(gatt!!, notifyChar, packet)
            }
        }
    }

    /** The lock ends the connection. */
    fun drop() {
        gatt?.let { shadowOf(it).notifyDisconnection(mac) }
    }

    private fun scanRecord(): ByteArray {
        val label = name.toByteArray()
        val maker = byteArrayOf(0x10, 0xFF.toByte(), 0x53, 0x4C, battery.toByte(), hasAdmin.toByte()) +
                bytes(macId.replace(":", "")) + byteArrayOf(type.toByte(), bigType.toByte(), version.toByte(), 0, 0)
        return byteArrayOf(0x02, 0x01, 0x06) + maker + byteArrayOf((label.size + 1).toByte(), 0x09) + label
    }

    private fun connect(gatt: BluetoothGatt) {
        if (!accept) return
        val shadow: ShadowBluetoothGatt = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notifyChar)
        val app = shadow.gattCallback
        this.gatt = gatt
        this.app = app
        notifying = false
        buffer = ByteArray(0)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                connected = newState == BluetoothProfile.STATE_CONNECTED
                app.onConnectionStateChange(g, status, newState)
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                notifying = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                app.onDescriptorWrite(g, d, status)
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val packet = c.value.clone()
                app.onCharacteristicWrite(g, c, status)
                if (c.uuid == write.uuid) received(packet)
            }

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        })
        handler.post { shadow.notifyConnection(mac) }
    }

    /** Joins the packets into frames (4C, length in bytes 1-2), records and answers each. */
    private fun received(packet: ByteArray) {
        buffer += packet
        while (buffer.isNotEmpty()) {
            if (buffer[0] != 0x4C.toByte()) {
                buffer = buffer.copyOfRange(1, buffer.size)
                continue
            }
            if (buffer.size < 3) return
            val length = ((buffer[1].toInt() and 0xFF) shl 8) or (buffer[2].toInt() and 0xFF)
            if (buffer.size < length) return
            val bytes = buffer.copyOfRange(0, length)
            buffer = buffer.copyOfRange(length, buffer.size)
            val frame = decode(bytes)
            frames.add(frame)
            if (frame.ok) reply(frame)
        }
    }

    private fun decode(bytes: ByteArray): Frame {
        val hex = bytes.joinToString("") { "%02x".format(it) }
        val attrs = LinkedHashMap<String, String>()
        var at = 6
        val parsed = runCatching {
            repeat(bytes[5].toInt() and 0xFF) {
                val len = bytes[at].toInt() and 0xFF
                attrs["%02x".format(bytes[at + 1])] = hex.substring((at + 2) * 2, (at + len) * 2)
                at += len
            }
        }.isSuccess && at == bytes.size - 2
        return Frame(hex.substring(8, 10), attrs, hex, parsed && crc(hex.substring(2, hex.length - 4)) == hex.takeLast(4))
    }

    private fun reply(sent: Frame) {
        val rule = rules.firstOrNull { it.msgId == sent.msgId && it.on != null && sent.attrs.containsKey(it.on) }
                ?: rules.firstOrNull { it.msgId == sent.msgId && it.on == null }
        val attrs = rule?.attrs ?: listOf("02" to "00")
        if (attrs.isNotEmpty()) notify(frame(sent.msgId, *attrs.toTypedArray()))
    }

    companion object {
        /** The hex of a lock frame (sub-version 02) with its length and CRC. */
        fun frame(msgId: String, vararg attrs: Pair<String, String>): String {
            val body = attrs.joinToString("") { (k, v) -> "%02x".format(v.length / 2 + 2) + k + v }
            val head = "%04x".format(8 + body.length / 2) + "02" + msgId + "%02x".format(attrs.size)
            return ("4c" + head + body + crc(head + body)).lowercase()
        }

        private fun crc(hex: String) = CRC.CRC16_Lock(hex.chunked(2)).lowercase()

        private fun bytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        /** The phone ready for BLE, as a fresh process finds it; returns the adapter. */
        fun phoneReady(): BluetoothAdapter {
            val app = Screens.app
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION)
            shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            BleManager.getInstance().init(app)
            MyApp.globalLock = null
            MyApp.isRealConnect = false
            return adapter
        }
    }
}
