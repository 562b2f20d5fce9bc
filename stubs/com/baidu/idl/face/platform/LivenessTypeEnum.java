// Stand-in for Baidu face SDK's com.baidu.idl.face.platform.LivenessTypeEnum (the Baidu face SDK
// is not served by any registry): the liveness actions a user can be asked for.
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
    Eye,
    Mouth,
    HeadUp,
    HeadDown,
    HeadLeft,
    HeadRight,
    HeadLeftOrRight
}
