/*
 * Contract for a uid's messages: paged listing, deletion by message_id and sending content to a
 * lock_id. Only the listing has its own View callback, which receives a BaseList<MessageBean>.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.MessageBean

interface MessageView {

    interface View : IBaseView {
        fun showMessageList(list: BaseList<MessageBean>)
    }

    interface Presenter : IPresenter<View> {
        /**
         * 获取消息列表
         */
        fun getMessageList(uid: Int, page: Int, pageSize: Int)

        /**
         * 删除消息
         */
        fun deleteMessage(uid: Int, message_id: Int)

        /**
         * 发送消息
         */
        fun sendMessage(uid: Int, lock_id: Int, content: String)
    }
}
