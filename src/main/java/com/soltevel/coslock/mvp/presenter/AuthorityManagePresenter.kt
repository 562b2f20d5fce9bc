/*
 * Holds the DES key and a lazily created model for managing a lock's managers, and each operation
 * first checks that a view is attached.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.bean.json.DeleteManagerJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.AuthorityManageModel
import com.soltevel.coslock.mvp.view.AuthorityManageView
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils

class AuthorityManagePresenter : BasePresenter<AuthorityManageView.View>(), AuthorityManageView.Presenter {

    val model: AuthorityManageModel by lazy { AuthorityManageModel() }
    /**
     * Read once when the presenter is constructed, so a key stored later is not seen by this
     * instance.
     */
    val key: String? = UserPreference.getString(UserPreference.DES_KEY, "")

    override fun updateUser(
        uid: Int,
        start_time: Int,
        end_time: Int,
        is_face: Int,
        lock_id: Int,
        card_power: Int,
        fingerprint_power: Int,
        power_password: Int,
        manage_id: Int
    ) {
        checkViewAttached()
    }

    /**
     * manage_id is a String here, while updateUser takes it as an Int.
     */
    override fun deleteManager(uid: Int, manage_id: String, lock_id: Int) {
        checkViewAttached()
        // The encrypted body is built but no request is sent.
        DesCbcUtil.encode(key!!, GsonUtils.toJson(DeleteManagerJson(uid, manage_id, lock_id)))
    }
}
