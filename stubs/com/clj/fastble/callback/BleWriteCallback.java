// Stand-in for FastBle's com.clj.fastble.callback.BleWriteCallback (FastBle is not served by any
// registry): one onWriteSuccess per packet written (current of total), on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
