// Stand-in for AndroidAutoSize's me.jessyan.autosize.internal.CustomAdapt (AutoSize is not served
// by any registry): a screen that says how it wants to be adapted.
package me.jessyan.autosize.internal;

public interface CustomAdapt {

    /** true: the design size is a width; false: a height. */
    boolean isBaseOnWidth();

    /** The design size in dp; 0 or less means the one from the manifest. */
    float getSizeInDp();
}
