/*
 * Query interface: one emptiness check and one boolean test on a TextAction.
 */
package com.SolsaTix.widget.query;

import com.SolsaTix.dealaction.TextAction;

public interface TextActionCacheQuery {
    public abstract boolean isCurrentEmpty();
    public abstract boolean query(TextAction action);
}
