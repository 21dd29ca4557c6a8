package com.SolsaTix.util;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * The class mainly provides several kinds of static PorterDuffXfermode implementation mode
 */

public final class DrawMode {
    /**
     * Erases destination pixels where drawn.
     */
    public static final PorterDuffXfermode CLEAR =
            new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    public static final PorterDuffXfermode SRC =
            new PorterDuffXfermode(PorterDuff.Mode.SRC);
    /**
     * Keeps destination only where the source is transparent, used for cut-out effects.
     */
    public static final PorterDuffXfermode DST_OUT =
            new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);


}
