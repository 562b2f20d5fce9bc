// Stand-in for Baidu face SDK's com.baidu.idl.face.platform.FaceSDKManager (the Baidu face SDK is
// not served by any registry; face detection is a device/vision service): a plain holder of the
// licence given to initialize and of the FaceConfig.
package com.baidu.idl.face.platform;

import android.content.Context;

public class FaceSDKManager {

    private static final FaceSDKManager INSTANCE = new FaceSDKManager();

    private Context context;
    private String licenseId;
    private String licenseFileName;
    private FaceConfig faceConfig = new FaceConfig();

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    private FaceSDKManager() {
    }

    public void initialize(Context context, String licenseId, String licenseFileName) {
        this.context = context == null ? null : context.getApplicationContext();
        this.licenseId = licenseId;
        this.licenseFileName = licenseFileName;
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        this.faceConfig = faceConfig;
    }
}
