/*
 * Both requests carry an Int position, which their View callbacks take back. deleteHistory takes a
 * history_id String. setCoercionStatus sends fingerprint, password, palm and card ids together
 * with an is_coercion flag.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface RecordView {

    interface View : IBaseView {
        fun deleteSuccess(position: Int)
        fun setCoercionStatusSuccess(position: Int)
    }

    interface Presenter : IPresenter<View> {
        fun deleteHistory(uid: Int, history_id: String, position: Int)
        fun setCoercionStatus(
            uid: Int,
            fingerprint_id: Int,
            password_id: Int,
            palm_id: Int,
            card_id: Int,
            is_coercion: Int,
            position: Int
        )
    }
}
