// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTCustomController (the Pangle ad SDK is not
// served by any registry): the app's say over what the SDK may collect; the app keeps every
// default.
package com.bytedance.sdk.openadsdk;

public abstract class TTCustomController {
}
