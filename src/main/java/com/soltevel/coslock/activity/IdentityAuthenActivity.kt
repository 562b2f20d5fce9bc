/*
 * Runs the identity check screen: the user picks an ID card image, takes a face photo, pays, and
 * then asks the server to run the face check. Three presenters do the network work, and their
 * callbacks land in the View methods here. initView starts with getMyInfo; showMyInfo then loads
 * the card data into showIdCardInfo. The face photo then moves through onActivityResult,
 * showPhotoPath, upSuccess and showStatic, and payment through showPay, onEvent, auth and
 * authSuccess. The name, ID, photo and uid fields carry state between these steps, and authSuccess
 * reloads the user info to restart the cycle.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.IdCardInfo
import com.soltevel.coslock.bean.PayEvent
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.UserInfo1
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.PayPresenter
import com.soltevel.coslock.mvp.presenter.UploadIdCardPresnter
import com.soltevel.coslock.mvp.presenter.UploadPhotoPresenter
import com.soltevel.coslock.mvp.view.PayView
import com.soltevel.coslock.mvp.view.UploadIdCardView
import com.soltevel.coslock.mvp.view.UploadPhotoView
import com.soltevel.coslock.utils.FileUtil
import com.soltevel.coslock.utils.GlideEngine
import com.soltevel.coslock.utils.ImageLoaderUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.NfcUtil
import com.soltevel.coslock.utils.Util
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import java.io.ByteArrayOutputStream

import android.net.Uri

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IdentityAuthenActivity : BaseActivity(), UploadIdCardView.View, UploadPhotoView.View, PayView.View {
    /**
     * URL of the stored face photo; set by showIdCardInfo or upSuccess and later sent by auth,
     * which asserts it is non-null.
     */
    var face_img_url: String? = ""
    /**
     * Current user id, read from preferences in initView; every presenter call passes it, and 0
     * means no id was stored.
     */
    var uid = 0

    /*
    身份证图片
     */
    private var IDCardPath: String? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_identity_authentication
    }

    /**
     * These card fields are filled either from the server (showIdCardInfo) or from an ID card
     * upload (uploadSuccess), and btn_finish sends them back.
     */
    private var name: String? = null
    private var sex = ""
    private var birthday: String? = null
    private var cardid: String? = null
    private var address: String? = null
    private var nation: String? = null
    val presenter by lazy {
        UploadIdCardPresnter()
    }
    /**
     * Server path returned for the uploaded face photo; upSuccess copies it into face_img_url.
     */
    var photo = ""
    val presenter2 by lazy {
        UploadPhotoPresenter()
    }

    val presenter3 by lazy {
        PayPresenter()
    }

    /**
     * All three presenters must be attached before any of their requests run, because their
     * replies call back into this activity.
     */
    override fun initView() {
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)

        val viewsta = findViewById<View>(R.id.naviView)
        extendView(viewsta)
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.id_sure)

        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { finish() }
        // Read before any request so the listeners below and getMyInfo use the stored id.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        /*
        识别身份证
         */
        findViewById<ImageView>(R.id.iv_checkIDCard).setOnClickListener {
            PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)

                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: ArrayList<LocalMedia>?) {
                        // With a max of one, a successful pick yields a single item; the !! and
                        // index 0 assume the list is non-null and non-empty.
                        LogUtil.i("api", "payhje ==== " + result!!.size + " --- " + result[0].path);
                        val path =result[0].path;
                        // The picked path is turned into an absolute file path before upload; the
                        // server reply arrives in uploadSuccess.
                        presenter.uploadAvatar(uid, ImageLoaderUtils.getImageAbsolutePath(this@IdentityAuthenActivity, Uri.parse(path)))
                    }

                    override fun onCancel() {

                    }
                })
        }

        findViewById<Button>(R.id.btn_finish).setOnClickListener {
            // Blocks submission until an ID number is known; the later non-null assertions rely on
            // uploadSuccess having filled every field, including IDCardPath.
            if (Util.isEmpty(cardid)) {
                val toast = Toast.makeText(this, getString(R.string.provide_id_card), Toast.LENGTH_LONG)
                toast.show()
                return@setOnClickListener
            }
            presenter.addUserIdInfo(uid, name!!, sex, nation!!, birthday!!, address!!, cardid!!, IDCardPath!!)
        }
        // Starts the load chain: showMyInfo answers and then asks for the card info.
        presenter.getMyInfo(uid)
        // Registration is checked first so a second initView does not register twice; onDestroy
        // undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            return
        }
        // 222 is also the permission request code in showSuccess; only a successful camera result
        // reaches the upload.
        if (requestCode === 222 && resultCode == RESULT_OK) {
            val bundle = data.extras
            // A capture intent with no output file returns only a small bitmap under the "data"
            // extra, which is what is read here.
            val bitmap = bundle!!["data"] as Bitmap?
            if (bitmap != null) {
                val path = applicationContext.externalCacheDir!!.absolutePath + "/images/";
                //本地绝对路径
                FileUtil.saveBitmap("face.png", bitmap, this)
                showProgressDialog("")
                // The photo is sent as base64 with a data-URI prefix.
                // The server reply comes back through showPhotoPath(), then upSuccess().
                presenter2.uploadBase64(uid, "data:image/bmp;base64," +getImgBase64(bitmap))
            } else {
                // Reached when the camera returned no bitmap; the upload is skipped.
                val toast = Toast.makeText(this, "请先完成人脸的拍摄", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    override fun showIdCardInfo(userInfo: UserInfo1) {
        // A blank name means the server has no card on file, so the screen keeps its pick-an-image
        // state.
        if (Util.isEmpty(userInfo.user_name)) {
            return
        }

        // The face photo row is handled only on devices without NFC.
        if (!NfcUtil.hasNfc(this)) {
            // The local copy shadows the field only for the empty check below; the field itself is
            // also updated.
            val face_img_url = userInfo.face_img_url
            this.face_img_url = userInfo.face_img_url
            if (Util.isEmpty(face_img_url)) {
                findViewById<TextView>(R.id.tv_take_photo).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_take_photo).setOnClickListener { takePhoto() }
            } else {
                showStatic(face_img_url)
            }
        }
        findViewById<TextView>(R.id.tv_hint).visibility = View.GONE
        findViewById<TextView>(R.id.tv_hint2).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_checkIDCard).visibility = View.GONE
        name = userInfo.user_name
        if (!Util.isEmpty(name)) {
            findViewById<TextView>(R.id.tv_name).text = getString(R.string.name_id) + name
        }
        cardid = userInfo.id_card_no
        if (!Util.isEmpty(cardid)) {
            findViewById<TextView>(R.id.tv_cardId).text = getString(R.string.id_num) + cardid
        }
        sex = userInfo.sex
        findViewById<TextView>(R.id.tv_sex).text = getString(R.string.gender) + sex
        birthday = userInfo.birthday
        if (!Util.isEmpty(birthday)) findViewById<TextView>(R.id.tv_birthday).text = getString(R.string.birth) + birthday
        address = userInfo.address
        if (!Util.isEmpty(address)) findViewById<TextView>(R.id.tv_address).text = getString(R.string.address_id) + address
        nation = userInfo.nation
        findViewById<ImageView>(R.id.iv_checkIDCard).isFocusableInTouchMode = false
    }

    private fun takePhoto() {
        // Launches the system camera and asks for the front-facing camera through an extra that
        // some camera apps read; the result returns to onActivityResult with code 222.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
        startActivityForResult(intent, 222)
    }

    override fun deleteSuccess() {
        // Clears the stored auth flag before closing, so other screens see the user as not
        // verified.
        UserPreference.putInt(UserPreference.ISAUTH, 0)
        finish()
    }

    override fun showMyInfo(myInfo: UserInfo) {
        var auth = myInfo.is_auth;
        // The server's auth flag is cached in preferences before the UI branches on it.
        UserPreference.putInt(UserPreference.ISAUTH, auth)
        // When verified, the finish button is repurposed: its submit listener is replaced by the
        // delete dialog. In both branches the card info is reloaded.
        if (auth ==1) {
            presenter.getIdCardInfo(uid)
            findViewById<Button>(R.id.btn_finish).text = "删除认证"
            findViewById<Button>(R.id.btn_finish).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_finish).setBackgroundResource(R.drawable.shape_red_to_pink)
            findViewById<Button>(R.id.btn_finish).setOnClickListener { showDeleteDialog() }
        } else {
            presenter.getIdCardInfo(uid)
            findViewById<Button>(R.id.btn_finish).visibility = View.GONE
        }
    }

    private fun showDeleteDialog() {
        val dialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_delete, null)
        val cancle = view.findViewById<TextView>(R.id.tv_cancel)
        val delete = view.findViewById<TextView>(R.id.tv_delete)
        cancle.setOnClickListener {
            dialog.dismiss()
        }
        // The delete request is sent first and the dialog is closed; on success the presenter
        // calls deleteSuccess.
        delete.setOnClickListener {
            presenter.deleteCard(uid)
            dialog.dismiss()
        }
        dialog.setView(view)
        dialog.show()
    }

    /**
     * Fills the form from the ID card recognition result and keeps the uploaded image path for
     * btn_finish.
     */
    override fun uploadSuccess(cardInfo: IdCardInfo) {
        findViewById<TextView>(R.id.tv_hint).visibility = View.GONE
        findViewById<TextView>(R.id.tv_hint2).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_checkIDCard).visibility = View.GONE
        name = cardInfo.name
        if (!Util.isEmpty(name)) {
            findViewById<TextView>(R.id.tv_name).text = name
        }
        cardid = cardInfo.idNo
        if (!Util.isEmpty(cardid)) {
            findViewById<TextView>(R.id.tv_cardId).text = cardid
        }
        sex = cardInfo.sex
        // Only the exact value 男 shows the male label; any other value, including null or empty,
        // shows female.
        if ("男" == cardInfo.sex) {
            findViewById<TextView>(R.id.tv_sex).text = getString(R.string.male)
        } else {
            findViewById<TextView>(R.id.tv_sex).text = getString(R.string.female)
        }
        birthday = cardInfo.birthday
        if (!Util.isEmpty(birthday)) {
            findViewById<TextView>(R.id.tv_birthday).text = birthday
        }
        address = cardInfo.address
        if (!Util.isEmpty(address)) {
            findViewById<TextView>(R.id.tv_address).text = address
        }
        nation = cardInfo.nation
        IDCardPath = cardInfo.idCardImg
    }

    /**
     * Shows the existing face photo and wires retake and paid-check actions; photo must be
     * non-null because of the assertion.
     */
    private fun showStatic(photo: String?) {
        findViewById<TextView>(R.id.tv_take_photo).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_photo).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_reUp).setOnClickListener { takePhoto() }
        // Starts the paid check; the presenter replies through showPay.
        findViewById<TextView>(R.id.tv_auth).setOnClickListener { presenter3.experience(uid) }
        Util.loadServiceRectangleImg(findViewById<ImageView>(R.id.iv_photo), photo!!, R.drawable.logo)
    }

    /**
     * Final step of the photo upload: hides the progress dialog shown in onActivityResult and
     * shows the photo now stored on the server.
     */
    override fun upSuccess() {
        cancelProgressDialog()
        face_img_url = photo
        showStatic(face_img_url)
    }

    /**
     * The path from the base64 upload is saved for upSuccess and then linked to the user.
     */
    override fun showPhotoPath(path: String) {
        photo = path
        presenter2.uploadPhoto(uid, path)
    }

    /**
     * After the face check, the photo row is hidden and the user info is reloaded, so showMyInfo
     * updates the button and stored flag.
     */
    override fun authSuccess() {
        cancelProgressDialog()
        findViewById<LinearLayout>(R.id.ll_photo).visibility = View.GONE
        presenter.getMyInfo(uid)
    }

    override fun showPay(bean: WXPayBean) {
        val msg = PayReq()
        // The API client is created with the app id the server returned for this payment.
        val msgApi: IWXAPI = WXAPIFactory.createWXAPI(this, bean.payData.appId)
        msg.partnerId = "YOUR_PARTNER_ID"
        // Keeps everything after the first ten characters of package_name as the prepay id; a
        // value shorter than ten characters makes substring throw.
        msg.prepayId = bean.payData.package_name.substring(10) //prepay_id
        msg.appId = bean.payData.appId
        msg.packageValue = "Sign=WXPay"
        msg.nonceStr = bean.payData.nonceStr
        msg.timeStamp = bean.payData.timeStamp
        msg.signType = bean.payData.signType
        msg.sign = bean.payData.paySign
        // Hands the request to the WeChat app; the outcome comes back later as a PayEvent on the
        // bus.
        msgApi.sendReq(msg)
    }

    /**
     * Runs on the main thread, so the toast and the request in auth are started from the UI
     * thread; any PayEvent triggers the check, whatever it holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PayEvent) {
            val toast = Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT)
            toast.show()
            auth()
    }
    private fun auth() {
        // Sends the stored face photo URL for checking; the reply arrives in authSuccess.
        presenter2.getAuthInfo(uid, face_img_url!!)
    }

    override fun showError(msg: String) {
        super.showError(msg)
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
        // Closing the progress dialog here keeps a failed upload or check from leaving it open.
        cancelProgressDialog()
    }

    override fun showSuccess(msg: String) {
        // Called after the ID card info is saved: reloads it, hides the submit button, then makes
        // sure camera and media access are granted for the face photo.
        presenter.getIdCardInfo(uid)
        findViewById<Button>(R.id.btn_finish).visibility = View.GONE
        val reader: String
        // API level 33 and above ask for READ_MEDIA_IMAGES. Levels below 33 ask for
        // WRITE_EXTERNAL_STORAGE.
        reader = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            android.Manifest.permission.READ_MEDIA_IMAGES
        } else {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        if (!AndPermission.hasPermission(
                this, android.Manifest.permission.CAMERA,
                reader
            )
        ) {
            // If either permission is missing, a dialog explains the need first and the request
            // starts only from onGet.
            showCarDialog(object : PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@IdentityAuthenActivity)
                        .requestCode(222)
                        .callback(this)
                        .permission(
                            android.Manifest.permission.CAMERA,
                            reader
                        )
                        .start()
                }
            })
        }
    }

    private fun getImgBase64(bitmap:Bitmap):String{
        val baos : ByteArrayOutputStream = ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // NO_WRAP keeps the output on one line, so no line breaks are placed into the data URI
        // built in onActivityResult.
        val base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        LogUtil.i("api","打印base64>>:"+base64)
        return base64
    }

    override fun initIntentData(intent: Intent) {

    }

    /**
     * Callbacks for the permission request made in showSuccess; both do nothing, so granting or
     * denying changes nothing here.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String?>?) {
    }

    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String?>?) {
    }
}
