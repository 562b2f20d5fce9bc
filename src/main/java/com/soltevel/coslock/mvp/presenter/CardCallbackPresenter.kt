/*
 * Prepares an encoded card notification for a user. cardNotify checks that the view is attached,
 * puts uid, card_id and action into a CardCallbackJson, and encodes the JSON with DesCbcUtil using
 * the key stored under UserPreference.DES_KEY. The CardCallbackModel is created on first access to
 * model.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.bean.json.CardCallbackJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.CardCallbackModel
import com.soltevel.coslock.mvp.view.CardCallbackView
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils

class CardCallbackPresenter : BasePresenter<CardCallbackView.View>(), CardCallbackView.Presenter {

    val model: CardCallbackModel by lazy {
        CardCallbackModel()
    }

    override fun cardNotify(uid: Int, card_id: Int, action: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = CardCallbackJson(uid, card_id, action)
        val js = GsonUtils.toJson(json)
        val desData = DesCbcUtil.encode(key!!, js)
    }
}
