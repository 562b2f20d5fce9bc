// Stand-in for AndroidAutoSize's me.jessyan.autosize.AutoSizeCompat (AutoSize is not served by any
// registry): the same adaptation as AutoSize, applied to a Resources object.
package me.jessyan.autosize;

import android.content.res.Resources;

import me.jessyan.autosize.internal.CustomAdapt;

public final class AutoSizeCompat {

    private AutoSizeCompat() {
    }

    public static void autoConvertDensityOfCustomAdapt(Resources resources, CustomAdapt customAdapt) {
        AutoSize.convert(resources, customAdapt);
    }
}
