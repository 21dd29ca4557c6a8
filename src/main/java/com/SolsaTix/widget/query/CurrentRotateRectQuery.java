/*
 * Query interface whose single method returns a RectF to its caller.
 */
package com.SolsaTix.widget.query;

import android.graphics.RectF;

public interface CurrentRotateRectQuery {
    RectF query();
}
