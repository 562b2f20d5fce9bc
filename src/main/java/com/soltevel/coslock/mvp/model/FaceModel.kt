/*
 * Forwards face-related calls to RetrofitManager.service. Each method passes its uid and data
 * string unchanged to the service method of the same name and composes the result with
 * SchedulerUtils.ioToMain(). The class holds no fields, so it imposes no order between calls. Any
 * pairing, such as emFaceByBle followed by emFaceByBleNotify, must be driven by the caller. The
 * data string is neither checked nor parsed here, so an empty or malformed value reaches the
 * service as given.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class FaceModel(){

    fun uploadFace(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .uploadFace(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun updateFaceNote(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .updateFaceNote(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun faceList(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .faceList(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun emFace(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .emFace(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    /**
     * syncAllFace and syncAllNotify are separate service calls; this class never issues one as a
     * result of the other.
     */
    fun syncAllFace(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .syncAllFace(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    // 同步人脸
    fun syncAllNotify(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .syncAllNotify(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    // 蓝牙网关添加人脸
    fun emFaceByBle(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .emFaceByBle(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    // 蓝牙网关同步人脸通知
    fun emFaceByBleNotify(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .emFaceByBleNotify(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    // 获取门锁的人脸列表
    fun lockFaceList(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .lockFaceList(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    // 修改门锁人脸备注
    fun updateLockFaceNote(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .updateLockFaceNote(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    // 删除门锁下的人脸数据
    fun deleteEmFace(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .deleteEmFace(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    // 通过网关删除人脸
    fun deleteEmFaceByGateway(uid: Int,data : String): Observable<String>{
        // deleteEmFaceByGateway here and deleteFaceByGateWay at the end differ only in the casing
        // of "Way" and reach two distinct service methods. The name the caller picks decides which
        // endpoint is hit.
        return RetrofitManager.service
            .deleteEmFaceByGateway(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun deleteFace(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .deleteFace(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    /**
     * addFaceByBlue and emFaceByBle are distinct service calls despite their similar purpose;
     * nothing here maps one onto the other.
     */
    fun addFaceByBlue(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .addFaceByBlue(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    /**
     * Does no local processing of the string; the result is exactly what the service's
     * decryptFaceStr emits.
     */
    fun decryptFaceStr(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .decryptFaceStr(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun deleteFaceByBlue(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .deleteFaceByBlue(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    /**
     * Issues only the notify request. The deletion itself goes through deleteFaceByBlue, and
     * nothing here checks that it was sent first.
     */
    fun deleteFaceByBlueNotify(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .deleteFaceByBlueNotify(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun addFacePwd(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .addFacePwd(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun deleteFacePwd(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .deleteFacePwd(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun deleteFaceByGateWay(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .deleteFaceByGateWay(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

}
