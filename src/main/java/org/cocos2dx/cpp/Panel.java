package org.cocos2dx.cpp;

import android.content.Context;
import android.view.View;

/**
 * Full-screen view of ScreenshotActivity. Nothing hands it a screenshot to show, so it draws
 * nothing of its own.
 */
public class Panel extends View {

    public Panel(Context context) {
        super(context);
    }
}
