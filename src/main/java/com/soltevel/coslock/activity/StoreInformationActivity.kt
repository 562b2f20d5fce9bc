/*
 * Loads the signed-in user's store record, shows it, and saves the whole record back after every
 * single edit. initView attaches both presenters, reads the user id and asks for the record; the
 * presenter answers through showHotelInfo, which copies the fields into this activity's
 * properties, and setView renders them. Each edit path (sub-activity results, the hour wheel, the
 * Done key, the edit dialog, image uploads) changes one property and then calls upload. upload
 * sends every property through setInfo, and showSuccess fetches the record again, so the screen
 * reloads after each save. Picture picks go through a permission check, PictureSelector and
 * UploadFilePresenter, and reach doWhitImageUrl before they are saved.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import cn.qqtheme.framework.widget.WheelView
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.RoomImageListAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.HotelInfoBean
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.StoreInformationPresenter
import com.soltevel.coslock.mvp.presenter.UploadFilePresenter
import com.soltevel.coslock.mvp.view.StoreInformationView
import com.soltevel.coslock.mvp.view.UploadFileView
import com.soltevel.coslock.utils.GlideEngine
import com.soltevel.coslock.utils.ImageLoaderUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.PhoneUtil
import com.soltevel.coslock.utils.Util
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes
import kotlinx.android.synthetic.main.activity_store_information.*
import java.io.File
import java.text.DecimalFormat

@Suppress("DEPRECATION")
class StoreInformationActivity : BaseActivity(), StoreInformationView.View,
    UploadFileView.View {
    /**
     * presenter1 uploads files and reports each URL through doWhitImageUrl; presenter reads and
     * writes the store record.
     */
    val presenter1: UploadFilePresenter by lazy { UploadFilePresenter() }
    private val presenter: StoreInformationPresenter by lazy { StoreInformationPresenter() }

    private val REQUEST_CODE_OPEN_GPS = 1
    /**
     * Read from UserPreference in initView, falling back to 0, and passed to every presenter call.
     */
    private var uid = 0


    private var adapter: RoomImageListAdapter? = null

    /**
     * image holds the logo URL, images backs the picture adapter, and paths holds the picked
     * pictures' local paths until each slot is replaced by its uploaded URL.
     */
    var image: String? = ""
    var images: MutableList<String>? = mutableListOf<String>()
    var paths = arrayListOf<String>()
    /**
     * Both lists get 24 entries, "0:00" to "23:00", so a wheel index equals the hour and can be
     * stored directly in in_time or out_time.
     */
    private var todayList = mutableListOf<String>()
    var tomorrowList: MutableList<String>? = mutableListOf<String>()

    var name: String? = ""
    var address: String? = ""
    var lat: String? = ""
    var lng: String? = ""
    var tel: String? = ""
    var desc: String? = ""
    /**
     * Hours 0 to 23, also used as the starting index into the hour lists.
     */
    var in_time = 0
    var out_time = 0
    /**
     * Uploaded picture URLs joined with a trailing comma, for example "a.jpg,b.jpg,", which is the
     * shape showHotelInfo parses.
     */
    private var imgs: String? = null
    var breakfast_info: String? = ""
    val def = DecimalFormat("0.0000000")

    /**
     * Set by the logo or picture click before askP, and read again in choosePic and its callback
     * to decide between one logo and several pictures; -1 until either is clicked.
     */
    private var chooseType = -1
    /**
     * Counts finished uploads in the current picture batch and is reset by choosePic.
     */
    var imgCount = 0

    override fun initView() {

        val naviView: View = findViewById(R.id.naviView)
        extendView(naviView)

        presenter1.attachView(this)
        presenter.attachView(this)

        tv_title.text = getString(R.string.store_information)
        iv_back.setOnClickListener { finish() }
        // Example: i = 14 adds "14:00" at index 14 in both lists.
        for (i in 0..23) {
            todayList.add("${i}:00")
            tomorrowList!!.add("${i}:00")
        }

        fl_in.setOnClickListener {
            val tv: TextView = findViewById(R.id.tv_in_time)
            showTimePicker(todayList, tv, in_time)
        }

        fl_out.setOnClickListener {
            val tv: TextView = findViewById(R.id.tv_out_time)
            showTimePicker(tomorrowList!!, tv, out_time)
        }

        // Request codes 456, 123 and 321 must match the branches in onActivityResult, which read
        // the edited text from the "notice" extra.
        fl_tel.setOnClickListener {
            val it = Intent(this, UpdatePasswordNoteActivity::class.java)
            it.putExtra("type", "7")
            it.putExtra("data", tel)
            startActivityForResult(it, 456)
        }

        val fl_choose_logo: FrameLayout = findViewById(R.id.fl_logo)
        fl_choose_logo.setOnClickListener {
            chooseType = 0
            askP()


        }
        val fl_choose_images: FrameLayout = findViewById(R.id.fl_pic)
        fl_choose_images.setOnClickListener {
            chooseType = 1
            askP()
        }

        // uid must be set before getInfo; the progress dialog opened here is closed by setView,
        // showError or showNotMember.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        showProgressDialog("")
        presenter.getInfo(uid)


        fl_name.setOnClickListener {
            val it = Intent(this, UpdatePasswordNoteActivity::class.java)
            it.putExtra("type", "5")
            it.putExtra("data", name)
            startActivityForResult(it, 123)
        }

        fl_address.setOnClickListener {
            val it = Intent(this, NoticeSetActivity::class.java)
            it.putExtra("type", 6)
            it.putExtra("data", address)
            startActivityForResult(it, 321)
        }

        // Pressing Done in the coordinate field saves the record; falseFun returns false, so the
        // keyboard's default Done handling still runs.
        full_address.setOnEditorActionListener { v, actionId, event -> falseFun(actionId) }

        tv_desc.setOnClickListener {
            val it = Intent(this, NoticeSetActivity::class.java)
            it.putExtra("type", 2)
            it.putExtra("data", tv_desc.text.toString())
            startActivityForResult(it, Constants.REQUEST_STRING3)
        }
        tv_info.setOnClickListener {
            val it = Intent(this, NoticeSetActivity::class.java)
            it.putExtra("type", 3)
            it.putExtra("data", tv_info.text.toString())
            startActivityForResult(it, Constants.REQUEST_STRING)
        }
    }

    /**
     * With storage permission the picker opens at once. Without it, an SC flag of 1 means a
     * request was already made, because both permission callbacks set it, so only a toast is
     * shown. Otherwise showCarDialog explains the request and, once confirmed, AndPermission asks
     * for camera and storage under code 222, routing the answer to the two annotated methods
     * below.
     */
    private fun askP() {
        if (AndPermission.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            choosePic()
        } else {
            if (UserPreference.getInt(UserPreference.SC, 0) == 1) {
                Toast.makeText(this, "缺少存储权限，无法完成上传图片操作", Toast.LENGTH_SHORT).show()
                return
            }
            showCarDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@StoreInformationActivity)
                        .requestCode(222)
                        .permission(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .callback(this@StoreInformationActivity)
                        .start()
                }
            })
        }
    }

    /**
     * Called by AndPermission for request 222 when it is granted; records that the request
     * happened and continues to the picker with the chooseType set by the click.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.SC, 1)
        choosePic()
    }

    /**
     * A denial also sets SC, so later taps show the toast instead of asking again.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.SC, 1)
    }


    private fun falseFun(actionId: Int): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            upload()
        }
        return false
    }

    /**
     * Replaces null or empty fields with "" so the !! assertions below hold, and then sends the
     * whole record with a fixed "1" argument. Because every save sends all fields, the properties
     * must already hold the loaded values; a call before showHotelInfo would send the empty
     * defaults and 0 hours.
     */
    fun upload() {

        if (Util.isEmpty(image)) {
            image = ""
        }
        if (Util.isEmpty(name)) {
            name = ""
        }
        if (Util.isEmpty(address)) {
            address = ""
        }
        if (Util.isEmpty(tel)) {
            tel = ""
        }
        if (Util.isEmpty(desc)) {
            desc = ""
        }
        if (Util.isEmpty(imgs)) {
            imgs = ""
        }
        if (Util.isEmpty(breakfast_info)) {
            breakfast_info = ""
        }

        // Sent exactly as typed; setView fills this field as "lng , lat".
        val full_address = findViewById<EditText>(R.id.full_address).text.toString()

        presenter.setInfo(
            uid,
            image!!,
            name!!,
            address!!,
            tel!!,
            desc!!,
            in_time,
            out_time,
            full_address,
            imgs!!,
            "1",
            breakfast_info!!
        )
    }

    override fun showHotelInfo(info: HotelInfoBean) {
        // Copies the record into the properties that upload later sends back. For images
        // "a.jpg,b.jpg," the last character is dropped and the split gives two entries.
        this.image = info.image
        this.imgs = info.images
        // Refilled in place, so the list and the adapter share one instance; after a save the
        // record comes again and would otherwise show every picture twice.
        images!!.clear()
        // The image list from the server ends with a trailing comma; a store without pictures has none
        if (!Util.isEmpty(imgs)) images!!.addAll(imgs!!.substring(0, imgs!!.length - 1).split(","))
        this.name = info.name
        this.address = info.address
        this.lat = info.lat
        this.lng = info.lng
        this.tel = info.tel
        this.desc = info.desc
        this.in_time = info.in_time
        this.out_time = info.out_time
        this.breakfast_info = info.breakfast_info
        setView()

    }

    /**
     * setView will not run on this path, so the progress dialog is closed here.
     */
    override fun showNotMember(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        cancelProgressDialog()
    }

    /**
     * The adapter is built once over images and reused; since images is refilled in place, the
     * same adapter sees the new contents. An empty images list leaves the list view without an
     * adapter. Text views are overwritten only for non-empty values, except the description and
     * breakfast views, which fall back to prompt strings. The method ends the progress dialog
     * opened by initView or showSuccess.
     */
    private fun setView() {
        if (images!!.isNotEmpty()) {
            if (adapter == null) adapter = RoomImageListAdapter(this, images!!)
            recyclerView.adapter = adapter
            recyclerView.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        }

        if (!Util.isEmpty(name)) tv_name.text = name

        if (!Util.isEmpty(address)) tv_address.text = address

        if (!Util.isEmpty(image)){
            Util.loadServiceRoundImg(iv_logo,image!!,R.mipmap.welcome_icon)
        }
        // Only lat is checked; with lng 120.1 and lat 30.2 the field shows "120.1 , 30.2".
        if (!Util.isEmpty(lat)) full_address.setText("${lng} , $lat", TextView.BufferType.EDITABLE)
        if (!Util.isEmpty(tel)) tv_tel.text = tel


        if (!Util.isEmpty(desc)) {
            tv_desc.text = desc
        } else {
            tv_desc.text = getString(R.string.touch_to_input_store_desc)
        }

        if (!Util.isEmpty(breakfast_info)) {
            tv_info.text = breakfast_info
        } else {
            tv_info.text = getString(R.string.touch_to_input_breakfast_desc)
        }

        // Uses the same "H:00" format as the wheel entries, so in_time 9 shows "9:00".
        tv_in_time.text = "${in_time}:00"
        tv_out_time.text = "${out_time}:00"

        cancelProgressDialog()
    }

    /**
     * Order -1 marks the logo, whose URL is saved at once. Other orders are slot indexes: each URL
     * replaces its own local path, so paths keeps selection order whatever order uploads finish
     * in. For three pictures finishing as 2, 0, 1, imgCount goes 1, 2, 3, and only at 3 are images
     * and imgs rebuilt and one save sent, with imgs "url0,url1,url2,".
     */
    override fun doWhitImageUrl(path: String, order: Int) {
        if (order == -1) {
            this@StoreInformationActivity.image = path
            upload()
        } else {
            imgCount++
            paths[order] = path
            if (imgCount == paths.size) {
                images!!.clear()
                images!!.addAll(paths)
                // Created here when the loaded store had no pictures; the save below leads to
                // showSuccess, whose reload lets setView attach it.
                if (adapter == null) adapter = RoomImageListAdapter(this, images!!)
                adapter!!.notifyDataSetChanged()
                val sb = StringBuffer()
                for (item in paths) {
                    sb.append(item).append(",")
                }
                imgs = sb.toString()
                upload()
            }
        }
    }


    /**
     * Closes the progress dialog left open by getInfo or showSuccess.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each successful save triggers a fresh read, and setView closes this dialog when the record
     * comes back.
     */
    override fun showSuccess(msg: String) {
        presenter.getInfo(uid)
        showProgressDialog("")
    }

    /**
     * @param type 0   name
     *             1   address
     *             2   phone
     */
    private fun showEditDialog(title_content: String, type: Int) {
        val dialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_notice, null)
        val fl_cancel = view.findViewById<FrameLayout>(R.id.fl_cancel)
        val fl_sure = view.findViewById<FrameLayout>(R.id.fl_sure)
        val tv_title = view.findViewById<TextView>(R.id.tv_title_content)
        tv_title.text = title_content
        val et_name = view.findViewById<EditText>(R.id.et_name)
        et_name.visibility = View.VISIBLE

        fl_cancel.setOnClickListener {
            dialog.dismiss()
        }

        // Types 0 and 1 save the typed text without checks; type 2 saves only if PhoneUtil.isPhone
        // accepts it, and otherwise shows a toast. The dialog closes in every case.
        fl_sure.setOnClickListener {
            when (type) {
                0 -> {
                    name = et_name.text.toString()
                    tv_name.text = name
                    upload()
                }
                1 -> {
                    address = et_name.text.toString()
                    tv_address.text = address
                    upload()

                }
                2 -> {
                    if (PhoneUtil.isPhone(et_name.text.toString())) {
                        tel = et_name.text.toString()
                        tv_tel.text = tel
                        upload()
                    } else {
                        val string = getString(R.string.input_correct_phone)
                        Toast.makeText(this, string, Toast.LENGTH_SHORT).show()
                    }

                }

            }
            dialog.dismiss()
        }
        dialog.setView(view)
        dialog.show()
    }

    /**
     * Shows a full-width dialog anchored to the bottom, with a non-cycling wheel over list that
     * starts at index time. On confirm, the chosen entry is shown in tv and its index is stored as
     * the hour, then the record is saved.
     */
    private fun showTimePicker(list: MutableList<String>, tv: TextView, time: Int) {
        val dialog = AlertDialog.Builder(this, R.style.TransparentBottomDialog).create()
        val attr = dialog.window!!.attributes
        attr.gravity = Gravity.BOTTOM
        attr.width = WindowManager.LayoutParams.MATCH_PARENT
        attr.horizontalMargin = 0F
        dialog.window!!.attributes = attr
        dialog.window!!.decorView.setPadding(0, 0, 0, 0)

        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_wheel_picker_time, null)
        val tv_cancel: TextView = view.findViewById(R.id.wh_cancel)
        val tv_sure: TextView = view.findViewById(R.id.wh_sure)
        val wheelPicker: WheelView = view.findViewById(R.id.wheel_picker)

        // Starts at the current hour, so confirming without scrolling keeps that value; time must
        // lie within the list's range for list[position] to succeed.
        var position = time

        wheelPicker.setDividerColor(resources.getColor(R.color.text_color5_f2))
        wheelPicker.setVisibleItemCount(7)
        wheelPicker.setCycleDisable(true)
        wheelPicker.setItems(list, time)
        wheelPicker.setTextColor(
            resources.getColor(R.color.text_color5_f2),
            resources.getColor(R.color.black)
        )
        wheelPicker.setTextSize(18F)
        wheelPicker.setLineSpaceMultiplier(2.5F)
        wheelPicker.setUseWeight(true)

        wheelPicker.setOnItemSelectListener { index ->
            position = index
        }

        tv_cancel.setOnClickListener {
            dialog.dismiss()
        }

        tv_sure.setOnClickListener {
            tv.text = list[position]
            // Only the check-in text view writes in_time; any other view passed here writes
            // out_time.
            if (tv.id == tv_in_time.id) {
                in_time = position
                upload()
            } else {
                out_time = position
                upload()
            }
            upload()
            dialog.dismiss()
        }

        dialog.setView(view)
        dialog.show()
    }


    /**
     * Only RESULT_OK results are handled. Each text branch reads the "notice" extra, updates its
     * view and property, and saves the record; data!! throws if a result arrives without an
     * intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // Request 188 follows the logo path: the image is shown locally, uploaded as "logoImg"
            // with order -1, and doWhitImageUrl then saves it as the logo.
            if (requestCode == 188) {
                LogUtil.i("api", "")
                val file = File(ImageLoaderUtils.getImageAbsolutePath(this, Uri.parse("")))
                Util.loadLocalRoundImg(iv_logo, "", R.mipmap.welcome_icon)
                presenter1.upload(uid, "logoImg", file, -1)
            } else if (requestCode == Constants.REQUEST_IMAGES) {
                // Image selection results are not handled here
            } else if (requestCode == Constants.REQUEST_STRING) {
                breakfast_info = data!!.getStringExtra("notice")
                tv_info.text = breakfast_info
                upload()
            } else if (requestCode == Constants.REQUEST_STRING3) {
                val s = data!!.getStringExtra("notice")
                tv_desc.text = s
                desc = s
                upload()
            } else if (requestCode == 123) {
                val s = data!!.getStringExtra("notice")
                tv_name.text = s
                name = s
                upload()
            } else if (requestCode == 321) {
                val s = data!!.getStringExtra("notice")
                tv_address.text = s
                address = s
                upload()
            } else if (requestCode == 456) {
                val s = data!!.getStringExtra("notice")
                tv_tel.text = s
                tel = s
                upload()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_store_information
    }

    override fun initIntentData(intent: Intent) {
    }

    /**
     * chooseType 0 picks the logo, uploaded with order -1; 1 picks the store pictures, each uploaded
     * with its index, which doWhitImageUrl uses to put the uploaded URL back in that slot of paths.
     */
    private fun choosePic() {
        // The logo allows one pick and the store pictures up to three.
        PictureSelector.create(this as AppCompatActivity)
            .openGallery(SelectMimeType.ofImage())
            .setImageEngine(GlideEngine.createGlideEngine())
            .setMaxSelectNum(if (chooseType == 0) 1 else 3)
            .forResult(object : OnResultCallbackListener<LocalMedia?> {
                override fun onResult(result: ArrayList<LocalMedia?>?) {
                    if (chooseType == 0) {
                        // Only the first result is used for the logo.
                        val path = result!![0]!!.path
                        Util.loadLocalRoundImg(iv_logo, path, R.mipmap.welcome_icon)
                        presenter1.upload(uid, "logoImg", File(ImageLoaderUtils.getImageAbsolutePath(this@StoreInformationActivity, Uri.parse(path))), -1)
                    } else {
                        // Resetting the counter and paths starts a new batch, so paths.size equals
                        // the number of uploads doWhitImageUrl waits for.
                        imgCount = 0
                        paths.clear()
                        for (media in result!!) {
                            paths.add(media!!.path)
                        }
                        for (i in paths.indices) {
                            // Each picture is uploaded as "roomImg" with its index, which lets
                            // doWhitImageUrl put its URL back in the matching slot.
                            presenter1.upload(uid, "roomImg", File(ImageLoaderUtils.getImageAbsolutePath(this@StoreInformationActivity, Uri.parse(paths[i]))), i)
                        }
                    }
                }

                override fun onCancel() {
                }
            })
    }

}
