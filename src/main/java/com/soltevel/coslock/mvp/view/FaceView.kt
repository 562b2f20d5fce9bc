/*
 * Declares the face contract. The Presenter uploads, lists, renames and deletes faces, and runs
 * emFace on a lock in plain and ByBle forms. It syncs all faces to a lock and has Blue, Ble and
 * gateway variants for deletion and notification. The View shows face and Bluetooth lists,
 * LockInfo lists to apply, decrypted strings and a new face id.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.FaceBean
import com.soltevel.coslock.bean.FaceBleBean
import com.soltevel.coslock.bean.json.LockInfo

interface FaceView {

    interface View : IBaseView {

        fun showFaceList(list: BaseList<FaceBean>)

        @Throws(InterruptedException::class)
        fun addFace(list: List<LockInfo>)

        @Throws(InterruptedException::class)
        fun addOrDeletePwd(list: List<LockInfo>)

        fun showDecryptResult(result: String)

        fun showBleInfoList(list: List<FaceBleBean>)

        fun showFaceBleBean(bleStr: String)

        fun showAddFaceId(id: Int)

        fun notifySuccess()
    }

    interface Presenter : IPresenter<View> {

        fun faceList(uid: Int, page: Int, pageSize: Int)

        fun uploadFace(uid: Int, faceImg: String, note: String)

        fun deleteFace(uid: Int, id: Int)

        /**
         * Takes id, while deleteEmFaceByGateway names the same argument face_id.
         */
        fun deleteEmFace(uid: Int, id: Int)

        fun updateFaceNote(uid: Int, face_id: Int, note: String)

        /**
         * start_time and end_time are Strings here, while addFaceByBlue takes them as Ints.
         * isLocal, is_lora_send and isGateWay are Int flags.
         */
        fun emFace(
            uid: Int, lock_id: Int, isLocal: Int,
            face_id: Int, note: String,
            start_time: String, end_time: String,
            is_lora_send: Int, isGateWay: Int
        )

        /**
         * Pages faces by manage_id, whereas faceList pages by uid only.
         */
        fun lockFaceList(uid: Int, manage_id: Int, page: Int, pageSize: Int)

        fun deleteFaceByBlue(uid: Int, mac_id: String, face_id: Int)

        fun decryptFaceStr(uid: Int, mac_id: String, str: String)

        fun deleteFaceByBlueNotify(
            uid: Int, face_id: Int,
            action: String
        )

        /**
         * Same arguments as emFace without the is_lora_send and isGateWay flags.
         */
        fun emFaceByBle(
            uid: Int, lock_id: Int,
            isLocal: Int, face_id: Int, note: String,
            start_time: String, end_time: String
        )

        fun addFacePwd(uid: Int, id: Int)

        fun deleteFacePwd(uid: Int, id: Int)

        fun emFaceByBleNotify(uid: Int, lock_id: Int)

        /**
         * isFirst is an Int flag passed alongside the lock_id.
         */
        fun syncAllFace(uid: Int, lock_id: Int, isFirst: Int)

        fun syncAllNotify(uid: Int, lock_id: Int)

        fun updateLockFaceNote(uid: Int, face_id: Int, note: String)

        /**
         * Unlike emFace, it addresses the lock by mac_id and manage_id and takes Int times.
         */
        fun addFaceByBlue(
            uid: Int, mac_id: String,
            manage_id: Int,
            start_time: Int, end_time: Int,
            note: String
        )

        fun deleteFaceByGateWay(uid: Int, id: Int)

        fun deleteEmFaceByGateway(uid: Int, face_id: Int)

    }
}
