/*
 * Single-method callback that hands a TextAction to its implementer.
 */
package com.SolsaTix.widget.listener;

import com.SolsaTix.dealaction.TextAction;

public interface BackTextActionListener {
    public abstract void onBackTextAction(TextAction action);
}
