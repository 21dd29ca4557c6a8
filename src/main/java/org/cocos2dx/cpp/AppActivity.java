package org.cocos2dx.cpp;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.LandaRex.Native.LandaRexNative;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Drawing viewer: opens the downloaded file named by the "file" extra in the native engine.
 */
public class AppActivity extends Cocos2dxActivity {

    private LandaRexNative mLandaRexNative;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The engine base loads the native library and sets the content view.
        super.onCreate(savedInstanceState);
        // Set before any command event can arrive, since LandaRexNative forwards them here.
        LandaRexNative.init(this);
        mLandaRexNative = new LandaRexNative();
        // The engine's own folder, where it also looks for tag.png (command 11).
        mLandaRexNative.InitWorkDir(Environment.getExternalStorageDirectory().getPath() + "/LandaRex60");
        if (!mLandaRexNative.openFile(getIntent().getStringExtra("file"), 0)) {
            Toast.makeText(this, "文件打开失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Command events from the engine (all but 11, which LandaRexNative handles itself); only logged.
     */
    public void Command(int iCommand) {
        Log.v("Command", String.valueOf(iCommand));
    }
}
