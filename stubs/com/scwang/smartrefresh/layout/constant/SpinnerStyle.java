// Stand-in for SmartRefreshLayout 1.x's com.scwang.smartrefresh.layout.constant.SpinnerStyle
// (SmartRefreshLayout 1.x is not served by any registry): how a header or footer moves in. This
// stand-in slides every header and footer in with the content.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    Translate,
    Scale
}
