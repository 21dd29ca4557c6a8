/*
 * Callback with one method that receives the starting text string.
 */
package com.SolsaTix.widget.listener;

public interface BeginAddTextListener {
    void onStartEditText(String initText);
}
