package com.soltevel.coslock.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util

/**
 * Base of the tab fragments. The layout from getLayoutId is inflated in onCreateView and initView
 * runs once the view exists, so subclasses may look views up there (and before the first onResume).
 * Errors are reported to the server as BaseActivity does; the loading dialog and the logged-out
 * handling are the host BaseActivity's.
 */
abstract class BaseFragment : Fragment(), BaseErrorView.View {

    val mPresenter: BaseErrorPresenter by lazy {
        BaseErrorPresenter()
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Looks the view up in this fragment's layout; throws before the view is created.
     */
    fun <T : View> findViewById(id: Int): T {
        return requireView().findViewById(id)
    }

    /**
     * Same as BaseActivity.extendView: sizes the placeholder view to the status bar height so the
     * content starts below the status bar.
     */
    fun exploreView(naviView: View) {
        val layoutParams: ViewGroup.LayoutParams = naviView.layoutParams
        layoutParams.height = AndroidSizeUtil.getStatusBarHeight(requireContext())
        LogUtil.i("window", "height = " + layoutParams.height)
        naviView.layoutParams = layoutParams
    }

    fun hideKeyboard(view: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun goPage(clazz: Class<*>) {
        startActivity(Intent(requireActivity(), clazz))
    }

    fun goPage(clazz: Class<*>, bundle: Bundle) {
        val intent = Intent(requireActivity(), clazz)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    open fun showProgressDialog(conent: String) {
        (activity as? BaseActivity)?.showProgressDialog(conent)
    }

    open fun cancelProgressDialog() {
        (activity as? BaseActivity)?.cancelProgressDialog()
    }

    /**
     * As BaseActivity.showError: the error is uploaded when a DES key is stored.
     */
    override fun showError(msg: String) {
        mPresenter.attachView(this)
        val userId = UserPreference.getInt(UserPreference.USERID, 0)
        val des = UserPreference.getString(UserPreference.DES_KEY, "")
        if (!Util.isEmpty(des)) {
            mPresenter.upLoad(userId, msg)
        }
    }

    /**
     * The login is no longer valid: the host activity clears the user and opens the login page.
     */
    override fun lastLogin() {
        (activity as? BaseActivity)?.lastLogin()
    }
}
