/*
 * Contract for fingerprints under a manage_id: a paged BaseList<FingerPrintInfo>, deletion by an
 * Int fingerprint_id, and removeFingerCallBack, which takes the id as a String with an action and
 * a step. The View's deleteFingerprint receives a LockInfo list and an id and declares
 * InterruptedException.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.FingerPrintInfo
import com.soltevel.coslock.bean.json.LockInfo

interface ManagerFingerprintView {

    interface View : IBaseView {
        fun showFingerprintList(list: BaseList<FingerPrintInfo>)
        @Throws(InterruptedException::class)
        fun deleteFingerprint(list: List<LockInfo>, id: Int)
        fun deleteSuccess()
    }

    interface Presenter : IPresenter<View> {
        fun getFingerprintList(uid: Int, manage_id: Int, page: Int, pageSize: Int)
        fun deleteFingerprint(uid: Int, fingerprint_id: Int)
        fun removeFingerCallBack(uid: Int, fingerprint_id: String, action: String, step: Int)
    }
}
