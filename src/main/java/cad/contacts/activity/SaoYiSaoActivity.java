/*
 * Scans QR codes with a camera view and turns a recognised code into a server request. onCreate
 * makes this activity the scan delegate and starts detection, onStart opens the camera and scans
 * (again), and onStop releases the camera. The scanner then reports either a result through
 * onScanQRCodeSuccess or a camera failure through onScanQRCodeOpenCameraError. A result must start
 * with "D+": an 11-character remainder is sent as a friend request, any other remainder as a
 * project join, and the screen closes in every case.
 */
package cad.contacts.activity;

import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import cad.common.base.BaseActivity;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;

/**
 * 扫一扫
 */
public class SaoYiSaoActivity extends BaseActivity implements QRCodeView.Delegate {

    private ZXingView zx_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saoyisao);

        zx_view = (ZXingView) findViewById(R.id.zx_view);
        zx_view.setDelegate(this);
        zx_view.startSpot();
    }

    /**
     * Gives a 200 ms buzz as feedback once a code has been read.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        vibrate();
        // Stops the camera first, since the activity finishes below whatever the result turns out
        // to be.
        zx_view.stopCamera();

        if(result.startsWith("D+")){
            // Drops the two-character prefix. "D+" followed by 11 characters yields an
            // 11-character code and the friend branch, while "D+42" yields "42" and the project
            // branch.
            final String code = result.substring(2);

            if(code.length()==11){//添加好友
                VolleyRequest.getInstance(SaoYiSaoActivity.this).postStringRequest(
                        UrlUtil.ADD_FRIENDS, getParams(code), new VolleyRequest.onRequestListener() {
                            @Override
                            public void onSuccess(String response) {
                                ToastUtils.showLongToastSafe(SaoYiSaoActivity.this,"请求已经发出，等待对方同意");
                                // The chat SDK's addContact waits on the network, so it runs off
                                // the main thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The chat-side contact request is sent only after
                                            // the server has accepted the friend request, and it
                                            // uses the scanned code as the contact's user name; a
                                            // failure here is only printed.
                                            EMClient.getInstance().contactManager().addContact(code,"");
                                        } catch (HyphenateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                            @Override
                            public void onError(VolleyError error) {

                            }
                        });
            }else{//创建或者加入项目
                VolleyRequest.getInstance(SaoYiSaoActivity.this).postStringRequest(
                        UrlUtil.ADD_PROJECT, getAddParams(code), new VolleyRequest.onRequestListener() {
                            @Override
                            public void onSuccess(String response) {
                                ToastUtils.showLongToastSafe(SaoYiSaoActivity.this,"请求已经发出，等待对方同意");
                            }
                            @Override
                            public void onError(VolleyError error) {

                            }
                        });
            }
        }else{
            ToastUtils.showShortToastSafe(this,"无效的操作");
        }
        // Closes the screen in every branch, straight after the request has been issued rather
        // than inside its callbacks.
        finish();
    }

    /**
     * 好友请求网络接口抽取
     *
     * @return
     */
    private Map<String, String> getParams(String code) {
        Map<String, String> map = new HashMap<>();
        // Both values come from the "user" preferences. A missing id is sent as "0" and a missing
        // phone as an empty string, while the scanned code goes in user_phones.
        map.put("user_phone", getSharedPreferences("user", MODE_PRIVATE).getString("user_phone", ""));
        map.put("user_id", "" + getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0));
        map.put("user_phones", code);
        return map;
    }

    /**
     * 创建或加入项目
     * @param code
     * @return
     */
    private Map<String, String> getAddParams(String code) {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", "" + getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0));
        map.put("project_id", code);
        return map;
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast.makeText(this, "打开相机出错！请检查是否开启权限！", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        zx_view.startCamera();
        // Scanning again after onStop stopped it (the first start repeats onCreate's startSpot).
        zx_view.startSpotAndShowRect();
    }

    /** Stops scanning and releases the camera while the screen is not shown. */
    @Override
    protected void onStop() {
        zx_view.stopCamera();
        super.onStop();
    }
}
