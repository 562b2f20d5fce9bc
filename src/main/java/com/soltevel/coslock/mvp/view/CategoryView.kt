/*
 * Declares the contract for managing categories and rooms. The Presenter pages through categories,
 * parent categories and rooms, and adds or deletes them. It also looks a room up by mac_id and
 * binds a room to a lock or a category. The View shows category and room lists or a single room,
 * and is told of add or delete success.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.RoomBean

interface CategoryView {

    interface View : IBaseView {

        fun showCategoryList(list: List<Category>)

        fun showRoomList(list: BaseList<RoomBean>)

        fun deleteSuccess()

        fun addSuccess()

        fun showRoom(room: RoomBean)

    }

    interface Presenter : IPresenter<View> {

        /**
         * categoryList and parentCategoryList take the same paging arguments, so only the method
         * chosen tells the two requests apart.
         */
        fun categoryList(uid: Int, page: Int, pageSize: Int)

        fun parentCategoryList(uid: Int, page: Int, pageSize: Int)

        fun addRoomCategory(uid: Int, room_category_id: Int,
                            name: String, parent_id: Int)

        fun delCategory(uid: Int, room_category_id: Int)

        fun roomList(uid: Int, page: Int, pageSize: Int)

        fun deleteRoom(uid: Int, room_id: Int)

        /**
         * Takes both room_id and room_name, along with room_category_id, Int start and end times,
         * and the lock_id.
         */
        fun addRoom(uid: Int, room_name: String, room_id: Int,
                    room_category_id: Int,
                    start_time: Int, end_time: Int, lock_id: Int)

        fun getRoomByMac(uid: Int, mac_id: String)

        /**
         * Identifies the lock by both lock_id and mac_id.
         */
        fun roomBindLock(uid: Int, room_id: Int, lock_id: Int, mac_id: String)

        fun bindCategory(uid: Int, room_category_id: Int, room_id: Int)
    }
}
