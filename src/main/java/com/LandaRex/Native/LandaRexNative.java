/*
 * Java bridge to a native library: each public instance method forwards its arguments to a static
 * native method and always passes this object's MxNativeCall first. MxNativeCall handles command
 * 11 itself and hands every other command to the AppActivity stored by init. That activity is
 * static and so shared by all instances, and init must run before any command reaches it.
 */
package com.LandaRex.Native;

import android.os.Environment;

import org.cocos2dx.cpp.AppActivity;

public class LandaRexNative {
    /**
     * Created once in the constructor and reused, so every native call from this instance receives
     * the same natCal object.
     */
    private MxNativeCall m_nc;
    /**
     * Stays null until init is called; either ImplementCommandEvent would then throw
     * NullPointerException, so init must come first.
     */
    private static AppActivity activity = null;

    static public void init(AppActivity appActivity)
    {
        activity = appActivity;
    }

    static public void ImplementCommandEvent(int iCommand)
    {
        activity.Command(iCommand);
    }

    /**
     * Inner (non-static) class, so each instance is tied to the LandaRexNative that built it.
     */
    class MxNativeCall implements natCal
    {
        /**
         * Back-reference through which command 11 calls DrawTag and zoomScale on the owning
         * wrapper.
         */
        private LandaRexNative m_native;
        public MxNativeCall(LandaRexNative landaRex){m_native = landaRex;}
        @Override
        public void ImplementCommandEvent(int iCommand)
        {

            // command 11 draws the tag image and zooms in; others go to the activity
            if(iCommand == 11)
            {
                // The path is rebuilt from the external storage root on each call, e.g. a root of
                // /storage/emulated/0 gives /storage/emulated/0/LandaRex60/tag.png.
                String tag =  Environment.getExternalStorageDirectory().getPath() + "/LandaRex60/tag.png";
                // Places the tag at (100, 200) with scale 1.0 before zooming, so the 2x zoom
                // applies to a view that already holds it.
                m_native.DrawTag(tag, 100.0f, 200.0f, 1.0f);
                m_native.zoomScale(2.0f);
            }
            else
                activity.Command(iCommand);
        }
    }

    public LandaRexNative()
    {
        m_nc = new MxNativeCall(this);
    }


    public void InitWorkDir(String workDir)
    {
       nativeInitWorkDir(m_nc, workDir);
    }

    public boolean CaptureScreen(String sFile)
    {
        return nativeCaptureScreen(m_nc, sFile);
    }

    public boolean openFile(String filePath, int iRegen)
    {
        // The mode argument is always 0 here; only a native result of exactly 1 counts as success,
        // so 0, -1 or 2 all give false.
        int iRet = nativeOpenFile(m_nc, filePath, iRegen, 0);
        return iRet == 1;
    }

    public void sendStringToExecute(String execute)
    {
        nativeSendStringToExecute(m_nc, execute);
    }

    /**
     * The int result of nativeZoomAll is discarded, as are those of the other zoom methods, so
     * none of them reports an outcome.
     */
    public void zoomAll()
    {
        nativeZoomAll(m_nc);
    }

    public void zoomW(float dLBx, float dLBy, float dRTx, float dRTy)
    {
        nativeZoomW(m_nc, dLBx, dLBy, dRTx, dRTy);
    }

    public void zoomCenter(float dCenterX, float dCenterY)
    {
        nativeZoomCenter(m_nc, dCenterX, dCenterY);
    }

    public void zoomScale(float dScale)
    {
        nativeZoomScale(m_nc, dScale);
    }

    /**
     * The array comes straight from native code; its length and layout are set there.
     */
    public float[] ViewToDoc(float dVx, float dVy)
    {
       return nativeViewToDoc(m_nc, dVx, dVy);
    }

    public float[] DocToView(float dDx, float dDy)
    {
        return nativeDocToView(m_nc, dDx, dDy);
    }

    /**
     * Returns the native long result unchanged.
     */
    public long DrawTag(String imageFile, float dDx, float dDy, float dScale)
    {
        return nativeDrawTag(m_nc, imageFile, dDx, dDy, dScale);
    }

    public void DeleteObject(long lId)
    {
        nativeDeleteObject(m_nc, lId);
    }

    public void DoCommand(int lId)
    {
        nativeDoCommand(m_nc, lId);
    }

    private static native boolean nativeCaptureScreen(natCal nc, String sFile);
    private static native void nativeInitWorkDir(natCal nc, String workDir);
    private static native int nativeOpenFile(natCal nc, String filePath, int iRegen, int iMode);
    private static native void nativeSendStringToExecute(natCal nc, String execute);
    private static native int nativeZoomAll(natCal nc);
    private static native int nativeZoomW(natCal nc, float dLBx, float dLBy, float dRTx, float dRTy);
    private static native int nativeZoomCenter(natCal nc, float dCenterX, float dCenterY);
    private static native int nativeZoomScale(natCal nc, float dScale);
    private static native float[] nativeViewToDoc(natCal nc, float dVx, float dVy);
    private static native float[] nativeDocToView(natCal nc, float dDx, float dDy);
    private static native long nativeDrawTag(natCal nc, String imageFile, float dDx, float dDy, float dScale);
    private static native void nativeDeleteObject(natCal nc, long lId);
    private static native void nativeDoCommand(natCal nc, int lId);

    /**
     * MxNativeCall implements this, and an instance of it is the first argument of every native
     * method above.
     */
    public interface natCal
    {
        public void ImplementCommandEvent(int iCommand);
    }
}
