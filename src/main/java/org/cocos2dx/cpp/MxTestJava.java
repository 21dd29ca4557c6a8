package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

/**
 * Singleton facade over static native methods for background colour, layers and pop-up views.
 * getAllLayer and getAllpopview clear a cached list, call native code and then return that list.
 * The static AddString and AddLong append to those same lists on the singleton. The click methods
 * only log.
 */
public class MxTestJava
{
    static private MxTestJava instance = null;
    static private Activity activity = null;
    private ArrayList<String> strArray;
    private ArrayList<Long> longArray;

    public MxTestJava(){}

    public static native void onSetBackgroundColor(int r, int g, int b);
    public static native void onGetAllLayer();
    public static native void onGetAllpopview();
    public static native long onAddpopview(double x, double y, String sFile);
    public static native void onDelete(long id);
    public static native void onHideLayer(String name, boolean bHide);

    /**
     * Lazily creates the shared instance; AddString and AddLong read it directly, so getInstance
     * must run first.
     */
    static public MxTestJava getInstance()
    {
        if(instance == null)
        {
            instance = new MxTestJava();
        }
        return instance;
    }

    static public void init(Activity mainActivity)
    {
        activity = mainActivity;
    }

    public void setBackgroundColor(int r, int g, int b)
    {
        onSetBackgroundColor(r, g , b);
    }
    public ArrayList<String> getAllLayer()
    {
        // The list is reused: each call clears it, so a list returned earlier is emptied and
        // refilled as well.
        if(strArray == null)strArray = new ArrayList<String>();
        strArray.clear();
        onGetAllLayer();
        return strArray;
    }

    public ArrayList<Long> getAllpopview()
    {
        if(longArray == null)longArray = new ArrayList<Long>();
        longArray.clear();
        onGetAllpopview();
        return longArray;
    }

    static public void AddString(String path)
    {
        // Needs getInstance and a prior getAllLayer, otherwise instance or strArray is null;
        // AddLong likewise needs getAllpopview.
        instance.strArray.add(path);
    }

    static public void AddLong(long lId)
    {
        instance.longArray.add(lId);
    }

    static public void  PopViewClick(String sFile, long lId, double x, double y)
    {
        Log.v("PopViewClick", "PopViewClick");
    }

    static public void  ViewClick(double x, double y)
    {
        Log.v("ViewClick", "ViewClick");
        Log.v("ViewClick", String.valueOf(x));
        Log.v("ViewClick", String.valueOf(y));
    }

    public long addpopview(double x, double y, String sFile)
    {
      return onAddpopview(x, y, sFile);
    }

}
