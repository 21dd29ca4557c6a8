/*
 * Callback pair whose methods both take an x and y float.
 */
package com.SolsaTix.widget.listener;

public interface RotateActionListener {
    public abstract void onRotate(float px, float py);
    public abstract void onRotateBack(float px, float py);

}
