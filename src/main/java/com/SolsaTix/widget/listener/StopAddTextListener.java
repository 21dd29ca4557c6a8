/*
 * Callback receiving the entered text together with an int cache index.
 */
package com.SolsaTix.widget.listener;

public interface StopAddTextListener {
    public abstract void onStopEditText(String textInput, int cacheIndex);
}
