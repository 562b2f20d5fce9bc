/*
 * Shows a paged list of the stored user's face records and lets the user delete a row by swiping
 * or pick a row to return its id. initView wires the listeners and requests page 1 through
 * FacePresenter, which calls back into showFaceList. showFaceList merges each page into fList and
 * sets the pull-to-refresh footer state. Refresh, onRestart and showSuccess all reset to page 1
 * before they request again. The fields page and pageSize are shared between each request and its
 * response, and showFaceList ignores a response whose current_page differs from page. The adapter
 * is built on the first response around the same fList, so later changes only need
 * notifyDataSetChanged.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.FaceAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.FaceBean
import com.soltevel.coslock.bean.FaceBleBean
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.FacePresenter
import com.soltevel.coslock.mvp.view.FaceView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import kotlinx.android.synthetic.main.activity_face_history.*

/**
 * 面部历史
 *
 */
class FaceHistoryActivity : BaseActivity(), FaceView.View {

    // Stays null until the first showFaceList, which is why the reload paths call
    // notifyDataSetChanged through a safe call.
    var adapter: FaceAdapter? = null;

    val presenter: FacePresenter by lazy { FacePresenter() }

    // Read from UserPreference in initView with 0 as the fallback, then passed with !! to every
    // presenter call.
    var uid: Int? = 0;



    // Returning to this screen, for example from AddFaceActivity, reloads from page 1, whose rows
    // replace the list.
    override fun onRestart() {
        super.onRestart()
        page=1
        pageSize=15
        fList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.faceList(uid!!,page,pageSize)
    }


    override fun initIntentData(intent: Intent) {
    }


    override fun initView() {
        // Attaches the view before the first faceList request at the end of this method so that
        // the presenter's callbacks reach this activity.
        presenter.attachView(this)
        extendView(naviView)
        tv_title.text = getString(R.string.face_history)
        iv_back.setOnClickListener { finish() }

        iv_add.setOnClickListener { goPage(AddFaceActivity::class.java) }

        // This must be set before the first faceList call below, since that call and every later
        // one send this uid.
        uid = UserPreference.getInt(UserPreference.USERID, 0);

        // Each row gets a single right-side delete item with a red background, 80 dp wide and as
        // tall as the row.
        recyclerView.setSwipeMenuCreator { leftMenu, rightMenu, viewType ->
            val item = SwipeMenuItem(this)
                .setBackground(R.color.red)
                .setText(getString(R.string.delete))
                .setTextColor(Color.WHITE)
                .setTextSize(18)
                .setWidth(AndroidSizeUtil.dp2px(this, 80f))
                .setHeight(LinearLayout.LayoutParams.MATCH_PARENT)

            rightMenu.addMenuItem(item)
            item.setText(getString(R.string.delete))

        }
        recyclerView.setSwipeMenuItemClickListener {

            // The position is read before the menu closes and indexes fList directly, because the
            // adapter displays that same list.
            val adapterPosition = it.adapterPosition
            it.closeMenu()
            // The dialog is dismissed only by cancelProgressDialog in showFaceList, once the
            // reloaded list arrives.
            showProgressDialog("");
            presenter.deleteFace(uid!!,fList!![adapterPosition].id);
        }


        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true);
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // Pulling down clears the rows at once, so stale rows disappear before page 1 arrives, and
        // the spinner closes after 1000 ms whether or not a response has come.
        smartRefresh.setOnRefreshListener {
            page = 1
            pageSize = 15
            fList!!.clear()
            adapter?.notifyDataSetChanged()
            presenter.faceList(uid!!, page, pageSize);
            it.finishRefresh(1000)
        }

        // page is raised before the request so the check in showFaceList accepts only this page;
        // going from page 2, only a response with current_page 3 is used.
        smartRefresh.setOnLoadMoreListener {
            page += 1
            presenter.faceList(uid!!, page, pageSize)
            it.finishLoadMore()
        }

        presenter.faceList(uid!!,page,pageSize);

    }

    // The adapter holds this same list instance, so changes made here show up after a
    // notifyDataSetChanged call.
    var fList: ArrayList<FaceBean>? = ArrayList<FaceBean>()

    var page = 1
    var pageSize = 15

    override fun showFaceList(list: BaseList<FaceBean>) {
            cancelProgressDialog();
            // A response for a page other than the one last requested is out of date.
            if (list.current_page.toInt() != page) {
                return
            }
            // Single page with rows gives a no-more-data footer; a single empty page turns
            // load-more off; current_page 2 of last_page 5 keeps load-more on.
            if (list.current_page >= list.last_page) {
                if (page == 1) {
                    if (list.data.isNotEmpty()) {
                        smartRefresh.setNoMoreData(true);
                    } else {
                        smartRefresh.setEnableLoadMore(false);
                    }
                } else {
                    smartRefresh.setNoMoreData(true);
                }
            } else {
                smartRefresh.setEnableLoadMore(true);
            }
            // A first page replaces the rows; later pages are appended.
            if (page == 1) {
                fList!!.clear()
            }
            fList!!.addAll(list.data);

            if (fList!!.isEmpty()){
                iv_list_empty.visibility= View.VISIBLE
            }else{
                iv_list_empty.visibility= View.GONE
            }

        if (null == adapter) {
            adapter = FaceAdapter(
                this,
                fList!!
            )
            // Tapping a row puts its id into this activity's own intent, returns it to the caller
            // with result code 1001 and closes the screen.
            adapter!!.listener = (object : FaceAdapter.FaceListener {
                override fun onTouch(id: Int) {
                    LogUtil.i("api","--------id ======== $id")
                    intent.putExtra("id", id);
                    setResult(1001, intent);
                    finish()
                }

            });
            recyclerView.adapter = adapter;
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else {
            adapter!!.notifyDataSetChanged()
        }

    }

    override fun showFaceBleBean(bleStr: String) {
        TODO("Not yet implemented")
    }

    override fun showBleInfoList(list: List<FaceBleBean>) {
        TODO("Not yet implemented")
    }


    override fun addFace(list: List<LockInfo>) {
        TODO("Not yet implemented")
    }

    override fun notifySuccess() {
        TODO("Not yet implemented")
    }

    override fun showDecryptResult(result: String) {
        TODO("Not yet implemented")
    }

    override fun addOrDeletePwd(list: List<LockInfo>) {
        TODO("Not yet implemented")
    }

    override fun showAddFaceId(id: Int) {
        TODO("Not yet implemented")
    }

    // Reloads from page 1 in the same way as a pull-to-refresh, clearing the current rows first.
    override fun showSuccess(msg: String) {
        page = 1
        pageSize = 15
        fList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.faceList(uid!!, page, pageSize)
    }


    override fun getLayoutId(): Int
        = R.layout.activity_face_history
}
