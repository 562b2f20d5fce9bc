// Stand-in for Baidu face SDK's com.baidu.idl.face.platform.FaceStatusEnum (the Baidu face SDK is
// not served by any registry; face detection is a device/vision service): how a detection ended.
package com.baidu.idl.face.platform;

public enum FaceStatusEnum {
    OK,
    Error_DetectTimeout,
    Error_LivenessTimeout,
    Error_Timeout
}
