/*
 * Callback pair, each method receiving a TextAction: one deletes, one adds.
 */
package com.SolsaTix.widget.listener;

import com.SolsaTix.dealaction.TextAction;

public interface TextsControlListener {
    public abstract void onDeleteText(TextAction action);
    public abstract void onAddText(TextAction action);
}
