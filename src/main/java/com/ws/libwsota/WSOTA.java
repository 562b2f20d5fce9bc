/*
 * Runs a Bluetooth LE firmware update on Android as one static state machine, plus scanning, a
 * wake-up beacon and register access. load checks a firmware image and splits it into version
 * info, code bytes and named command blocks. deviceConnect then drives otaMainLoop through
 * connect, MTU exchange, service discovery, notify enable and version and mode queries, while GATT
 * callbacks and Timer expiries post events back into the same loop. startUpdate may first reboot
 * the device into update mode, rescan and reconnect, then streams the code as MTU-sized packets.
 * Commands go to the control characteristic, packets to the data characteristic, and replies
 * arrive as notifications on the report characteristic. All session state lives in the static ota
 * object, serialized by a lock on the class inside otaMainLoop.
 */
package com.ws.libwsota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Every member is static, so one process can drive one OTA session at a time. Public methods
 * return null on success or a localized error string, and their results come back through the
 * EventCallback set by setEventCallback.
 */
public class WSOTA {
    //私有声明
    private static final String tag = "WSOTA_Lib";


    /**
     * Carries characteristics outside the OTA service to the user. sendCharacteristic fires once
     * notifications on a characteristic listed by setUUIDArray are enabled. sendDataCharacteristic
     * fires for every read result and for every notification that does not come from the report
     * characteristic.
     */
    public interface OtaCharacteristicAndDataCallback {
        void sendCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void sendDataCharacteristic(BluetoothGattCharacteristic characteristic);

    }

    /**
     * The user's listener. The private eventCallback implements the same interface and forwards to
     * it, so internal code calls eventCallback and never calls the user directly.
     */
    public interface EventCallback {
        //事件回调
        void otaDeviceScanCallback(DeviceInfo deviceInfo, BluetoothDevice btDevice, int rssi);  //搜索到设备的回调
        void otaBeaconFailCallback(String errMsg, int errCode);    //beacon启动失败回调
        void otaBeaconSuccessCallback();   //beacon启动成功
        void otaConnectFailCallback(String errMsg, int errCode);   //OTA连接失败回调
        void otaConnectSuccessCallback(DeviceInfo deviceInfo);   //OTA设备连接成功回调
        void otaDeviceInfoUpdateCallback(DeviceInfo deviceInfo);   //OTA设备信息有变更(模式变更)
        void otaDisconnect(String errMsg);    //设备断开连接回调
        void otaModeSetSuccessCallback();  //模式设置成功回调
        void otaModeSetFailCallback(String errMsg);   //模式设置失败回调
        void otaUpdateProgressCallback(int fileSize, int progress);   //更新升级进度回调
        void otaUpdateFailCallback(String errMsg);    //升级失败回调
        void otaRegValueCallback(String errMsg, int address, int value, int low, int high);   //读写寄存器回调
    }


    //私有变量
    private static Ota ota = new Ota();   //正在使用的ota信息
    /**
     * Set by setEventCallback; while it is null every event is dropped, both when posted and again
     * when the posted message runs.
     */
    private static EventCallback userEventCallback = null;  //用户事件回调
    private static OtaCharacteristicAndDataCallback otaCharacteristicAndDataCallback = null;    //用户特征值和数据回调


    /**
     * Holds a ScanCallback on Lollipop and later or a BluetoothAdapter.LeScanCallback before it,
     * which is why it is typed Object; scanStop casts it back under the same version test.
     * Non-null means scanStart considers a scan to be running.
     */
    private static Object leScanCallback = null;  //标准蓝牙扫描回调

    /**
     * Each row is a service UUID at index 0 followed by characteristic UUIDs of that service whose
     * notifications should also be enabled after connecting.
     */
    private static String[][] mUUIDArray = null;
    /**
     * Shared by every connectGatt call in this class; it turns stack callbacks, which arrive on a
     * Binder thread, into otaMainLoop events.
     */
    private static BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The state check inside device_connected ignores this event unless a connect is
                // in progress (state 3).
                otaMainLoop("device_connected");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                System.out.println("device_disconnected  status=" + status + ", ota.state=" + ota.state + ",  ota.updating=" + ota.updating);
                // The GATT object is closed here before the disconnect event runs, and
                // device_disconnect then closes ota.gatt again and clears the field.
                gatt.close();
                otaMainLoop("device_disconnect", status);
            }

        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            System.out.println("onServicesDiscovered = " + status);
            for (BluetoothGattService service : gatt.getServices()) {
                System.out.println("service = "+service.getUuid().toString());
            }
            // The OTA chain runs first, up to writing the report CCC, and only then are the extra
            // user services handled below.
            otaMainLoop("service_found", status);
            if (mUUIDArray != null) {
                try {
                    // The pause and the 100 ms pauses between descriptor writes space out GATT
                    // operations, which the Android stack accepts one at a time; they block this
                    // callback thread while they run.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                for (String[] strings : mUUIDArray) {
                    // Looks services up on ota.gatt rather than the gatt argument; both are the
                    // same object while a single connection is live.
                    BluetoothGattService bluetoothGattService = ota.gatt.getService(UUID.fromString(strings[0]));
                    if (bluetoothGattService != null) {
                        // Index 0 is the service UUID, so characteristics start at index 1; a UUID
                        // string that is not well formed throws from UUID.fromString.
                        for (int i = 1; i < strings.length; i++) {
                            BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID.fromString(strings[i]));
                            // Notification is enabled locally first; the user hook and the
                            // descriptor writes run only when setCharacteristicNotification
                            // reports success.
                            if (characteristic != null && ota.gatt.setCharacteristicNotification(characteristic, true)) {
                                if (otaCharacteristicAndDataCallback != null) {
                                    otaCharacteristicAndDataCallback.sendCharacteristic(ota.gatt, characteristic);
                                }
                                List<BluetoothGattDescriptor> list = characteristic.getDescriptors();
                                if(list!=null&&list.size()>0){
                                    for(BluetoothGattDescriptor descriptor:list){
                                        // Every descriptor of the characteristic receives
                                        // ENABLE_NOTIFICATION_VALUE, not only the CCC;
                                        // onDescriptorWrite acts on none of these results because
                                        // it filters on the report characteristic.
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        ota.gatt.writeDescriptor(descriptor);
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                            }

                        }
                    }
                }
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (otaCharacteristicAndDataCallback != null) {
                // Read results are forwarded without looking at status, so a failed read also
                // reaches the user with whatever value the characteristic holds.
                otaCharacteristicAndDataCallback.sendDataCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only writes to the two OTA characteristics drive the state machine; writes issued by
            // user code through the gatt object are ignored here.
            if (characteristic == ota.dataChar || characteristic == ota.controlChar) {
                // "write_success" gets two arguments (null, 0); the handler counts packet progress
                // only when the last write carried no timeout, meaning it was a data packet.
                if (status == BluetoothGatt.GATT_SUCCESS) otaMainLoop("write_success", null, 0);
                else otaMainLoop("data_write_fail", status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Report notifications are logged as hex and passed to notify_value, which matches
            // them to the pending command by opcode; all other notifications go to the user hook.
            if(characteristic == ota.reportChar){
                byte[] mValue = characteristic.getValue();
                String uuid = characteristic.getUuid() + " 接收到：";
                for (int i = 0; i < mValue.length; i++) {
                    // Converts the signed byte to 0..255 before printing, e.g. -16 becomes 240 and
                    // prints as f0.
                    uuid += " " + Integer.toHexString(mValue[i] >= 0 ? mValue[i] : (256 + mValue[i]));
                }
                System.out.println(uuid);
                otaMainLoop("notify_value", characteristic.getValue());
            } else {
                if (otaCharacteristicAndDataCallback != null) {
                    otaCharacteristicAndDataCallback.sendDataCharacteristic(characteristic);
                }
            }
            // mFlag is raised by reboot_mode when it sends rbFission, so the first notification of
            // any characteristic after that command is dumped once and the flag cleared.
            if (ota.mFlag) {
                ota.mFlag = false;
                System.out.print("characteristic.getValue():");
                for (int b : characteristic.getValue()) {
                    b = (b < 0) ? (256 + b) : b;
                    System.out.print(Integer.toHexString(b) + "  ");
                }
                System.out.println();
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // describeContents and getValue are printed only as debug output; nothing in this
            // branch affects state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                System.out.println("BluetoothGattDescriptor.getUuid():" + descriptor.getUuid().toString() +
                        "\nBluetoothGattDescriptor.describeContents():" + descriptor.describeContents() +
                        "\nBluetoothGattDescriptor.getValue():" + descriptor.getValue() +
                        "\nBluetoothGattDescriptor.getCharacteristic().getUuid():" + descriptor.getCharacteristic().getUuid().toString() +
                        "\nBluetoothGattDescriptor.getCharacteristic().describeContents():" + descriptor.getCharacteristic().describeContents() +
                        "\nstatus = " + status);
            }
            // Only the report characteristic's CCC matters here. A failed write is repeated at
            // once, with no count, until the 4 s timeout has fired.
            if(descriptor.getCharacteristic().getUuid().toString().equals("0000fab3-0000-1000-8000-00805f9b34fb")){
                // The retry happens only while the session is still waiting for the CCC (state 6)
                // and its timer is live; after the 4 s timeout clears ota.timeout, failures are
                // ignored.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (ota.state == 6 && ota.timeout != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                } else {
                    // Status is always 0 on this path because failures were handled above.
                    otaMainLoop("enable_notify", status);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(tag, "MTU：" + mtu + " status：" + status);
            // The granted MTU goes to mtu_exchange; the 4 s timer armed in device_connected posts
            // 23 if this never arrives.
            otaMainLoop("mtu_exchange", mtu);
        }
    };



    /**
     * Counts service-discovery failures across connection attempts; the third failure from the
     * discovery timeout or from a missing OTA service reports failure, and only the timeout path
     * resets it to 0.
     */
    public static int mServiceCount = 0;
    public static int mServiceFoundCount = 0;
    /**
     * Set to true at each point that calls GattInit and cleared on an error disconnect.
     */
    public static boolean mFlagConnect = false;
    public static boolean mFlagreConnect = false;

    /**
     * Set once an update is verified; while true, device_disconnect skips its error-status branch,
     * so the reboot after an update is handled by state rather than reported as a connect failure.
     * user_connect clears it.
     */
    private static boolean mFlagUpgradation = false;


    /**
     * Rebuilt by start_update as the current address with every byte plus one; the rescan after a
     * mode switch accepts this address, the fixed address in the initializer, or the current
     * device address.
     */
    private static String mNewDevice = "FB:DF:ED:AC:34:56";


    /**
     * Snapshot of the pre-rescan device and info, taken when the rescan finds a match; a verified
     * update restores both before rebooting the device to its final mode.
     */
    private static BluetoothDevice oldDevice;
    private static DeviceInfo oldDeviceInfo;

    /**
     * Used only by the rescan that device_disconnect starts after a mode switch. A result whose
     * address matches one of the three candidates copies the versions and mode from its
     * advertisement into ota.deviceInfo, replaces ota.device, and reconnects through
     * onConnectBoot, which stops this scan.
     */
    private static ScanCallback scanOTACallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            byte[] Manufacturer = result.getScanRecord().getBytes();
            System.out.println(device.getName() + "   " + device.getAddress());
            if (device.getAddress().equals("FB:DF:ED:AC:34:56") || device.getAddress().equals(mNewDevice) || device.getAddress().equals(ota.device.getAddress())) {

                // Clones the info before overwriting it, so the snapshot keeps the values from
                // before the reboot, while name and addr in ota.deviceInfo are left as they were.
                oldDeviceInfo = ota.deviceInfo.clone();
                oldDevice = ota.device;

                DeviceInfo mdeviceInfo = parseScanRecord(device, Manufacturer);
                ota.deviceInfo.deviceFirmVer = mdeviceInfo.deviceFirmVer;
                ota.deviceInfo.workMode = mdeviceInfo.workMode;
                ota.deviceInfo.appVer = mdeviceInfo.appVer;
                ota.deviceInfo.stackVer = mdeviceInfo.stackVer;
                ota.device = device;
                onConnectBoot();
            }

        }


        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Scan failure is only logged; no connect-fail event is raised, so the mode-switch
            // reconnect would simply not happen.
            System.out.println("onScanFailed : 0x" + Integer.toHexString(errorCode));
        }
    };

    /**
     * Filled by the rescan in device_disconnect; onConnectBoot and deviceDisconnect use it to stop
     * scanOTACallback. Local variables of the same name elsewhere shadow it.
     */
    private static BluetoothAdapter bluetoothAdapter = null;


    /**
     * Internal dispatcher for all events. The scan event calls the user at once on the scan
     * callback's thread; every other event is posted to delayHandler, so the user runs later on
     * the handler's looper instead of inside the locked section of otaMainLoop that raised it.
     */
    private static final EventCallback eventCallback = new EventCallback() {   //接收到各种事件的回调
        // Each instance takes a Message from delayHandler and stores itself as msg.obj;
        // handleMessage casts obj back and calls callback, letting the anonymous subclasses below
        // carry their captured arguments.
        abstract class delayCallbackMessage {
            public Message msg;

            public delayCallbackMessage() {
                msg = delayHandler.obtainMessage();
                msg.obj = this;
            }

            public abstract void callback();
        }

        // new Handler() binds to the looper of the thread that creates it, which here is the
        // thread that first initializes WSOTA; that thread therefore needs a looper, such as the
        // main thread.
        private Handler delayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ((delayCallbackMessage) msg.obj).callback();
            }
        };

        @Override
        public void otaDeviceScanCallback(DeviceInfo deviceInfo, BluetoothDevice btDevice, int rssi){
            if(userEventCallback!=null)userEventCallback.otaDeviceScanCallback(deviceInfo, btDevice, rssi);
        }

        @Override
        public void otaBeaconFailCallback(String errMsg, int errCode){
            // The null check runs twice: before posting and when the message runs, so clearing the
            // user callback in between drops the pending event.
            if(userEventCallback!=null)delayHandler.sendMessage(new delayCallbackMessage(){@Override public void callback(){if(userEventCallback!=null)userEventCallback.otaBeaconFailCallback(errMsg,errCode);}}.msg);
        }
        @Override
        public void otaBeaconSuccessCallback(){
            if(userEventCallback!=null)delayHandler.sendMessage(new delayCallbackMessage(){@Override public void callback(){if(userEventCallback!=null)userEventCallback.otaBeaconSuccessCallback();}}.msg);
        }
        @Override
        public void otaConnectFailCallback(String errMsg, int errCode){
            if(userEventCallback!=null)delayHandler.sendMessage(new delayCallbackMessage(){@Override public void callback(){if(userEventCallback!=null)userEventCallback.otaConnectFailCallback(errMsg,errCode);}}.msg);
        }
        @Override
        public void otaConnectSuccessCallback(DeviceInfo deviceInfo){
            if(userEventCallback!=null)delayHandler.sendMessage(new delayCallbackMessage(){@Override public void callback(){if(userEventCallback!=null)userEventCallback.otaConnectSuccessCallback(deviceInfo);}}.msg);
        }
        @Override
        public void otaDeviceInfoUpdateCallback(DeviceInfo deviceInfo){
            if(userEventCallback!=null)delayHandler.sendMessage(new delayCallbackMessage(){@Override public void callback(){if(userEventCallback!=null)userEventCallback.otaDeviceInfoUpdateCallback(deviceInfo);}}.msg);
        }
        @Override
        public void otaDisconnect(String errMsg){
            if(userEventCallback!=null)delayHandler.sendMessage(new delayCallbackMessage(){@Override public void callback(){if(userEventCallback!=null)userEventCallback.otaDisconnect(errMsg);}}.msg);
        }

        @Override
        public void otaModeSetSuccessCallback(){
            if(userEventCallback!=null)delayHandler.sendMessage(new delayCallbackMessage(){@Override public void callback(){if(userEventCallback!=null)userEventCallback.otaModeSetSuccessCallback();}}.msg);
        }
        @Override
        public void otaModeSetFailCallback(String errMsg){
            if(userEventCallback!=null)delayHandler.sendMessage(new delayCallbackMessage(){@Override public void callback(){if(userEventCallback!=null)userEventCallback.otaModeSetFailCallback(errMsg);}}.msg);
        }
        @Override
        public void otaUpdateProgressCallback(int fileSize, int progress){
            if(userEventCallback!=null)delayHandler.sendMessage(new delayCallbackMessage(){@Override public void callback(){if(userEventCallback!=null)userEventCallback.otaUpdateProgressCallback(fileSize,progress);}}.msg);
        }
        @Override
        public void otaUpdateFailCallback(String errMsg){
            if(userEventCallback!=null)delayHandler.sendMessage(new delayCallbackMessage(){@Override public void callback(){if(userEventCallback!=null)userEventCallback.otaUpdateFailCallback(errMsg);}}.msg);
        }
        @Override
        public void otaRegValueCallback(String errMsg, int address, int value, int low, int high){
            if(userEventCallback!=null)delayHandler.sendMessage(new delayCallbackMessage(){@Override public void callback(){if(userEventCallback!=null)userEventCallback.otaRegValueCallback(errMsg,address,value,low,high);}}.msg);

        }

    };



    /**
     * Firmware description parsed by load from the image trailer; -1 marks a field not yet filled.
     * frimVer must exceed the device's deviceFirmVer for start_update to proceed, and frimVendorId
     * and frimProductId also feed the register-command checksum.
     */
    public static class FrimInfo {
        public FrimInfo(){ }

        public int frimType; //0：APP模式；1：Stack模式

        public int frimVer; //固件版本，应大于设备的当前版本
        public int frimProductId; //产品ID，需要与真实设备的ProductId一致，设备没有设置ProductId则，固件也不应设置。
        public int frimVendorId; //厂商ID，需要与真实设备的VendorId一致，设备没有设置VendorId则，固件也不应设置。

        public int frimSize; //固件代码大小，不包含末尾的命令信息块

        public boolean frimEncrypt; //是否需要加密

        {
            frimType = -1;
            frimVer = -1;
            frimProductId = -1;
            frimVendorId = -1;
            frimSize = -1;
            frimEncrypt = false;
        }

        /**
         * Field-by-field copy; getFrimwareInfo hands this copy out, so changes the caller makes do
         * not reach ota.frimInfo.
         */
        @Override
        public FrimInfo clone() {
            FrimInfo clone = new FrimInfo();
            clone.frimType=this.frimType;
            clone.frimVer=this.frimVer;
            clone.frimProductId=this.frimProductId;
            clone.frimVendorId=this.frimVendorId;
            clone.frimSize=this.frimSize;
            clone.frimEncrypt=this.frimEncrypt;
            return clone;
        }
    }

    /**
     * Device identity and versions, filled either from an advertisement by parseScanRecord or from
     * the command replies in cmd_complete; -1 means not yet known.
     */
    public static class DeviceInfo {
        public DeviceInfo(){ }

        public int appVer; //应用版本
        public int stackVer; //协议栈版本
        public int workMode; //当前模式：0=Normal,1=Update,2=Fission,3=ForceFission
        public int deviceFirmVer; //设备OTA固件版本，可能是应用版本，也可能是协议栈版本
        public String  name;   //设备名字
        public String  addr;   //设备地址

        {
            appVer = -1;
            stackVer = -1;
            workMode = -1;
            deviceFirmVer = -1;
            name = null;
            addr = null;
        }

        /**
         * Copies every field; name and addr are Strings and so are shared, which is harmless
         * because Strings cannot change.
         */
        @Override
        public DeviceInfo clone() {
            DeviceInfo clone = new DeviceInfo();
            clone.appVer=this.appVer;
            clone.stackVer=this.stackVer;
            clone.workMode=this.workMode;
            clone.deviceFirmVer=this.deviceFirmVer;
            clone.name=this.name;
            clone.addr=this.addr;
            return clone;
        }
    }

    //----------------------------------------------------------- 内 部 数 据 结 构 ------------------------------------------------------

    private static class CharArgs {
        public boolean valid;
        public byte[] data;
        public int timeout;
    }

    /**
     * Holder for everything the state machine reads and writes; it is touched from Binder, Timer
     * and caller threads, and otaMainLoop's class lock is what orders those accesses.
     */
    private static class Ota {
        //连接状态
        public int state; //0：未开始连接；1：等待连接；3：正在连接；4：正在交换MTU；5：正在发现服务；6：正在注册Notify；7：开始获取设备信息；8：正在获取固件版本；9：正在获取应用版本；10：正在获取协议栈版本；11：正在获取设备模式；12：连接完全成功；13：设备模式变更中；14：设备模式变更成功等待断开；15~19：升级准备；20：正在写封包；21：正在进行寄存器访问


        /**
         * Capped at 247 in mtu_exchange; each data packet carries mtu - 3 bytes, e.g. 244 at the
         * cap or 20 at the fallback of 23.
         */
        public int mtu; //发送数据的MTU大小

        //当前固件数据
        public byte[] frimData;
        /**
         * Slot 0 is the "custom" entry whose bytes reg_op replaces for each register access; the
         * rest follow the image's command block in order and are looked up by name through
         * ota_cmd_send.
         */
        public FrimCmd[] cmds;
        /**
         * Bytes of the image's frimOtaBcn command, advertised by otaBeaconStart; null means the
         * loaded firmware has no beacon.
         */
        public FrimCmd otaBeaconCmd;
        public FrimInfo frimInfo;

        //上下文信息
        public Context context;
        //设备信息
        public DeviceInfo deviceInfo;
        public BluetoothDevice device;
        public int ignoreAdvCallback; //暂时无用
        /**
         * Start of the current connection attempt in milliseconds; the 8 s and 5 s retry windows
         * compare against it, and it drops to 0 once notify is enabled (state 7), which closes
         * those windows.
         */
        public long connectTime; //记录连接时间，用于实现连接超时机制

        //OTA服务
        public BluetoothGatt gatt;
        public BluetoothGattCharacteristic controlChar;
        public BluetoothGattCharacteristic dataChar;
        public BluetoothGattCharacteristic reportChar;
        /**
         * Timeout of the last submitted write: a positive value marks a control command, 0 a data
         * packet; write_success uses it to keep commands out of the byte count.
         */
        public int charTimeout;

        /**
         * One slot for the current command, MTU, CCC or tail-retry timer; code that starts a new
         * timer stops or replaces the old one here, so at most one of these is meant to be live.
         */
        TimeoutCallback timeout;
        /**
         * Kept apart from timeout so the 200 ms delay before discoverServices cannot cancel, or be
         * cancelled by, the command timer.
         */
        TimeoutCallback discovery_service_delay;

        //OTA进程信息
        public int modeSetValue; //设备请求设定为的模式
        public boolean modeSetReconnect; //设置模式后是否断开重连
        public boolean updating; //是否正在升级
        public int updateRebootMode; //升级完成后重启到的模式
        public boolean abortUpdate; //升级是否被放弃
        public ConnectHookCallback connectHookCallback; //当前用于rebootMode的连接结果钩子
        public ModeSetHookCallback modeSetHookCallback; //当前用于rebootMode的设置结果钩子
        /**
         * Failed or timed-out info queries; each failure restarts the query chain from state 7,
         * and the failure that lifts the count to 11 ends the connect attempt.
         */
        public int countError; //进程连续出错的次数
        /**
         * Bytes of code confirmed sent; set to blockIdx * 4096 from the device's update reply so a
         * transfer can resume mid-image.
         */
        public int txSize;//更新升级过程总发送的数据
        public int lastTxSize;//最新上报给用户的已发送
        public int txPackets; //全部更新升级过程中用蓝牙发送的包总数
        public int frimSize; //更新升级固件的总大小
        /**
         * Which occurrence of the frimUpdInf command is in flight; ota_cmd_send counts same-named
         * entries, so index 2 means the third frimUpdInf block.
         */
        public int updInfIdx; //正在发送的updInf结构体索引
        /**
         * 2000 ms after the last packet of a pass, then 500 ms for each later resend of the tail.
         */
        public int tailTimeout; //发送封包尾部数据超时，当收不到通知时，超时后会尝试重发封包的尾部数据

        /**
         * Little-endian value of the first two bytes of the last command sent; notify_value treats
         * a notification starting with opcode + 1 as its reply.
         */
        public int opcode;

        public boolean mFlag = false;   //用于调试命令是否能够正常接收的flag

    }


    /**
     * Every call in this file uses the one-argument form, which reports through
     * otaConnectFailCallback with code -1.
     */
    private static void otaCmdFail(String errMsg, boolean isConnected) {
        if(!isConnected)eventCallback.otaConnectFailCallback(errMsg, -1);
        else eventCallback.otaDisconnect(errMsg);
    }

    private static void otaCmdFail(String errMsg) {
        otaCmdFail(errMsg, false);
    }

    /**
     * Finds the which-th command whose name matches, counting from 0, and writes it with the given
     * timeout. A false return means the firmware has no such entry, which callers use to skip
     * optional steps: getAppVer falls back to getFrimVer, a missing frimEncSet skips encryption,
     * and the first missing frimUpdInf ends that list.
     */
    private static boolean ota_cmd_send(String name,int delay_ms, int which) {
        byte[] value = null;
        for (int i = 0; i < ota.cmds.length; i++) {
            if (ota.cmds[i].name.equals(name)) {
                if (which == 0) { value = ota.cmds[i].cmd;break; }
                else which--;
            }
        }
        if(value==null)return false;
        // E.g. a command starting with bytes 0x10 0x00 gives opcode 0x0010, so only a notification
        // starting 0x11 0x00 completes it.
        ota.opcode = u16(value, 0);
        //-------------调试使用：查看正在发送的命令---------------------
        System.out.print(name+"cmd Data:");
        for(int b:value){
            b=(b<0)?(256+b):b;
            System.out.print(Integer.toHexString(b) + "  ");
        }
        System.out.println();
        //-------------调试使用：查看正在发送的命令---------------------
        ota_write_char(value, delay_ms);
        return true;
    }

    /**
     * A timeout above 0 selects the control characteristic and arms a timer that posts
     * cmd_complete with no data; 0 selects the data characteristic with no timer, since
     * onCharacteristicWrite then drives the next packet. Both use write-without-response.
     */
    private static void ota_write_char(final byte[] data, final int timeout) {
        //有超时的命令写入控制特征值，数据封包写入数据特征值
        final BluetoothGattCharacteristic characteristic = (timeout > 0) ? ota.controlChar : ota.dataChar;
        characteristic.setValue(data);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // When the stack refuses the write, the same bytes are retried every 200 ms; the retry
        // timer takes the timeout slot, so a pending command timer is cancelled until the retry
        // succeeds and re-arms it.
        if(!ota.gatt.writeCharacteristic(characteristic)){
            timerStop(ota.timeout);
            ota.timeout = timerStart(200, new TimeoutCallback(){public void onTimeout(){ota_write_char(data, timeout);}});
            return;
        }
        ota.charTimeout = timeout;
        // The timer clears ota.timeout before posting, so later timerStop calls see null and the
        // CCC retry in onDescriptorWrite sees the slot as empty.
        if(timeout>0)ota.timeout = timerStart(timeout, new TimeoutCallback(){public void onTimeout(){ota.timeout=null;otaMainLoop("cmd_complete");}});
    }

    private static boolean ota_cmd_send(String name,int delay_ms) {
        return ota_cmd_send(name,delay_ms,0);
    }

    //----------------------------------------------------------------- 字 符 转 换 大 小 端 等 ----------------------------------------
    private static int u8(byte[] data,int offset){
        if(offset>=data.length) return 0;
        return (data[offset]>=0) ? data[offset] : (256+data[offset]);
    }
    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234.
     */
    private static int u16(byte[] data,int offset){
        int ret;
        ret = u8(data,offset);
        ret += u8(data,offset + 1) << 8;
        return ret;
    }
    /**
     * Big-endian across four bytes; a first byte of 0x80 or more gives a negative int.
     */
    private static int be32(byte[] data,int offset){
        int ret;
        ret = u8(data,offset) << 24;
        ret |= u8(data,offset + 1) << 16;
        ret |= u8(data,offset + 2) << 8;
        ret |= u8(data,offset + 3);
        return ret;
    }
    /**
     * Feeds one byte into a running 16-bit CRC with polynomial 0x1021, most significant bit first,
     * no reflection and no final XOR; every caller in this file starts from 0.
     */
    private static int crc16_ccitt(byte data,int crc)
    {
        crc = (crc &0xFFFF) ^ ((data&0xFF)<<8);
        for(int i=0;i<8;i++)
        {
            int flag=( crc & 0x8000)==0x8000?1:0;
            crc = (crc&0xFFFF)<<1;
            if(flag==1) crc=crc^0x1021;
        }
        return crc&0xFFFF;
    }
    /**
     * Runs the byte CRC over data[offset .. offset+length-1] in ascending order.
     */
    private static int crc16_ccitt_calc(byte[] data,int offset,int length,int crc)
    {
        for(int i=0;i<length;i++)crc=crc16_ccitt(data[offset+i],crc);
        return crc;
    }
    /**
     * Same CRC but over the bytes in descending order: decrementing offset first makes offset +
     * length point at the last byte, e.g. offset 0, length 3 feeds indices 2, 1, 0.
     */
    private static int crc16_ccitt_inv_calc(byte[] data,int offset,int length,int crc)
    {
        offset--;
        while(length>0){
            crc=crc16_ccitt(data[offset + length],crc);
            length--;
        }
        return crc;
    }
    /**
     * Reads at most maxLength bytes up to the first zero byte and decodes them as UTF-8; a name
     * filling all 11 bytes of a command entry comes back as 11 characters.
     */
    private static String cstr2str(byte[] data,int offset,int maxLength){
        int len = 0;
        while((data[offset+len]!=0)&&(len<maxLength))len++;
        byte[] str8 = Arrays.copyOfRange(data, offset, offset+len);
        String str=null;
        try {
            str = new String(str8, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // 编码不可用时返回null
        }
        return str;
    }

    /**
     * isValid is what actually stops a pending expiry: timerStop clears it, and the timer task
     * checks it before calling onTimeout, covering a task that fires just as it is cancelled.
     */
    private static abstract class TimeoutCallback {
        public boolean isValid;
        public abstract void onTimeout();
        public Timer timer;
    }

    /**
     * Each call creates its own java.util.Timer thread; onTimeout runs on that thread and usually
     * re-enters otaMainLoop, waiting for the class lock if another event holds it.
     */
    private static TimeoutCallback timerStart(int delay, final TimeoutCallback callback) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(callback.isValid)callback.onTimeout();
            }
        }, delay);
        callback.isValid=true;
        callback.timer=timer;
        return callback;
    }

    /**
     * Accepts null for an empty slot; it cancels the Timer and marks the callback invalid.
     */
    private static void timerStop(TimeoutCallback callback) {
        if (callback==null)return;
        callback.isValid=false;
        callback.timer.cancel();
        callback.timer=null;
    }

    /**
     * Without mContext every user-facing message is a fixed text asking the caller to supply a
     * Context at initialization.
     */
    private static String getString(int id){
        if(mContext!=null)return  mContext.getString(id);
        else return "请在ota库初始化时传入Context对象！";
    }

    // OTA 任 务 调 度 主 进 程 ------------------------------------------------------------------------------------------------------------
    private static String otaMainLoop(final String event, Object... args) {
        synchronized (WSOTA.class) {
            switch (event) {
                case "load_frimware":
                {
                    // The first load moves state 0 to 1 so a connect can start; reloading during
                    // setup (states 1 to 6) is accepted, while from state 7 on the loaded commands
                    // are in use and a reload is refused.
                    if (ota.state == 0) {
                        ota.state = 1;
                        ota.countError = 0;
                    } else if (ota.state >= 7) return getString(R.string.in_the_connected_state_reloading_the_firmware_is_not_allowed);
                    ota.frimInfo = (FrimInfo) args[0];
                    ota.frimData = (byte[]) args[1];
                    ota.cmds = (FrimCmd[]) args[2];
                    ota.otaBeaconCmd = (FrimCmd) args[3];
                    // A running beacon is restarted with the new firmware's beacon bytes, or
                    // stopped with a failure event when the new image has none.
                    if (leAdvertiserCallback != null) {
                        if (ota.otaBeaconCmd == null) {
                            otaBeaconStop();
                            eventCallback.otaBeaconFailCallback(getString(R.string.firmware_is_not_supported), -1);
                        } else otaBeaconStart();
                    }
                    break;
                }
                case "user_connect": //可在任何状态被触发
                {
                    // Clears the update-verified flag so a later error disconnect is reported as a
                    // connect failure again.
                    mFlagUpgradation = false;
                    // Without arguments the session is forced back to state 1 and any current link
                    // dropped, so this form can restart from any state.
                    if ((args.length == 0)) {
                        ota.state = 1;
                        ota.countError = 0;
                        if(ota.gatt!=null) ota.gatt.disconnect();
                    }
                    // With arguments the request is accepted only in state 1, which deviceConnect
                    // and GattInit both establish beforehand.
                    if (ota.state != 1) return getString(R.string.the_device_is_connected_or_in_a_connection);
                    timerStop(ota.timeout);
                    ota.timeout = null;
                    if (args.length != 0) {
                        ota.connectTime = new Date().getTime();
                        ota.context = (Context) args[0];
                        ota.device = (BluetoothDevice) args[1];
                    }
                    //确认设备存在
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Re-resolves the stored address through the default adapter, so a
                    // BluetoothDevice from an old scan is swapped for the adapter's own object.
                    ota.device = bluetoothAdapter.getRemoteDevice(ota.device.getAddress());

                    //延时后尝试连接设备
                    timerStart(50, new TimeoutCallback() {
                        @Override
                        public void onTimeout() {
                            // A fresh DeviceInfo discards the versions of any earlier connection;
                            // only address and name are known until the queries finish.
                            ota.deviceInfo = new DeviceInfo();
                            ota.deviceInfo.addr = ota.device.getAddress();
                            ota.deviceInfo.name = ota.device.getName();
                            ota.state = 3;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // autoConnect is false, so the stack makes one direct attempt; the
                                // LE transport is forced on Android 6 and later.
                                ota.gatt = ota.device.connectGatt(ota.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                            } else {
                                ota.gatt = ota.device.connectGatt(ota.context, false, gattCallback);
                            }
                            if (ota.gatt == null)
                                eventCallback.otaConnectFailCallback(getString(R.string.unable_to_connect_check_if_the_bluetooth_adapter_is_turned_on), -1);
                        }
                    });
                    break;
                }
                case "device_connected": //仅在状态 3 时被触发
                {
                    if (ota.state != 3) {
                        Log.d(tag, "非预期的事件：" + event + " " + ota.state);
                        break;
                    }
                    // Asks for a high-priority connection interval and then sleeps a full second
                    // while holding the lock and the GATT callback thread, before the MTU request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ota.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    //尝试交换MTU
                    ota.state = 4;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // If onMtuChanged never arrives, the 4 s timer posts mtu_exchange with 23,
                        // the smallest ATT MTU.
                        ota.gatt.requestMtu(247); //请求247的MTU，数据区为mtu-3，超时则按23处理
                        ota.timeout = timerStart(4000, new TimeoutCallback(){public void onTimeout(){otaMainLoop("mtu_exchange", 23);}});
                    } else return otaMainLoop("mtu_exchange", 23);
                    break;
                }
                case "mtu_exchange": //收到MTU交换结果或超时时被触发
                {
                    // A state mismatch is only logged and processing continues, so a late MTU
                    // result still restarts service discovery.
                    if (ota.state != 4) {
                        Log.d(tag, "非预期的事件：" + event + " " + ota.state);Log.d(tag, "当前状态：" + ota.state);
                    }

                    ota.mtu = (int) args[0];
                    Log.d(tag, "mtu：" + ota.mtu);
                    // E.g. a granted 517 is cut to 247, so packets carry at most 244 bytes.
                    if (ota.mtu > 247) ota.mtu = 247;
                    ota.state = 5;
                    //尝试发现OTA服务
                    timerStop(ota.discovery_service_delay);
                    // Discovery starts 200 ms later on its own timer slot; stopping the old
                    // discovery timer first means repeated MTU events start discovery once.
                    ota.discovery_service_delay = timerStart(200,new WSOTA.TimeoutCallback() {
                        @Override
                        public void onTimeout() {
                            Log.d(tag, "启动服务发现：");
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ota.gatt.discoverServices();
                            // Stopping ota.timeout here also cancels the MTU fallback timer if the
                            // real MTU already arrived.
                            timerStop(ota.timeout);
                            ota.timeout = timerStart(8000,new WSOTA.TimeoutCallback() {
                                @Override
                                public void onTimeout() {
                                    // Timeout counts 1 and 2 call GattInit, which resets the
                                    // session to state 1 and drops the link; count 3 reports a
                                    // discovery timeout and resets the counter to 0.
                                    mServiceCount++;
                                    if (mServiceCount < 3) {
                                        GattInit();
                                        mFlagConnect = true;
                                    } else {
                                        mServiceCount = 0;
                                        eventCallback.otaConnectFailCallback(getString(R.string.service_discovery_timed_out), -1);
                                    }
                                }
                            });
                        }
                    });

                    break;
                }
                case "service_found": //仅在状态 5 时被触发
                {
                    Log.d(tag, "发现服务：" + event + " " + ota.state);

                    if (ota.state != 5) {
                        Log.d(tag, "非预期的事件：" + event + " " + ota.state);
                        break;
                    }
                    // Any discovery result ends the 8 s discovery timer; a non-zero status is only
                    // logged, and the service lookup below decides the outcome.
                    timerStop(ota.timeout);
                    ota.timeout = null;
                    int status = (int) args[0];
                    if (status != 0) {
                        Log.d(tag, "服务发现错误：" + status + " " + ota.state);
                    }

                    BluetoothGattService otaService = ota.gatt.getService(UUID.fromString("0000fab0-0000-1000-8000-00805f9b34fb"));
                    if (otaService == null) {
                        // Within 8 s of the attempt's start a missing OTA service leads to
                        // GattInit; after that, the shared mServiceCount allows two more GattInit
                        // calls before reporting that no OTA service exists.
                        if (new Date().getTime() < (ota.connectTime + 8000)) {
                            System.out.println("检查服务与特性值");
                            GattInit();
                            mFlagConnect = true;
                            return null;
                        }
                        if (++mServiceCount < 3) {
                            GattInit();
                            mFlagConnect = true;
                            return null;
                        }
                        eventCallback.otaConnectFailCallback(getString(R.string.no_ota_services_were_found), -1);
                        return null;
                    }
                    // The 100 ms sleeps space out the lookups and GATT calls while holding the
                    // lock and the callback thread.
                    sleep(100);
                    ota.controlChar = otaService.getCharacteristic(UUID.fromString("0000fab1-0000-1000-8000-00805f9b34fb"));
                    sleep(100);
                    ota.dataChar = otaService.getCharacteristic(UUID.fromString("0000fab2-0000-1000-8000-00805f9b34fb"));
                    sleep(100);
                    ota.reportChar = otaService.getCharacteristic(UUID.fromString("0000fab3-0000-1000-8000-00805f9b34fb"));
                    // Each of the three characteristics must exist, with notify on the report
                    // characteristic and write-without-response on control and data, because
                    // ota_write_char writes only in that mode.
                    if (ota.controlChar == null || ota.dataChar == null || ota.reportChar == null || (ota.reportChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 || (ota.controlChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0 || (ota.dataChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                        eventCallback.otaConnectFailCallback(getString(R.string.the_ota_service_is_incorrect), -1);
                        return null;
                    }
                    //尝试写CCC进行Notify启用
                    sleep(100);
                    // Local notification enabling is tried once; a failure inside the 8 s window
                    // calls GattInit, and afterwards it is reported as a connect failure.
                    if (!(ota.gatt.setCharacteristicNotification(ota.reportChar, true))) {

                        if (new Date().getTime() < ota.connectTime + 8000) {
                            System.out.println("使能Notify");
                            GattInit();
                            mFlagConnect = true;
                            return null;
                        }
                        eventCallback.otaConnectFailCallback(getString(R.string.ota_notify_cannot_be_enabled), -1);
                        return null;
                    }
                    sleep(100);
                    // 0x2902 is the standard Client Characteristic Configuration descriptor;
                    // writing it is what makes the device start sending report notifications.
                    BluetoothGattDescriptor cccDesc = ota.reportChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    cccDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    sleep(100);
                    ota.gatt.writeDescriptor(cccDesc);
                    ota.state = 6;
                    // The 4 s CCC timer reports a connect failure on expiry; onDescriptorWrite
                    // keeps retrying the write while this timer slot is still set.
                    ota.timeout = timerStart(4000, new TimeoutCallback(){public void onTimeout(){ota.timeout=null;eventCallback.otaConnectFailCallback(getString(R.string.write_ota_ccc_timeout), -1);}});
                    break;
                }
                case "enable_notify": //仅在状态 6 时被触发
                {
                    if (ota.state != 6) {
                        Log.d(tag, "非预期的事件：" + event + " " + ota.state);
                        break;
                    }
                    timerStop(ota.timeout);
                    ota.timeout = null;

                    // Reached from onDescriptorWrite only with status 0, so the failure branch
                    // applies to other callers.
                    int status = (int) args[0];
                    if (status != 0) {
                        if (new Date().getTime() < (ota.connectTime + 8000)) {
                            System.out.println("写CCC失败");
                            GattInit();
                            mFlagConnect = true;
                            return null;
                        }
                        eventCallback.otaConnectFailCallback(getString(R.string.failed_to_write_ccc_with_error_code)+"："+status, status);//发生错误
                        return null;
                    }
                    // State 7 starts the info queries; zeroing connectTime closes the setup retry
                    // windows, and the fall-through into cmd_complete sends the first query at
                    // once.
                    ota.state = 7;
                    ota.connectTime = 0;
                    // 向下执行
                }
                // args is empty on timeout, or holds the reply bytes that notify_value matched by
                // opcode. Reply fields read here are little-endian u16 values: response code at
                // offset 2, command or type code at 4, version at 6.
                case "cmd_complete": //命令响应（带数据）或命令超时（无数据）时被触发
                {
                    // When the update flag is already cleared but the state still sits in 15 to
                    // 20, the session drops back to connected (12) instead of continuing the
                    // transfer.
                    if ((ota.state >= 15) && (ota.state <= 20) && (ota.updating == false)) ota.state = 12;
                    else if (ota.state == 7) {
                        //发送获取应用版本的命令，不支持时改为获取固件版本
                        ota.state = 9;
                        // Both queries get a 5 s timeout; a firmware without getAppVer is asked
                        // for getFrimVer instead, and that path skips the stack-version query.
                        if (!(ota_cmd_send("getAppVer",5000))) {
                            ota.state = 8;
                            ota_cmd_send("getFrimVer",5000);
                        }
                    } else if (ota.state == 9) { //获取应用版本
                        // Timeouts and bad replies are retried from state 7 until the eleventh
                        // failure, e.g. countError 1 to 10 restart the chain and 11 reports
                        // failure and resets the count.
                        if (args.length == 0) {
                            ota.countError++;
                            if (ota.countError <= 10) {
                                ota.state = 7;
                                return otaMainLoop("cmd_complete");
                            } else {
                                //多次尝试获取设备信息无果（可能的原因：非欲更新产品，厂商ID、产品ID不匹配，载入固件错误）
                                ota.countError = 0;
                                otaCmdFail(getString(R.string.failed_to_get_device_information_possible_firmware_does_not_match_the_product));
                            }
                        } else {
                            int respCode = u16((byte[]) args[0], 2);
                            int cmdCode = u16((byte[]) args[0], 4);
                            // An app-version reply must carry command code 0 and response code 0;
                            // the stack query that follows must carry command code 1.
                            if (cmdCode == 0 && respCode == 0) {
                                ota.deviceInfo.appVer = u16((byte[]) args[0], 6);
                                //接着发送获取协议栈版本的命令
                                ota.state = 10;
                                ota_cmd_send("getStckVer",5000);
                            } else {
                                ota.countError++;
                                if (ota.countError <= 10) {
                                    ota.state = 7;
                                    return otaMainLoop("cmd_complete");
                                } else {
                                    ota.countError = 0;
                                    otaCmdFail(getString(R.string.get_device_information_error_response_code)+"："+ respCode);
                                }
                            }
                        }
                    } else if ((ota.state == 8) || (ota.state == 10)) {
                        if (args.length == 0) {
                            ota.countError++;
                            if (ota.countError <= 10) {
                                ota.state = 7;
                                return otaMainLoop("cmd_complete");
                            } else {
                                ota.countError = 0;
                                otaCmdFail(getString(R.string.failed_to_get_device_information_possible_firmware_does_not_match_the_product));
                            }
                        } else if (ota.state == 10) {//获取协议栈版本
                            int respCode = u16((byte[]) args[0], 2);
                            int cmdCode = u16((byte[]) args[0], 4);
                            if (cmdCode != 1 || respCode != 0) {
                                ota.countError++;
                                if (ota.countError <= 10) {
                                    ota.state = 7;
                                    return otaMainLoop("cmd_complete");
                                } else {
                                    ota.countError = 0;
                                    otaCmdFail(getString(R.string.get_device_information_error_response_code)+"："+respCode);
                                    return null;
                                }
                            }
                            ota.deviceInfo.stackVer = u16((byte[]) args[0], 6);
                            // Type 0 firmware is compared with the app version, any other type
                            // with the stack version; start_update uses deviceFirmVer for that
                            // comparison.
                            if (ota.frimInfo.frimType == 0) {
                                ota.deviceInfo.deviceFirmVer = ota.deviceInfo.appVer;
                                System.out.println("ota.deviceInfo.deviceFirmVer = ota.deviceInfo.appVer;");
                            } else {
                                ota.deviceInfo.deviceFirmVer = ota.deviceInfo.stackVer;
                                System.out.println("ota.deviceInfo.deviceFirmVer = ota.deviceInfo.stackVer;");
                            }

                        } else {//(ota.state==8)  获取固件版本
                            int respCode = u16((byte[]) args[0], 2);
                            int cmdCode = u16((byte[]) args[0], 4);
                            // The firmware-version reply must carry the loaded image's frimType as
                            // its command code, so an image for the other firmware type counts as
                            // a failed query.
                            if (cmdCode != ota.frimInfo.frimType || respCode != 0) {
                                ota.countError++;
                                if (ota.countError <= 10) {
                                    ota.state = 7;
                                    return otaMainLoop("cmd_complete");
                                } else {
                                    ota.countError = 0;
                                    otaCmdFail(getString(R.string.get_device_information_error_response_code)+"："+respCode);
                                    return null;
                                }
                            }
                            ota.deviceInfo.deviceFirmVer = u16((byte[]) args[0], 6);
                        }
                        //接着发送一条获取设备当前模式命令
                        ota.state = 11;
                        ota_cmd_send("getMode",5000);
                    } else if (ota.state == 11) { //设备模式
                        if (args.length == 0) {
                            ota.countError++;
                            if (ota.countError <= 10) {
                                ota.state = 7;
                                return otaMainLoop("cmd_complete");
                            } else {
                                ota.countError = 0;
                                otaCmdFail(getString(R.string.failed_to_get_device_information_possible_firmware_does_not_match_the_product));
                            }
                        } else { //获取到设备模式，连接成功
                            ota.state = 12;
                            // The mode is read from offset 2, the field other replies use for the
                            // response code; values match the WORK_MODE_ constants.
                            ota.deviceInfo.workMode = u16((byte[]) args[0], 2);
                            eventCallback.otaConnectSuccessCallback(ota.deviceInfo);

                            // updating is set true by the mode-switch hook, so on the reconnect
                            // after a switch to update mode the update continues with the saved
                            // reboot mode.
                            if (ota.updating) {
                                if (ota.deviceInfo.workMode == WORK_MODE_UPDATE) {
                                    return otaMainLoop("start_update", ota.updateRebootMode);
                                } else {
                                    ota.updating = false;
                                    eventCallback.otaUpdateFailCallback(getString(R.string.switching_to_upgrade_mode_failed_please_manually_switch_and_try_again));
                                }
                            }
                        }
                    } else if(ota.state==13){ //正在切换模式
                        // A mode command timed out after its 10 s limit; the session stays
                        // connected in state 12 and both the hook and the user get the failure.
                        if (args.length == 0) {
                            ota.state = 12;
                            if (ota.modeSetHookCallback != null) ota.modeSetHookCallback.otaModeSetFailCallback(getString(R.string.the_remote_response_timed_out));
                            eventCallback.otaModeSetFailCallback(getString(R.string.the_remote_response_timed_out));
                        } else{ //切换模式成功，等待断开重连
                            // The reply is taken as success without reading its response code; the
                            // link is then dropped on purpose, and device_disconnect in state 14
                            // finishes the switch or starts the rescan.
                            ota.state = 14;
                            if (ota.modeSetHookCallback != null) ota.modeSetHookCallback.otaModeSetSuccessCallback();
                            if(ota.gatt!=null){
                                ota.gatt.disconnect();
                                System.out.println("关闭连接");
                            }
                        }
                    } else if (ota.state == 15) { //发送升级请求
                        // State 15 is also the restart point after a packet-loss report, so each
                        // transfer pass begins with a fresh update request.
                        ota.state = 16;
                        ota_cmd_send("frimUpdReq",5000);
                    } else if(ota.state==16){
                        if (args.length == 0) {
                            ota.updating = false;
                            ota.state = 12;
                            eventCallback.otaUpdateFailCallback(getString(R.string.failed_to_send_upgrade_request));
                        } else {
                            int respCode = u16((byte[]) args[0], 2);
                            int blockIdx = u16((byte[]) args[0], 4);
                            if (respCode != 0) {
                                ota.updating = false;
                                ota.state = 12;
                                eventCallback.otaUpdateFailCallback(getString(R.string.device_refusal_upgrade_response_code)+"："+respCode);
                            } else {
                                // Resumes from the block the device reports, e.g. blockIdx 3 gives
                                // txSize 12288; a non-zero start skips the frimUpdInf blocks and
                                // goes straight to encryption setup.
                                ota.txSize = blockIdx * 4096;
                                // A very negative last value makes the first progress check in the
                                // data case pass.
                                ota.lastTxSize = -100000000; //保证首次必定上报进度
                                ota.txPackets = 0;
                                ota.frimSize = ota.frimData.length;

                                ota.updInfIdx = 0;
                                if (ota.txSize > 0) { //部分传输时跳过updInf
                                    ota.state = 18;
                                    return otaMainLoop("cmd_complete");
                                } else {
                                    ota.state = 17;
                                    ota_cmd_send("frimUpdInf",5000,ota.updInfIdx);
                                }
                            }
                        }
                    } else if(ota.state==17){
                        if (args.length == 0) {
                            ota.updating = false;
                            ota.state = 12;
                            eventCallback.otaUpdateFailCallback(getString(R.string.failed_to_send_upgrade_request));
                        } else {
                            int respCode = u16((byte[]) args[0], 2);
                            if (respCode != 0) {
                                ota.updating = false;
                                ota.state = 12;
                                eventCallback.otaUpdateFailCallback(getString(R.string.failed_to_send_upgrade_request_response_code)+"："+respCode);
                            } else {
                                ota.updInfIdx++;
                                // Sends the next frimUpdInf block; when ota_cmd_send finds no
                                // further entry, e.g. index 2 with only two blocks, the chain
                                // moves on to encryption setup.
                                if(ota_cmd_send("frimUpdInf",5000,ota.updInfIdx)){
                                }else{
                                    ota.state = 18;
                                    return otaMainLoop("cmd_complete");
                                }
                            }
                        }
                    } else if(ota.state==18){
                        ota.state = 19;
                        //发送加密设置命令，固件不支持时直接开始传输封包
                        if (!(ota_cmd_send("frimEncSet",5000))) {
                            ota.state = 20;
                            return otaMainLoop("data_write_success");
                        }

                    }else if(ota.state==19){
                        if (args.length == 0) {
                            ota.updating = false;
                            ota.state = 12;
                            eventCallback.otaUpdateFailCallback(getString(R.string.failed_to_send_encryption_request));
                        } else {
                            int respCode = u16((byte[]) args[0], 2);
                            if (respCode != 0) {
                                ota.updating = false;
                                ota.state = 12;
                                eventCallback.otaUpdateFailCallback(getString(R.string.failed_to_send_encryption_request_response_code)+"："+respCode);
                            } else {
                                ota.state = 20;
                                return otaMainLoop("data_write_success");
                            }
                        }
                    }else if(ota.state==21){
                        // Register access always returns to state 12 first, whether it timed out
                        // or replied.
                        ota.state = 12;
                        if (args.length == 0){
                            ota.state = 12;
                            eventCallback.otaRegValueCallback(getString(R.string.the_ota_password_may_be_incorrect), 0, 0, 0, 0);
                        }else{
                            byte[] data = (byte[])args[0];
                            // low and high are read as signed bytes, so values of 0x80 and above
                            // come back negative, unlike the u8-based fields.
                            int low = data[2] ;
                            int high = data[3] ;
                            // Address and value are big-endian at offsets 4 and 8, matching the
                            // order reg_op writes them.
                            int addr = be32(data,4);
                            int val = be32(data,8);
                            eventCallback.otaRegValueCallback(null,addr,val,low,high);
                        }

                    }
                    break;
                }
                case "report": //仅在状态 20 时被触发
                {
                    if (ota.state != 20) {
                        Log.d(tag, "非预期的事件：" + event + " " + ota.state);
                        break;
                    }

                    String message;
                    // Status code at offset 2 of a notification whose first two bytes are 0xD907
                    // (see notify_value).
                    int rprtErrCd = u16((byte[]) args[0], 2);
                    if (rprtErrCd == 5) { //数据丢包
                        Log.d(tag, "数据丢包，正在重传");
                        // Restarting from state 15 sends a new update request; the device's block
                        // index in that reply decides where resending begins.
                        ota.state = 15;
                        return otaMainLoop("cmd_complete"); //重新开始传输
                    } else if (rprtErrCd == 6) { //闪存错误
                        message = getString(R.string.flash_write_error);
                    } else if (rprtErrCd == 9) { //固件校验错误
                        message = getString(R.string.firmware_validation_failed);
                    } else if (rprtErrCd == 8) { //固件校验正确
                        message = null;
                    } else { //其他错误，未知错误
                        message = getString(R.string.device_error_response_code)+"："+rprtErrCd;
                    }
                    if (message != null) {
                        //回调报告事件，OTA升级失败
                        ota.updating = false;
                        ota.state = 12;
                        eventCallback.otaUpdateFailCallback(message);
                        break;
                    } else {//校验通过
                        //回调报告事件，OTA升级成功
                        ota.state = 12;
                        ota.updating = false;
                        // Stops the tail-resend timer so no more trailing packets follow the
                        // verification report.
                        timerStop(ota.timeout);
                        ota.timeout = null;
                        mFlagUpgradation = true;
                        // Sends the full size once here; the data case caps its progress at
                        // frimSize - 1, so this is the only 100 % event.
                        eventCallback.otaUpdateProgressCallback(ota.frimSize, ota.frimSize);
                        //恢复原设备信息，切换模式
                        if (oldDeviceInfo != null) {
                            ota.deviceInfo = oldDeviceInfo;
                            ota.device = oldDevice;
                            oldDeviceInfo = null;
                        }

                        // Reboots into the mode chosen in startUpdate without reconnecting; the
                        // hook only clears itself, so no user mode-set event follows from the
                        // reply.
                        return otaMainLoop("reboot_mode", ota.updateRebootMode, false,
                                new ModeSetHookCallback() {
                                    @Override
                                    public void otaModeSetSuccessCallback() {
                                        ota.modeSetHookCallback = null;
                                        System.out.println("otaModeSetSuccessCallback");
                                    }

                                    @Override
                                    public void otaModeSetFailCallback(String errMsg) {
                                        ota.modeSetHookCallback = null;
                                        System.out.println("otaModeSetFailCallback");
                                    }
                                });
                    }
                }
                // A completed command write has charTimeout above 0 and is ignored here, because
                // its reply comes by notification; only packet writes go on.
                case "write_success": if (ota.charTimeout > 0) break; //仅在状态 20 时被触发，命令写入不计入封包进度
                {
                    if (event.equals("write_success")) {
                        // Counts one full payload per packet and clamps at the end, e.g. mtu 247
                        // and frimSize 1000 give 244, 488, 732, 976, then 1000.
                        ota.txSize += (ota.mtu - 3);
                        ota.txSize = (ota.txSize > ota.frimSize) ? ota.frimSize : ota.txSize;
                        ota.txPackets++;
                        // 向下执行
                    }
                }
                case "data_write_success": //仅在状态 20 时被触发
                case "data_write_fail":
                {
                    if (ota.state != 20) {
                        Log.d(tag, "非预期的事件：" + event + " " + ota.state);
                        // Packet events outside state 20, such as a write finishing after an
                        // abort, are logged and dropped.
                        return null;
                    }

                    if (event.equals("data_write_fail")) { //硬件发送错误
                        ota.updating = false;
                        ota.state = 12;
                        //发射回调报告事件，蓝牙发送错误
                        eventCallback.otaUpdateFailCallback(getString(R.string.bluetooth_write_failed_error_code)+"："+(int) args[0]);
                        break;
                    }

                    //每发送1024字节或接近末尾时上报进度
                    if (
                            (ota.lastTxSize <= (ota.txSize - 1024))
                                    ||
                                    (
                                            ((ota.frimSize - ota.txSize) <= ota.mtu)
                                                    &&
                                                    (ota.frimSize != ota.txSize)
                                    )
                    ) {
                        ota.lastTxSize = ota.txSize;
                        // Capped at frimSize - 1 so the user never sees completion before the
                        // device confirms.
                        eventCallback.otaUpdateProgressCallback(ota.frimSize, (ota.txSize >= ota.frimSize) ? (ota.frimSize - 1) : ota.txSize);
                    }

                    if (ota.txSize < ota.frimSize) {
                        ota.tailTimeout = 2000; //重置为2000mS,此时升级可认为尚未完成

                        // Next slice begins at txSize and holds the smaller of the bytes left and
                        // mtu - 3, e.g. 24 bytes when 976 of 1000 are done at mtu 247.
                        int sendSize = ota.frimSize - ota.txSize;
                        sendSize = sendSize > (ota.mtu - 3) ? (ota.mtu - 3) : sendSize;
                        ota_write_char(Arrays.copyOfRange(ota.frimData, ota.txSize, ota.txSize + sendSize), 0);
                    } else {
                        //发送数据结束，超时后重发封包尾部数据
                        ota.timeout = timerStart(ota.tailTimeout, new TimeoutCallback() {
                            // The retry slice ends at frimSize and starts ota.mtu - 3 bytes earlier.
                            public void onTimeout() {
                                ota_write_char(Arrays.copyOfRange(ota.frimData, ota.frimSize - (ota.mtu - 3), ota.frimSize), 0);
                            }
                        });
                        ota.tailTimeout = 500; //之后的尾部重发超时缩短为500mS
                    }
                    break;
                }
                case "start_update": //仅在状态 12 时被触发（模式不正确时自动切换模式）
                {

                    // Needs a fully connected idle session; callers get a refusal string instead
                    // of an event.
                    if (ota.state != 12) {
                        return getString(R.string.failed_to_start_update_with_status_not_allowed);
                    }
                    // Modes 2 and 3 (fission and forced fission) are refused.
                    if (ota.deviceInfo.workMode >= WORK_MODE_FISSION) return getString(R.string.updates_are_only_allowed_in_normal_or_upgrade_mode);
                    if (ota.frimInfo.frimVer <= ota.deviceInfo.deviceFirmVer) return getString(R.string.the_firmware_version_is_less_than_or_equal_to_the_device_version_and_cannot_be_updated);
                    int temp;
                    // Rebuilds the alternate address the device may use after rebooting: each hex
                    // byte plus one, with FF wrapping to 00, e.g. 0A:FF becomes 0B:00.
                    mNewDevice = "";
                    //生成新设备地址：每个字节加一
                    String peripheralAdd[] = ota.device.getAddress().split(":");
                    for (String item : peripheralAdd) {

                        temp = Integer.parseInt(item, 16) + 0x01;
                        if (temp > 0xFF)
                            temp = 0x00;
                        if (temp < 0x10)
                            mNewDevice += ("0" + Integer.toHexString(temp).toUpperCase() + ":");
                        else
                            mNewDevice += (Integer.toHexString(temp).toUpperCase() + ":");
                    }
                    mNewDevice=mNewDevice.substring(0,mNewDevice.length()-1);
                    System.out.println(mNewDevice);
                    // args[0] is the mode the device is rebooted into after a verified update.
                    ota.updateRebootMode = (int) args[0];
                    ota.abortUpdate = false;

                    // From normal mode the device is first rebooted into update mode with
                    // reconnect; after the rescan and reconnect, the mode query sees updating and
                    // calls start_update again, which then takes the update-mode branch.
                    if (ota.deviceInfo.workMode == WORK_MODE_NORMAL) {//尝试切换到升级模式
                        return otaMainLoop("reboot_mode", WORK_MODE_UPDATE, true, new ModeSetHookCallback() {
                            @Override
                            public void otaModeSetSuccessCallback() {
                                ota.modeSetHookCallback = null;
                                // When abort_update ran during the switch, updating stays false,
                                // so the reconnect ends in a plain connected session.
                                if (ota.abortUpdate) ota.abortUpdate = true;
                                else {
                                    if(ota.state==12){
                                        ota.updating=true;
                                    }
                                    else{
                                        ota.updating=true;
                                    }
                                }
                            }

                            @Override
                            public void otaModeSetFailCallback(String errMsg) {
                                // A failed switch clears the update flag and reports an update
                                // failure as well as the mode failure.
                                ota.updating = false;
                                ota.modeSetHookCallback = null;
                                eventCallback.otaUpdateFailCallback(getString(R.string.switching_to_upgrade_mode_failed_please_manually_switch_and_try_again));
                            }
                        });
                    } else if (ota.deviceInfo.workMode == WORK_MODE_UPDATE) {
                        //已在升级模式，直接开始升级流程
                        ota.state = 15;
                        ota.updating = true;
                        return otaMainLoop("cmd_complete");
                    }
                    break;
                }
                case "abort_update":
                {
                    // Before the transfer begins, only the abort flag is set, for the mode-switch
                    // hook to read.
                    if (ota.state < 15) ota.abortUpdate = true;
                    else {
                        // During the transfer the session returns to state 12 and its timer is
                        // stopped; state 21 only has its update flags cleared.
                        if ((ota.state <= 20)) {
                            ota.state = 12;
                            timerStop(ota.timeout);
                            ota.timeout = null;
                        }

                        ota.updating = false;
                        ota.abortUpdate = false;
                    }
                    break;
                }
                case "user_disconnect": //可以在任意状态被呼叫，ota.state<2时回调连接失败
                {
                    // Disconnecting with no session in progress reports a connect failure rather
                    // than doing nothing.
                    if (ota.state < 2) {
                        Log.d(tag, "非预期的事件 " + event);
                        eventCallback.otaConnectFailCallback("非预期的事件 "+ event, -1);
                        return null;
                    }
                    // The link is dropped and the session reset at once; the later disconnect
                    // event then finds state 1 and only logs.
                    if (ota.gatt != null) ota.gatt.disconnect();
                    ota.state = 1;
                    ota.countError = 0;
                    ota.connectTime = 0;
                    ota.updating = false;
                    ota.abortUpdate = false;
                    ota.connectHookCallback = null;
                    ota.modeSetHookCallback = null;
                    timerStop(ota.timeout);
                    ota.timeout = null;
                    System.out.println("断开连接");
                    break;
                }
                case "reboot_mode": //只在状态12时调用
                {
                    // Mode changes need the connected idle state 12; a refusal comes back as a
                    // string to direct callers.
                    if (ota.state != 12) {
                        if (args.length > 1) return getString(R.string.the_current_status_does_not_allow);
                        else {
                            ((ModeSetHookCallback) args[1]).otaModeSetFailCallback(getString(R.string.the_current_status_does_not_allow));
                            return null;
                        }
                    }
                    // The optional third argument is a one-shot hook told of the reply result;
                    // without it the previous hook stays in place.
                    if (args.length > 2) ota.modeSetHookCallback = (ModeSetHookCallback) args[2];

                    String command;
                    ota.modeSetValue = (int) args[0];
                    ota.modeSetReconnect = (boolean) args[1];
                    // Values other than 1, 2 and 3 fall back to the normal-mode command.
                    if (ota.modeSetValue == 1) command = "rbUpdate";//重启到升级模式
                    else if (ota.modeSetValue == 2) command = "rbFission";//重启到裂变模式
                    else if (ota.modeSetValue == 3) command = "rbFFission";//重启到强制裂变模式
                    else command = "rbNormal";//重启到正常模式
                    System.out.println("cmd:"+command);
                    if(command.equals("rbFission")) {
                        ota.mFlag = true;
                    }
                    // State 13 must be set before sending, because the 10 s timeout and the reply
                    // both land in cmd_complete and are routed by this state.
                    ota.state = 13;
                    if (!(ota_cmd_send(command,10000))) {
                        ota.state = 12;
                        if (args.length > 1) return getString(R.string.the_firmware_does_not_support_this_command);
                        else {
                            eventCallback.otaModeSetFailCallback(getString(R.string.the_firmware_does_not_support_this_command));
                            return null;
                        }
                    }
                    break;
                }
                case "reg_op"://只在状态12、非Updating下作用
                {
                    // Register access is refused during an update and outside the connected idle
                    // state.
                    if((ota.state!=12)||(ota.updating))return getString(R.string.the_current_status_is_incorrect);
                    byte[] password = (byte[]) args[0];
                    int address = (int)args[1];
                    int low = (int)args[2];
                    int high = (int)args[3];
                    // Exactly 12 bytes, because the checksum below always reads 12 password bytes.
                    if(password.length!=12) return getString(R.string.the_ota_password_length_is_incorrect);

                    byte[] cmd;
                    // A fifth argument makes a write: 14 bytes with the value; otherwise a 10-byte
                    // read. Both frames begin with bytes 13 and 0xD4, so opcode is 0xD40D and the
                    // reply must start 0xD40E.
                    if(args.length>4) {
                        int value = (int)args[4];
                        cmd = new byte[]{13,(byte)0xD4,
                                (byte)(low & 0xff),(byte)(high & 0xff),
                                (byte)(address >> 24),(byte)((address >> 16) & 0xff),(byte)((address >> 8) & 0xff),(byte)(address & 0xff),
                                (byte)(value >> 24),(byte)((value >> 16) & 0xff),(byte)((value >> 8) & 0xff),(byte)(value & 0xff),
                                (byte)0x00,(byte)0x00};

                    }
                    else
                    {
                        cmd = new byte[]{13,(byte)0xD4,
                                (byte)(low & 0xff),(byte)(high & 0xff),
                                (byte)(address >> 24),(byte)((address >> 16) & 0xff),(byte)((address >> 8) & 0xff),(byte)(address & 0xff),
                                (byte)0x00,(byte)0x00};

                    }
                    //命令、厂商ID、产品ID与密码共同计算校验值
                    int crc = crc16_ccitt_calc(cmd,0,cmd.length - 2,0);
                    crc = crc16_ccitt((byte)(ota.frimInfo.frimVendorId & 0xff),crc);
                    crc = crc16_ccitt((byte)((ota.frimInfo.frimVendorId >> 8) & 0xff),crc);
                    crc = crc16_ccitt((byte)(ota.frimInfo.frimProductId & 0xff),crc);
                    crc = crc16_ccitt((byte)((ota.frimInfo.frimProductId >> 8) & 0xff),crc);
                    crc = crc16_ccitt_calc(password,0,12,crc);

                    cmd[cmd.length - 2] = (byte)(crc & 0xff);
                    cmd[cmd.length - 1] = (byte)((crc >> 8) & 0xff);
                    // Reuses slot 0, the "custom" entry load places first, so ota_cmd_send can
                    // send the frame by name.
                    ota.cmds[0].cmd = cmd;
                    if(!ota_cmd_send("custom",5000)) return getString(R.string.command_failed_to_send);
                    // State 21 is set only after a successful send, so cmd_complete routes the
                    // reply or the 5 s timeout to the register callback.
                    ota.state = 21;
                    break;
                }case "device_disconnect": //设备断开连接时被触发
                {

                    // Any pending command or tail timer is dropped, so no late timeout runs
                    // against the closed link.
                    timerStop(ota.timeout);
                    ota.timeout = null;

                    if (ota.gatt != null) {
                        // Closes the GATT object eleven times with 10 ms pauses, then forgets it,
                        // so later steps cannot write on the old link.
                        ota.gatt.close();
                        for(int i=0;i<10;i++) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ota.gatt.close();
                        }
                        System.out.println("关闭gatt");
                        ota.gatt = null;
                    }
                    // A non-zero link status outside a finished update reports a connection
                    // failure and returns early after resetting ota.state to 1.
                    int error = (int) args[0];
                    System.out.println("错误码："+error);
                    // The state-based handling below is reached only on a clean disconnect or
                    // after an update was verified.
                    if((error!=0)&&(!mFlagUpgradation)){
                        System.out.println("重连状态");
                        mFlagConnect = false;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        eventCallback.otaConnectFailCallback("设备已断开，错误码",error);
                        ota.state = 1;
                        return null;
                    }

                    //连接已失效或未曾连接过
                    if (ota.state < 2) {
                        Log.d(tag, "非预期的事件 " + event);
                        return null;
                    }
                    //连接过程中断开，5s内重新初始化连接
                    if (ota.state < 7 && new Date().getTime() < (ota.connectTime + 5000)) {
                        GattInit();
                        mFlagConnect = true;
                        return null;
                    } else if (ota.state == 14 && ota.modeSetReconnect) {//模式切换成功后的断开连接，扫描并重连设备
                        // After a successful mode command with reconnect, the device is given 2.8
                        // s to reboot before the rescan starts; this path returns early, so the
                        // state reset at the end of the case waits for the timer.
                        timerStart(2800, new TimeoutCallback() {
                            @Override
                            public void onTimeout() {
                                ota.state = 1;
                                ota.countError = 0;

                                // Captures the info from before the reboot so the failure hook can
                                // report it with the requested mode filled in.
                                final DeviceInfo deviceInfo = ota.deviceInfo;
                                ota.connectHookCallback = new ConnectHookCallback() {
                                    public void otaConnectSuccessCallback(DeviceInfo deviceInfo) {
                                        ota.connectHookCallback = null;
                                        eventCallback.otaDeviceInfoUpdateCallback(ota.deviceInfo);
                                        eventCallback.otaModeSetSuccessCallback();
                                    }

                                    public void otaConnectFailCallback(String errMsg, int errCode) {
                                        ota.connectHookCallback = null;
                                        ota.deviceInfo = deviceInfo;
                                        ota.deviceInfo.workMode = ota.modeSetValue;
                                        eventCallback.otaDeviceInfoUpdateCallback(ota.deviceInfo);
                                        eventCallback.otaDisconnect(errMsg); //向用户广播自己已断开连接
                                        eventCallback.otaModeSetSuccessCallback();
                                    }

                                    public void otaDisconnect(String errMsg) {
                                        ota.connectHookCallback = null;
                                    }
                                };
                                bluetoothAdapter = ((BluetoothManager) ota.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                                List<ScanFilter> filterlist = new ArrayList<>();
                                ScanFilter filter;
                                // The scan accepts three addresses: a fixed one, the incremented
                                // one from start_update, and the current one, because the rebooted
                                // device may advertise under any of them.
                                filter = new ScanFilter.Builder().setDeviceAddress("FB:DF:ED:AC:34:56").build();
                                filterlist.add(filter);
                                filter = new ScanFilter.Builder().setDeviceAddress(mNewDevice).build();
                                filterlist.add(filter);
                                filter = new ScanFilter.Builder().setDeviceAddress(ota.device.getAddress()).build();
                                filterlist.add(filter);
                                ScanSettings.Builder SCBuilder = new ScanSettings.Builder();
                                SCBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                                SCBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                                ScanSettings settings = SCBuilder.build();
                                System.out.println("过滤设备：FB:DF:ED:AC:34:56 、 "+ota.device.getAddress() + " 、 "+ mNewDevice);
                                // Stopping first keeps a single registration of scanOTACallback
                                // when a scan is already running.
                                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanOTACallback);
                                bluetoothAdapter.getBluetoothLeScanner().startScan(filterlist, settings, scanOTACallback);

                            }
                        });
                        return null;
                    } else if (ota.state >= 12) {//ota已经连接成功
                        // The link dropped while a mode reply was pending, so both the disconnect
                        // and the mode failure are reported.
                        if (ota.state == 13) {
                            eventCallback.otaDisconnect(getString(R.string.the_device_is_disconnected_with_an_error_code)+"："+(int) args[0]);
                            eventCallback.otaModeSetFailCallback(getString(R.string.the_device_is_disconnected_with_an_error_code)+"："+(int) args[0]);
                        } else if (ota.state == 14) {//属于模式切换过程中的断开连接
                            ota.deviceInfo.workMode = ota.modeSetValue;
                            eventCallback.otaDeviceInfoUpdateCallback(ota.deviceInfo);
                            eventCallback.otaDisconnect(getString(R.string.the_device_is_disconnected_with_an_error_code)+"："+(int) args[0]);
                            eventCallback.otaModeSetSuccessCallback();
                        } else {
                            eventCallback.otaDisconnect(getString(R.string.the_device_is_disconnected_with_an_error_code)+"："+(int) args[0]);
                            // A connected idle session is reset at once; update and register
                            // states keep their value until the checks below report the
                            // interrupted operation.
                            if (ota.state < 15) {
                                ota.updating = false;
                                ota.state = 1;
                                ota.countError = 0;
                            }
                        }

                        /* 升级或寄存器访问过程中断开 */
                        if ((ota.state >= 16) && (ota.state <= 20)) {
                            eventCallback.otaUpdateFailCallback(getString(R.string.the_device_is_disconnected_with_an_error_code)+"："+(int) args[0]);
                        } else if (ota.state == 21) {
                            eventCallback.otaRegValueCallback(getString(R.string.the_device_is_disconnected_with_an_error_code)+"："+(int) args[0], 0, 0, 0, 0);
                        }
                    } else {//连接过程中断开
                        // A drop between states 7 and 11, while the info queries run, ends the
                        // connect attempt with the link's status code.
                        eventCallback.otaConnectFailCallback(getString(R.string.the_device_is_disconnected_with_an_error_code)+"："+(int) args[0], (int) args[0]);//发生错误
                    }
                    ota.state = 1;
                    ota.countError = 0;
                    break;
                }
                case "notify_value": //收到报告特征值通知时被触发
                {
                    //对该值进行预处理
                    final byte[] data = (byte[])args[0];
                    // The first two bytes, little-endian, identify the notification: opcode + 1 is
                    // the reply to the pending command, e.g. 0x0011 for opcode 0x0010.
                    int respCode = u16(data, 0);
                    if(respCode==ota.opcode+1){
                        timerStop(ota.timeout);
                        ota.timeout = null;
                        // The pending command's timer is stopped first, so the reply and the
                        // timeout cannot both reach cmd_complete.
                        return otaMainLoop("cmd_complete", new Object[]{data});
                    }else if(respCode==0xD907) return otaMainLoop("report", new Object[]{data});
                    break;
                }
                default: {
                    break;
                }
            }
            return null;
        }
    }


    // 下 面 才 是 手 机 APP 能 够 直 接 使 用 的 函 数 -------------------------------------------------------------------------------------
    public static void setUUIDArray(String[][] UUIDArray){
        mUUIDArray = UUIDArray;
    }

    public static void setOtaCharacteristicAndDataCallback(OtaCharacteristicAndDataCallback otaCharacteristicAndDataCallback){
        WSOTA.otaCharacteristicAndDataCallback = otaCharacteristicAndDataCallback;
    }

    /**
     * Resets the session to state 1 and drops the link; with state 1, the disconnect event that
     * follows only logs on a clean close and reports a connect failure on an error status.
     */
    public static void GattInit(){
        ota.state=1;
        ota.countError = 0;
        if (ota.gatt != null) {ota.gatt.disconnect();}
    }


    /**
     * Called by scanOTACallback when the rebooted device is found; stops the rescan and reconnects
     * with the stored context and the device just seen, which may carry a new address.
     */
    public static void onConnectBoot(){
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanOTACallback);
        otaMainLoop("user_connect", ota.context, ota.device);
    }

    /**
     * Sleeps on the calling thread, which in otaMainLoop is the thread holding the class lock.
     */
    private static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * A named raw command from the image; name is the lookup key for ota_cmd_send and cmd is
     * written as-is.
     */
    private static class FrimCmd {
        byte[] cmd;
        String name;

        {
            cmd = null;
            name = null;
        }
    }

    //解析固件数据，取出固件信息与命令
    public static String load(byte[] data) {
        int crc;
        if (data == null) {
            System.out.println("固件长度信息错误");
            return getString(R.string.the_firmware_is_null_or_too_small);
        }
        if (data.length < 12) {
            System.out.println("固件长度信息错误");
            return getString(R.string.the_firmware_is_null_or_too_small);
        }
        int frimLen = data.length;
        int flag = 0;
        // Any of the three checks sets the same flag, so a wrong magic, either CRC, or a
        // combination all give one format error.
        if (u16(data, frimLen - 6) != 0x89DD) flag = 1; // CFG_Magic
        // The reversed CRC runs over every byte except the last two, including the forward CRC, so
        // it must be computed last when an image is built.
        crc = crc16_ccitt_inv_calc(data, 0, frimLen - 2, 0);
        if (crc != u16(data, frimLen - 2)) flag = 1;
        crc = crc16_ccitt_calc(data, 0, frimLen - 4, 0);
        if (crc != u16(data, frimLen - 4)) flag = 1;
        if (flag == 1) {
            System.out.println("固件格式信息错误");
            return getString(R.string.firmware_check_error_not_ota_firmware_format);
        }

        //固件长度和格式基本没问题，取出固件信息与升级命令
        FrimCmd personFirmCmd, encFirmCmd = null, beaconCmd = null;
        FrimInfo personFrimInfo = new FrimInfo();
        FrimCmd[] personFirmCmds;

        //取出设备版本信息
        int frimVer = u16(data, frimLen - 10);
        int productId = u16(data, frimLen - 14);
        int vendorId = u16(data, frimLen - 16);
        int frimType = u16(data, frimLen - 12);

        //取出整个命令块的长度信息
        int totalCmdsLen = u16(data, frimLen - 8);
        // E.g. 4160 bytes with a 140-byte block give 4020 code bytes; 140 - 12 = 128 bytes hold
        // four 32-byte command entries.
        int codeSize = frimLen - totalCmdsLen; //要升级的代码数据
        int allCmdslen = totalCmdsLen - 12; //减去自身的12字节
        // Rounds down to whole 32-byte entries, so leftover bytes at the end of the block are not
        // parsed.
        allCmdslen -= (allCmdslen % 32);

        //记录下固件信息
        personFrimInfo.frimVer = frimVer;
        personFrimInfo.frimType = frimType;
        personFrimInfo.frimProductId = productId;
        personFrimInfo.frimVendorId = vendorId;
        personFrimInfo.frimSize = codeSize;

        // Rejects a block longer than the image, code not a multiple of 4 bytes, or a block with
        // no full command entry.
        if (totalCmdsLen > frimLen || codeSize % 4 != 0 || allCmdslen == 0) {
            System.out.println("固件块信息错误");
            return getString(R.string.ota_firmware_information_block_error);
        }

        //每条命令32字节：11字节名称，1字节长度，其后为命令数据
        int count = 0;
        // One slot more than the entries, for the "custom" placeholder at index 0 that reg_op
        // fills.
        personFirmCmds = new FrimCmd[allCmdslen / 32 + 1];
        personFirmCmd = new FrimCmd();
        personFirmCmd.name = "custom"; // 第一条命令,放置密码命令信息
        personFirmCmd.cmd = new byte[0];
        personFirmCmds[count++] = personFirmCmd;
        for (flag = 0; flag < allCmdslen; flag += 32) {
            personFirmCmds[count] = new FrimCmd();
            personFirmCmds[count].name = cstr2str(data, flag + codeSize, 11);
            // The length byte is read signed and must be 4 to 20; bytes of 0x80 and up are
            // negative and fail, as does a name that did not decode.
            if ((int) (data[flag + codeSize + 11]) > 20 || (int) (data[flag + codeSize + 11]) < 4 || personFirmCmds[count].name == null) {
                System.out.println("固件信息错误");
                return getString(R.string.ota_firmware_information_block_error);
            }
            // Data starts right after the 12-byte header of the entry, e.g. a length of 6 takes
            // entry bytes 12 to 17.
            personFirmCmds[count].cmd = Arrays.copyOfRange(data, codeSize + flag + 12, codeSize + flag + 12 + (int) (data[codeSize + flag + 11]));
            // Only the first frimEncSet and frimOtaBcn entries are kept; later duplicates stay in
            // the list but are ignored here.
            if (encFirmCmd == null) if (personFirmCmds[count].name.equals("frimEncSet")) encFirmCmd = personFirmCmds[count];
            if (beaconCmd == null) if (personFirmCmds[count].name.equals("frimOtaBcn")) beaconCmd = personFirmCmds[count];
            count++;
        }

        personFrimInfo.frimEncrypt = !(encFirmCmd == null); //当有加密命令，则认为该固件需要加密


        System.out.println("固件校验通过");
        // Passes a copy of only the code bytes; the result is null on success or the refusal
        // message once the session has passed state 6.
        return otaMainLoop("load_frimware", personFrimInfo, Arrays.copyOfRange(data, 0, codeSize), personFirmCmds, beaconCmd);
    }

    /**
     * Returns null until a firmware has been loaded.
     */
    public static FrimInfo getFrimwareInfo() {
        if (ota.frimInfo != null) {
            System.out.println("获取固件信息成功");
            return ota.frimInfo.clone();
        } else {
            System.out.println("获取固件信息失败");
            return null;
        }
    }


    /**
     * Firmware must be loaded first, because the connect sequence sends the image's query
     * commands.
     */
    public static String deviceConnect(Context context, BluetoothDevice device) {
        if (ota.cmds == null) {
            System.out.println("未加载固件，退出连接");
            return getString(R.string.please_load_the_firmware_first);
        } else {

            System.out.println("信息获取成功，关闭连接，等待ota模式连接");
            // Forces state 1 and clears old flags, so the argument form of user_connect accepts
            // the request.
            deviceDisconnect();
            return otaMainLoop("user_connect", context, device);
        }
    }

    //关闭设备连接
    public static void deviceDisconnect() {

        if(bluetoothAdapter!=null) bluetoothAdapter.getBluetoothLeScanner().stopScan(scanOTACallback);
        if (ota.gatt != null) {
            ota.gatt.close();
            ota.gatt.close();
            ota.gatt.close();
        }
        ota.state = 1;
        ota.countError = 0;
        ota.connectTime = 0; //用于记录连接时开始的时间
        ota.updating = false;
        ota.abortUpdate = false;
        ota.connectHookCallback = null;
        ota.modeSetHookCallback = null;

        timerStop(ota.timeout);
        ota.timeout = null;
        System.out.println("断开连接");
    }

    /**
     * Advertises the firmware's beacon bytes as connectable, high-power, low-latency manufacturer
     * data under ID 0xC0FA, the ID parseScanRecord looks for. Results come through the beacon
     * callbacks; error codes -3 and -4 mark missing firmware and a missing beacon command.
     */
    public static void otaBeaconStart() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (ota.cmds == null) {
            eventCallback.otaBeaconFailCallback(getString(R.string.please_load_the_firmware_first), -3);
            return;
        }
        if (ota.otaBeaconCmd == null) {
            eventCallback.otaBeaconFailCallback(getString(R.string.the_firmware_does_not_support_this_feature), -4);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            eventCallback.otaBeaconFailCallback(getString(R.string.please_turn_on_bluetooth), -1);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The advertiser is looked up once and cached; a null result means the adapter cannot
            // advertise.
            if (leAdvertiser == null)
                if ((leAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser()) == null) {
                    eventCallback.otaBeaconFailCallback(getString(R.string.bluetooth_does_not_support_le_broadcasting), -1);
                    return;
                }
            BluetoothLeAdvertiser advertiser = leAdvertiser;
            AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
            builder.setConnectable(true);
            builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH); //设置广播发射功率
            builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            AdvertiseSettings cfg = builder.build();
            AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
            AdvertiseData data = dataBuilder.addManufacturerData(0xC0FA, ota.otaBeaconCmd.cmd).build();


            final AdvertiseCallback temp = leAdvertiserCallback;
            // Any earlier advertisement started by this class is stopped before the new one
            // begins.
            if (temp != null) advertiser.stopAdvertising(temp);

            leAdvertiserCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(final AdvertiseSettings settingsInEffect) {
                    eventCallback.otaBeaconSuccessCallback();
                }

                @Override
                public void onStartFailure(final int errorCode) {
                    // 3 is AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED; the advertisement
                    // is stopped and started again.
                    if (errorCode == 3) {
                        otaBeaconStop();
                        otaBeaconStart();
                    } else {
                        eventCallback.otaBeaconFailCallback(getString(R.string.failed_to_turn_on_wake_up_broadcast_error_code)+"："+errorCode, errorCode);
                    }
                }
            };
            advertiser.startAdvertising(cfg, data, leAdvertiserCallback);
        } else {
            eventCallback.otaBeaconFailCallback(getString(R.string.android_5_0_is_required_to_use_this_feature), -1);
            return;
        }
    }

    /**
     * leAdvertiserCallback doubles as the "beacon running" flag that load_frimware checks before
     * restarting the beacon.
     */
    public static void otaBeaconStop() {
        if (leAdvertiserCallback == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leAdvertiser.stopAdvertising(leAdvertiserCallback);
            leAdvertiserCallback = null;
        }
    }

    /**
     * Values match deviceInfo.workMode and the mode argument of rebootToMode.
     */
    public static final int WORK_MODE_FISSION = 2;
    public static final int WORK_MODE_FORCE_FISSION = 3;
    public static final int WORK_MODE_NORMAL = 0;
    public static final int WORK_MODE_UPDATE = 1;

    /**
     * Sends the mode command with no hook; the user's mode-set success arrives only after the
     * device drops the link in state 14, either at once or after the rescan when modeSetReconnect
     * is true.
     */
    public static String rebootToMode(int mode, boolean modeSetReconnect) {
        if (ota.cmds == null) {
            return getString(R.string.please_load_the_firmware_first);
        } else {
            return otaMainLoop("reboot_mode", mode, modeSetReconnect);
        }
    }

    /**
     * rbMode is the mode the device reboots into after a verified update; from normal mode the
     * update begins only after the switch to update mode and the reconnect.
     */
    public static String startUpdate(int rbMode) {

        if (ota.cmds == null) {
            return getString(R.string.please_load_the_firmware_first);
        } else {
            return otaMainLoop("start_update", rbMode);
        }
    }

    /**
     * Clears the update in progress; before the transfer starts it only marks the abort for the
     * mode-switch hook.
     */
    public static void abortUpdate(){
        otaMainLoop("abort_update");
    }

    public static void setEventCallback(EventCallback eventCallback) {
        userEventCallback = eventCallback;
    }



    //寄存器读写

    public static String writeReg(byte[] password, int address, int low, int high, int value){
        return otaMainLoop("reg_op",password, address, low, high, value);
    }

    public static String readReg(byte[] password, int address, int low, int high){
        return otaMainLoop("reg_op",password, address, low, high);
    }


    // ------------------------------------------------------------ 扫 描 相 关 部 分 -------------------------------------------------------------------------
    public static DeviceInfo parseScanRecord(BluetoothDevice device, byte[] bytes){
        DeviceInfo deviceInfo = new DeviceInfo();
        if(device!=null) {
            deviceInfo.addr = device.getAddress();
            deviceInfo.name = device.getName();
        }

        //查找厂商数据(0xC0FA)或类型0xEF的广播段
        int pos = 0;
        int length, type;
        do {
            length = u8(bytes, pos++);
            // An entry longer than the remaining bytes, or a zero length as in trailing padding,
            // ends the walk with the versions left at -1.
            if(length>bytes.length-pos)return deviceInfo;
            if(length==0)return deviceInfo;
            type = u8(bytes, pos++);
            // The length byte counts the type byte too, so one is subtracted to get the data
            // length.
            length = length-1;
            if(type==0xff){
                if((length>=10)&&(u8(bytes, pos)==0xFA)&&(u8(bytes, pos+1)==0xC0)){
                    // Skips the two ID bytes, e.g. an entry 0B FF FA C0 ... starts the app version
                    // at offset 4.
                    pos=pos+2;
                    break;
                }
            }else if(type==0xef) {
                if(length>=8)break;
            }
            pos = pos + length; // 下一个
        } while (true);

        deviceInfo.appVer = u16(bytes, pos);
        deviceInfo.stackVer = u16(bytes, pos+2);
        deviceInfo.workMode = u16(bytes, pos+4);
        System.out.println("deviceInfo.appVer="+ deviceInfo.appVer +",deviceInfo.stackVer="+ deviceInfo.stackVer+",deviceInfo.workMode="+ deviceInfo.workMode);
        System.out.println("包大小="+bytes.length+"   ");
        for(byte b: bytes){
            System.out.print((int)b+"  ");
        }
        System.out.println();

        return deviceInfo;
    }

    // -------------------------------------------------------------------- 标 准 广 播 部 分 ------------------------------------------------
    public static void scanStart(){
        scanStop();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter==null) return;
        if(bluetoothAdapter.isEnabled()&&(leScanCallback==null)){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                //申请LEScanner
                if(leScanner==null){if (bluetoothAdapter != null) leScanner = bluetoothAdapter.getBluetoothLeScanner(); if(leScanner==null)return;}
                leScanCallback = new ScanCallback(){
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        final BluetoothDevice device = result.getDevice();
                        final int rssi = result.getRssi();
                        final byte[] data = result.getScanRecord().getBytes();
                        if(device.getName()!= null)
                        {
                            if(data!=null&&data.length>0){
                                DeviceInfo deviceInfo = parseScanRecord(device, data);
                                eventCallback.otaDeviceScanCallback(deviceInfo, device, rssi);
                            }
                        }
                    }

                    @Override
                    public void onBatchScanResults(final List<ScanResult> results) {for(int i=0;i<results.size();i++)onScanResult(0, results.get(i));}
                    @Override
                    public void onScanFailed(int errorCode) {
                        // Clearing the callback lets the next scanStart try again instead of
                        // treating the failed scan as running.
                        leScanCallback=null;
                        System.out.println("onScanFailed : 0x"+Integer.toHexString(errorCode));
                    }
                };

                //指定LESCAN的扫描设置
                ScanSettings settings;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    settings=new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
                }else{
                    settings=new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                }

                //开启扫描
                leScanner.startScan(null, settings, (ScanCallback)leScanCallback);
            }else {
                leScanCallback = new BluetoothAdapter.LeScanCallback(){
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        if(device.getName()!= null)
                        {
                            DeviceInfo deviceInfo = parseScanRecord(device, scanRecord);
                            eventCallback.otaDeviceScanCallback(deviceInfo, device, rssi);
                        }
                    }
                };
                if (bluetoothAdapter != null) bluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) leScanCallback);
            }
        }

    }
    /**
     * Stops only the user scan; the rescan after a mode switch uses scanOTACallback and is stopped
     * elsewhere.
     */
    public static void scanStop(){//仅停止扫描
        if(leScanCallback !=null){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan((ScanCallback) leScanCallback);
            }
            else {
                BluetoothAdapter.getDefaultAdapter().stopLeScan((BluetoothAdapter.LeScanCallback) leScanCallback);
            }
            leScanCallback=null;
        }
    }
    // ------------------------------------------------------------- 内 部 Beacon 广 播 部 分 ===============================================================
    private static BluetoothLeScanner leScanner=null;
    private static BluetoothLeAdvertiser leAdvertiser=null;
    private static AdvertiseCallback leAdvertiserCallback=null;

    /**
     * Public so the app can supply a Context for localized messages; separate from ota.context,
     * which connectGatt and the rescan use.
     */
    public static Context mContext = null;

    /**
     * One-shot listener for the reply to a mode command; the implementations in this file clear
     * ota.modeSetHookCallback themselves when called.
     */
    private interface ModeSetHookCallback {
        void otaModeSetFailCallback(String errMsg);

        void otaModeSetSuccessCallback();
    }

    /**
     * Listener for a reconnect's outcome; device_disconnect installs one before the rescan that
     * follows a mode switch.
     */
    private interface ConnectHookCallback {
        void otaConnectFailCallback(String errMsg, int errCode);

        void otaConnectSuccessCallback(DeviceInfo deviceInfo);

        void otaDisconnect(String errMsg);
    }
}
