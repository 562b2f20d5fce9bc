/*
 * Loads category lists for the view in two forms, parent categories and categories, through the
 * same round trip. A PageListJson of uid, page and pageSize is serialized with Gson, DES-CBC
 * encrypted with the stored key, and sent with uid through CategoryModel. The hex reply is decoded
 * and decrypted with that key. It goes to lastLogin if it is empty or lacks statusCode; otherwise
 * it is parsed as a BaseBean holding a list of Category. The two methods differ only in the model
 * call and in the view method that receives the list.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.json.PageListJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.CategoryModel
import com.soltevel.coslock.mvp.view.CategoryView2
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import io.reactivex.disposables.Disposable

class CategoryPresenter2 : BasePresenter<CategoryView2.View>(), CategoryView2.Presenter {

    /**
     * Built lazily on the first request and reused by both methods.
     */
    val model: CategoryModel by lazy {
        CategoryModel()
    }

    /**
     * A good reply is shown through showBuildList, not showCategoryList.
     */
    override fun parentCategoryList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        var json = GsonUtils.toJson(PageListJson(uid, page, pageSize))
        json = DesCbcUtil.encode(desKey!!, json)
        val disposable: Disposable = model.parentCategoryList(uid, json)
                .subscribe(
                        { response ->
                            mRootVIew?.let {
                                val stringResponse = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(response))
                                // Logged before any check, so even replies sent on to lastLogin
                                // appear here; any reply not cut short by the missing-statusCode
                                // return is logged again after handling.
                                LogUtil.i("api", "+++++++" + stringResponse)
                                if (!Util.isEmpty(stringResponse)) {
                                    // Text without statusCode is handled like an empty reply and
                                    // skips parsing.
                                    if (!stringResponse.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }
                                    val bean: BaseBean<List<Category>> = GsonUtils.fromJson(stringResponse, object : TypeToken<BaseBean<List<Category>>>() {}.type)
                                    // statusCode 200 with errno API_SUCCESS shows the list, and
                                    // 200 with another errno shows errmsg. Any other statusCode,
                                    // such as 404, shows a fixed server-error message.
                                    it.apply { if (bean.statusCode == 200) if (bean.errno == StatusCode.API_SUCCESS) showBuildList(bean.data) else showError(bean.errmsg) else showError("服务器出错！") }
                                } else it.lastLogin()
                                LogUtil.i("api", stringResponse)
                            }
                        }, { e ->
                    mRootVIew?.let {
                        // Errors are reported from the wrapped cause when present, else from the
                        // error itself.
                        it.showError(throwException(e.cause ?: e))
                    }
                }
                )
        addSubscription(disposable)
    }

    /**
     * Same request body as parentCategoryList, but sent through model.categoryList; the parsed
     * list goes to showCategoryList.
     */
    override fun categoryList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        var json = GsonUtils.toJson(PageListJson(uid, page, pageSize))
        json = DesCbcUtil.encode(desKey!!, json)
        val disposable: Disposable = model.categoryList(uid, json)
                .subscribe(
                        { response ->
                            mRootVIew?.let {
                                val stringResponse = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(response))
                                LogUtil.i("api", "+++++++" + stringResponse)
                                if (!Util.isEmpty(stringResponse)) {
                                    if (!stringResponse.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }
                                    val bean: BaseBean<List<Category>> = GsonUtils.fromJson(stringResponse, object : TypeToken<BaseBean<List<Category>>>() {}.type)
                                    it.apply { if (bean.statusCode == 200) if (bean.errno == StatusCode.API_SUCCESS) showCategoryList(bean.data) else showError(bean.errmsg) else showError("服务器出错！") }
                                } else it.lastLogin()
                                LogUtil.i("api", stringResponse)
                            }
                        }, { e ->
                    mRootVIew?.let {
                        it.showError(throwException(e.cause ?: e))
                    }
                }
                )
        // Added to the presenter's other subscriptions through addSubscription.
        addSubscription(disposable)
    }


}
