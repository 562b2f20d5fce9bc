// Stand-in for AndroidAutoSize's me.jessyan.autosize.unit.Subunits (AutoSize is not served by any
// registry): the extra unit whose size is adapted along with dp (through DisplayMetrics.xdpi).
package me.jessyan.autosize.unit;

public enum Subunits {
    NONE,
    PT,
    IN,
    MM
}
