package com.SolsaTix.dealaction;

import android.graphics.Canvas;

/**
 * An action that can be started, executed on a canvas, advanced and stopped.
 */
public interface Action {


    /**
     * 开始动作
     * @param paramArrayOfObject
     */
    public abstract void start(Object... paramArrayOfObject);

    /**
     * 执行动作
     * @param canvas
     */
    public abstract void execute(Canvas canvas);
    /**
     * Advances the action with caller-defined arguments.
     */
    public abstract void next(Object... paramArrayOfObject);

    /**
     *action stop
     * @param paramArrayOfObject
     */
    public abstract void stop(Object... paramArrayOfObject);
}
