/*
 * Runs face liveness detection through FaceDetectActivity and uploads the best captured frame to
 * record whether the user is authenticated. onCreate styles the status bar, reads the stored user
 * id and attaches the presenter before any upload can happen. onResume starts detection again each
 * time the screen comes back. onDetectCompletion uploads on success, and on any of three timeout
 * statuses it shows a toast and closes. The presenter's result then stores ISAUTH and finishes the
 * activity.
 */
package com.soltevel.coslock.activity

import android.os.Bundle
import android.widget.Toast
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.UploadUserImgPresenter
import com.soltevel.coslock.mvp.view.UploadFaceImgView
import com.baidu.idl.face.platform.FaceStatusEnum
import com.baidu.idl.face.platform.ui.FaceDetectActivity
import com.gyf.barlibrary.ImmersionBar

class UserFaceLiveActivty : FaceDetectActivity(),UploadFaceImgView.View {


    /**
     * Created on first use; onCreate attaches this view to it before detection can finish.
     */
    private val presenter:UploadUserImgPresenter by lazy {
        UploadUserImgPresenter()
    }
    private var uid:Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initState()
        uid = UserPreference.getInt(UserPreference.USERID,0)
        presenter.attachView(this)
        tv_tittle.text = "认证校验"
    }

    /**
     * Statuses other than OK and the three timeouts are left to the base class, and the screen
     * stays open.
     */
    override fun onDetectCompletion(status: FaceStatusEnum?, message: String?, base64ImageMap: HashMap<String, String>?) {
        super.onDetectCompletion(status, message, base64ImageMap)
        if (status == FaceStatusEnum.OK ){
            tv_fail_reasion!!.text = "上传比对中"
            // The image map is dereferenced with !!, so a null map on success throws.
            uploadImage(base64ImageMap!!)
        }else if (status == FaceStatusEnum.Error_DetectTimeout ||
            status == FaceStatusEnum.Error_LivenessTimeout ||
            status == FaceStatusEnum.Error_Timeout){
            var toast = Toast.makeText(this,"采集超时",Toast.LENGTH_SHORT)
            toast.show()
            finish()
        }
    }

    /**
     * Configures a non-fullscreen status bar with light font before the base class's extendView
     * runs.
     */
    private fun initState() {
        //状态栏
        ImmersionBar.with(this)
            .statusBarDarkFont(false,0f)
            .fitsSystemWindows(false)
            .keyboardEnable(false)
            .fullScreen(false)
            .init()
        extendView()
    }

    override fun lastLogin() {

    }

    /**
     * Detection restarts on every resume, including after returning from another screen.
     */
    override fun onResume() {
        super.onResume()
        startFace()
    }

    /**
     * Sends the base64 string stored under the bestImage0 key, together with the stored uid, to
     * the presenter.
     */
    fun uploadImage(imageMap:HashMap<String,String>){
        var imgurl:String = imageMap!!["bestImage0"].toString()
        presenter.uploadUserImg(uid,imgurl)
    }

    /**
     * Failure stores ISAUTH as 0 before closing.
     */
    override fun showError(msg: String) {
        UserPreference.putInt(UserPreference.ISAUTH,0)
        var toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT)
        toast.show()
        finish()
    }

    /**
     * Success stores ISAUTH as 1 and then closes.
     */
    override fun showSuccess(msg: String) {
        UserPreference.putInt(UserPreference.ISAUTH,1)
        var toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT)
        toast.show()
        finish()
    }
}
