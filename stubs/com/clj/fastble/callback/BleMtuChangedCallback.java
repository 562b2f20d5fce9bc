// Stand-in for FastBle's com.clj.fastble.callback.BleMtuChangedCallback (FastBle is not served by
// any registry): the result of BleManager.setMtu, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {

    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
