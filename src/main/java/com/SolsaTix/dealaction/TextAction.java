package com.SolsaTix.dealaction;

/**
 * A text action. In this tree it is only named as a type by the text listener and cache query
 * interfaces in com.SolsaTix.widget; no concrete text action is defined here, so the class is
 * abstract and adds nothing to Action.
 */
public abstract class TextAction implements Action {
}
