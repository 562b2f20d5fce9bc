/*
 * Contract for renaming passwords, fingerprints and cards by their ids and for updating a
 * manager's credentials, and the View adds no callbacks.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface UpdatePasswordNoteView {

    interface View : IBaseView

    interface Presenter : IPresenter<View> {
        fun updatePasswordNote(uid: Int, password_id: Int, note: String)
        fun updateFingerprintNote(uid: Int, fingerprint_id: Int, note: String)
        fun updateCardNote(uid: Int, card_id: Int, note: String)
        /**
         * card_num and fingerprint_num are strings, and manager_id comes last.
         */
        fun managerUpdate(uid: Int, password: String, card_num: String, fingerprint_num: String, manager_id: Int)
    }
}
