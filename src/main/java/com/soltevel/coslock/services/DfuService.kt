/*
 * Runs Nordic's DfuBaseService unchanged except for getNotificationTarget, which points its
 * notification at UpdateLockVersionActivity.
 */
package com.soltevel.coslock.services

import android.app.Activity

import com.soltevel.coslock.activity.UpdateLockVersionActivity

import no.nordicsemi.android.dfu.DfuBaseService

/**
 * 固件升级服务，由 UpdateLockVersionActivity 通过 DfuServiceInitiator 启动。
 * 点击升级通知时回到发起升级的界面。
 */
class DfuService : DfuBaseService() {

    override fun getNotificationTarget(): Class<out Activity> {
        return UpdateLockVersionActivity::class.java
    }
}
