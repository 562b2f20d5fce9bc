// Stand-in for AndPermission 1.x's com.yanzhenjie.permission.PermissionYes (the real 1.1.2 AAR is
// built on the old support library): marks the callback method that receives the granted
// permissions of the request with this code.
package com.yanzhenjie.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionYes {
    int value();
}
