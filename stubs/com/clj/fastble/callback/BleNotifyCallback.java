// Stand-in for FastBle's com.clj.fastble.callback.BleNotifyCallback (FastBle is not served by any
// registry): notification set-up and the characteristic's notified values, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
