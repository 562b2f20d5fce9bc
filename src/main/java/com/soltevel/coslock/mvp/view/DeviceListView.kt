/*
 * Declares the device-list contract. The Presenter loads user info, pages devices with search,
 * filter or sort options, pages access-control entries and deletes a device. The View shows
 * devices, groups and refreshed user info, and is told of deletion with a data string.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.UserInfo

interface DeviceListView {

    interface View : IBaseView {
        fun showDeviceList(deviceList: BaseList<Device>)
        fun showGroupList(groupList: List<Category>)
        fun deleteSuccess(data: String)
        fun refreshUserInfo(info: UserInfo)
    }

    interface Presenter : IPresenter<View> {

        fun userInfo(uid: Int)

        fun getDeviceList2(uid: Int, page: Int, pageSize: Int, searchData: String)

        fun getAccessControlList(uid: Int, page: Int, pageSize: Int)

        /**
         * room_category_id is a String here, unlike the Int used in CategoryView. sort_field and
         * sort_type are free Strings.
         */
        fun getDeviceList(
            uid: Int, page: Int, pageSize: Int,
            room_category_id: String, factorySn: Int,
            sort_field: String, sort_type: String,
            big_lock_type: Int
        )

        /**
         * Takes the same uid and paging arguments as getAccessControlList.
         */
        fun getAccessControlList2(
            uid: Int, page: Int,
            pageSize: Int
        )

        /**
         * Deletion takes both lock_id and manage_id.
         */
        fun deleteDevice(uid: Int, lock_id: Int, manage_id: Int)
    }
}
