/*
 * Subclasses the ad SDK's TTCustomController without overrides, keeping every inherited default.
 */
package com.soltevel.coslock

import com.bytedance.sdk.openadsdk.TTCustomController

class Init2Controller : TTCustomController()
