/*
 * Callback pair: onCrop takes a point, onCropBack a RectF.
 */
package com.SolsaTix.widget.listener;

import android.graphics.RectF;

public interface CropActionListener {

    public abstract void onCrop(float px, float py);
    public abstract void onCropBack(RectF cropRect);
}
