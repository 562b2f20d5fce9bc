// Stand-in for the Baidu face SDK's com.baidu.idl.face.platform.ui.FaceDetectActivity as this app
// had customised it (the SDK is not served by any registry; face detection is a device/vision
// service): a plain Activity showing the layout activity_face_detect, whose views its subclasses
// use through the protected fields below (each found by the id of the same name; the SDK's capture
// frame and face circle by detect_surface_layout and detect_face_round). Detection needs the
// SDK's camera and vision service, which this stand-in does not have: starting it shows the
// capture frame and then waits, as the SDK does when no camera frames arrive; a result is handed
// in through onDetectCompletion.
package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.soltevel.coslock.view.BulletTextView;

import java.util.HashMap;

public class FaceDetectActivity extends Activity {

    // the SDK's capture views
    protected FrameLayout mFrameLayout;
    protected View mFaceDetectRoundView;

    // title and result
    protected View naviView;
    protected TextView tv_tittle;
    protected String tittleName;
    protected RelativeLayout rl_resultError;
    protected ImageView iv_result;
    protected TextView tv_fail_reasion;

    // the lock panel (setLock): battery, notice and the function entries
    protected ImageView iv_bat;
    protected TextView tv_bat;
    protected BulletTextView notice;
    protected View base;
    protected View base_n;
    protected FrameLayout fl2;
    protected FrameLayout fl3;
    protected ImageView ivUp;
    protected ImageView ivUpN;
    protected RecyclerView recyclerView;
    protected LinearLayout llSet, llAdd, llMan, llFin, llCard, llPin, llRec, llTime;
    protected ImageView ivSet, ivAdd, ivMan, ivFin, ivCard, ivPin, ivRec, ivTime;
    protected TextView tvSet, tvAdd, tvMan, tvFin, tvCard, tvPin, tvRec, tvTime;

    /** Detection has been started and has not ended. */
    protected boolean isDetecting = false;
    /** The screen shows the lock panel (setLock). */
    protected boolean isLock = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_face_detect", "layout", getPackageName()));
        mFrameLayout = find("detect_surface_layout");
        mFaceDetectRoundView = find("detect_face_round");
        naviView = find("naviView");
        tv_tittle = find("tv_tittle");
        rl_resultError = find("rl_resultError");
        iv_result = find("iv_result");
        tv_fail_reasion = find("tv_fail_reasion");
        iv_bat = find("iv_bat");
        tv_bat = find("tv_bat");
        notice = find("notice");
        base = find("base");
        base_n = find("base_n");
        fl2 = find("fl2");
        fl3 = find("fl3");
        ivUp = find("ivUp");
        ivUpN = find("ivUpN");
        recyclerView = find("recyclerView");
        llSet = find("llSet");
        llAdd = find("llAdd");
        llMan = find("llMan");
        llFin = find("llFin");
        llCard = find("llCard");
        llPin = find("llPin");
        llRec = find("llRec");
        llTime = find("llTime");
        ivSet = find("ivSet");
        ivAdd = find("ivAdd");
        ivMan = find("ivMan");
        ivFin = find("ivFin");
        ivCard = find("ivCard");
        ivPin = find("ivPin");
        ivRec = find("ivRec");
        ivTime = find("ivTime");
        tvSet = find("tvSet");
        tvAdd = find("tvAdd");
        tvMan = find("tvMan");
        tvFin = find("tvFin");
        tvCard = find("tvCard");
        tvPin = find("tvPin");
        tvRec = find("tvRec");
        tvTime = find("tvTime");
        showLockPanel(false);
        setVisibility(rl_resultError, View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startDetect();
    }

    @Override
    protected void onPause() {
        isDetecting = false;
        super.onPause();
    }

    /** Pads the status bar's height above the title, the screen being drawn under the status bar. */
    public void extendView() {
        if (naviView == null) return;
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        ViewGroup.LayoutParams params = naviView.getLayoutParams();
        params.height = resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
        naviView.setLayoutParams(params);
    }

    /** Shows the lock panel: battery, notice and the lock's function entries. */
    public void setLock() {
        isLock = true;
        showLockPanel(true);
    }

    /** Starts detection again from the beginning. */
    public void startFace() {
        startDetect();
    }

    /**
     * How detection ended: OK with the best images (Base64, keyed "bestImage0"...), or a timeout.
     * Detection stops here; subclasses act on the result.
     */
    public void onDetectCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        isDetecting = false;
    }

    private void startDetect() {
        isDetecting = true;
        setVisibility(rl_resultError, View.GONE);
        setVisibility(mFrameLayout, View.VISIBLE);
        setVisibility(mFaceDetectRoundView, View.VISIBLE);
    }

    private void showLockPanel(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        setVisibility(base, visibility);
        setVisibility(iv_bat, visibility);
        setVisibility(tv_bat, visibility);
        setVisibility(notice, visibility);
        setVisibility(base_n, View.GONE);
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null) view.setVisibility(visibility);
    }

    private <T extends View> T find(String idName) {
        int id = getResources().getIdentifier(idName, "id", getPackageName());
        return id == 0 ? null : findViewById(id);
    }
}
