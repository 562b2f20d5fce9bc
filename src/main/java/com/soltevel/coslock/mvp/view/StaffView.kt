/*
 * Contract for staff management. The presenter pages through staff, adds a staff member by mobile
 * and deletes one by staff_id. It lists the rooms a staff member may manage, filtered by category
 * and search text, and assigns or cancels managed locks.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.StaffBean

interface StaffView {
    interface View : IBaseView {
        fun showStaffList(list: BaseList<StaffBean>)
        fun showDeviceList(deviceList: BaseList<Device>)
        fun showGroupList(groupList: List<Category>)
        fun onDelete()
        /**
         * Receives the same isAll and size values that addStaffManageLock takes.
         */
        fun onRoomChange(isAll: Boolean, size: Int)
    }

    interface Presenter : IPresenter<View> {
        fun staffList(uid: Int, pageSize: Int, page: Int)
        fun addStaff(uid: Int, mobile: String)
        fun deleteStaff(uid: Int, staff_id: Int)
        /**
         * Takes both staff_id and staff_uid, and its paging order is page then pageSize, the
         * reverse of staffList.
         */
        fun staffManageRoomList1(uid: Int, staff_id: Int, staff_uid: Int, room_category_id: String, searchData: String, page: Int, pageSize: Int)
        /**
         * lock_id and cancelManage are strings rather than Int.
         */
        fun addStaffManageLock(uid: Int, staff_id: Int, staff_uid: Int, lock_id: String, cancelManage: String, isAll: Boolean, size: Int)
    }
}
