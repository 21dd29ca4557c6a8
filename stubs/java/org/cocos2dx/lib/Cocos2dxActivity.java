/*
 * Stand-in for the cocos2d-x engine's activity base, which is not rebuilt here: it loads the native
 * library (stubs/native/engine.c, built by build/native.sh) and shows a plain FrameLayout where the
 * real one hosts the engine's GL surface.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("cocos2dcpp");
        setContentView(new FrameLayout(this));
    }
}
