/*
 * Contract for managed rooms and their cards. The Presenter pages locks by room group, pages
 * cards, adds one card with an end time to lock_ids given as one String, and fetches encrypt and
 * decode info by uid alone. The View receives Device pages, a Category list, ManageCardBean pages,
 * an EncryptBean and an NfcBean list.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.EncryptBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.json.ManageCardBean
import java.io.IOException

interface MvView {

    /**
     * showCardList gets the page list of the reply, which may be empty.
     */
    interface View : IBaseView {
        /**
         * 展示门锁列表
         */
        fun showDeviceList(deviceList: BaseList<Device>)

        /**
         * 展示分组列表
         */
        fun showGroupList(groupList: List<Category>)

        /**
         * 展示门卡列表
         */
        fun showCardList(list: BaseList<ManageCardBean>)

        /**
         * 展示密钥
         */
        @Throws(IOException::class)
        fun encrypt(bean: EncryptBean)

        /**
         * Takes a whole NfcBean list at once and, like encrypt, declares IOException for Java
         * callers.
         */
        @Throws(IOException::class)
        fun showNfcDatas(list: List<NfcBean>)
    }

    interface Presenter : IPresenter<View> {
        /**
         * 根据房间分组获取门锁列表
         */
        fun getManageRoom(uid: Int, page: Int, pageSize: Int, room_category_id: String?)

        /**
         * 获取门卡列表
         */
        fun getCardList(uid: Int, page: Int, pageSize: Int)

        /**
         * 添加门卡
         */
        fun addManageRoomCard(uid: Int, end_time: String, card_num: String, lock_ids: String)

        /**
         * 获取秘钥
         */
        fun getEncryptInfo(uid: Int)

        /**
         * 解码
         */
        fun getDecodeInfo(uid: Int)
    }
}
