/*
 * Receives the WeChat SDK callback for login authorization and sharing, and closes itself once the
 * outcome is handled. onCreate hands the launching intent to the SDK, which calls onResp. A
 * granted login code goes to WxLoginPresenter when no user id is stored, or to BindPresenter to
 * bind the stored user. The presenters answer through the view methods: showUserInfo either sends
 * the user to BindActivity or saves the session to UserPreference and opens PswdLoginActivity.
 * bindSuccess and showError show a toast and close, and cancelled or denied requests show a toast
 * and close at once.
 */
package com.soltevel.coslock.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.soltevel.coslock.activity.BindActivity;
import com.soltevel.coslock.activity.PswdLoginActivity;
import com.soltevel.coslock.bean.UserInfo;
import com.soltevel.coslock.constants.UserPreference;
import com.soltevel.coslock.mvp.presenter.BindPresenter;
import com.soltevel.coslock.mvp.presenter.WxLoginPresenter;
import com.soltevel.coslock.mvp.view.BindView;
import com.soltevel.coslock.mvp.view.LoginView;
import com.soltevel.coslock.utils.LogUtil;
import com.soltevel.coslock.utils.Util;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler, LoginView.WxLoginView, BindView.View {

    /**
     * Matched against resp.getType() to tell a login response from a share response.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1;
    private static final int RETURN_MSG_TYPE_SHARE = 2;
    private IWXAPI api;
    private WxLoginPresenter presenter = new WxLoginPresenter();
    private BindPresenter presenter2 = new BindPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }


    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Both presenters are attached on every response before they are used, because the login
        // and bind branches call into them right away.
        presenter.attachView(this);
        presenter2.attachView(this);
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // 表示用户同意授权。
                switch (resp.getType()) {
                    case RETURN_MSG_TYPE_SHARE:
                        Toast.makeText(this, "微信分享成功", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case RETURN_MSG_TYPE_LOGIN:
                        // The cast holds because this branch only runs for the login response
                        // type.
                        String code = ((SendAuth.Resp) resp).code;
                        // a logged-in user binds WeChat, otherwise log in with it
                        int id = UserPreference.INSTANCE.getInt(UserPreference.INSTANCE.getUSERID(), 0);
                        // 0 is the default when no user id is stored, which means nobody is logged
                        // in; the activity stays open until a presenter callback finishes it.
                        if (id == 0) {
                            presenter.wxLogin(code);
                        }else {
                            presenter2.bindWx(id, code);
                        }
                        LogUtil.i("api", "code received");
                        break;
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 表示用户禁止授权
                if (RETURN_MSG_TYPE_SHARE == resp.getType()) {
                    Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 表示用户拒绝授权
                if (RETURN_MSG_TYPE_SHARE == resp.getType()) {
                    Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
        }

    }

    @Override
    public void showError(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void showSuccess(String msg) {

    }

    @Override
    public void showUserInfo(UserInfo info) {
        // With neither mobile nor email on the account, the user goes to BindActivity carrying
        // avatar, nickname and union id under the keys avatar, nick and id.
        if (Util.INSTANCE.isEmpty(info.getMobile())
            && Util.INSTANCE.isEmpty(info.getEmail())) {
            Intent intent = new Intent(this, BindActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("avatar", info.getAvatar());
            bundle.putString("nick", info.getNickname());
            bundle.putString("id", info.getUnion_id());
            intent.putExtras(bundle);
            finish();
            startActivity(intent);
        }else {
            // Integer.parseInt throws NumberFormatException if the uid is null or not numeric,
            // before anything is stored.
            int userId = Integer.parseInt(info.getUid());
            UserPreference.INSTANCE.putInt(UserPreference.INSTANCE.getUSERID(), userId);

            String token = info.getToken();
            UserPreference.INSTANCE.putString(UserPreference.INSTANCE.getTOKEN(), token);

            String openId = info.getOpen_id();
            UserPreference.INSTANCE.putString(UserPreference.INSTANCE.getOPENID(), openId);

            // The key is the MD5 of open id, four underscores and uid; e.g. open id abc and uid 42
            // hash the string abc____42.
            String key = Util.INSTANCE.encodeMd5(info.getOpen_id()+"____"+info.getUid());
            UserPreference.INSTANCE.putString(UserPreference.INSTANCE.getKEY(), key);

            String nick = info.getNickname();
            UserPreference.INSTANCE.putString(UserPreference.INSTANCE.getNICKNAME(), nick);

            String realname = info.getUser_name();
            UserPreference.INSTANCE.putString(UserPreference.INSTANCE.getREALNAME(), realname);

            String avatar = info.getAvatar();
            UserPreference.INSTANCE.putString(UserPreference.INSTANCE.getAVATAR(), avatar);

            int auth = info.is_auth();
            UserPreference.INSTANCE.putInt(UserPreference.INSTANCE.getISAUTH(), auth);

            int status = info.getStatus();
            UserPreference.INSTANCE.putInt(UserPreference.INSTANCE.getSTATUS(), status);

            // des_key hashes the same string without the open id, so uid 42 gives the MD5 of
            // ____42.
            String des_key = Util.INSTANCE.encodeMd5("____"+ info.getUid());
            UserPreference.INSTANCE.putString(UserPreference.INSTANCE.getDES_KEY(), des_key);

            // Every session field is saved before the activity closes and PswdLoginActivity
            // starts.
            finish();
            startActivity(new Intent(this, PswdLoginActivity.class));
        }
    }

    @Override
    public void lastLogin() {

    }

    @Override
    public void bindSuccess() {
        Toast.makeText(this, "绑定成功", Toast.LENGTH_SHORT).show();
        finish();
    }
}
