/*
 * Shows a storage-space purchase built from the "size", "time" and "money" intent extras and lets
 * the user choose between two payment options, with the first preselected. With type 1, the pay
 * button posts the order to the server and hands the "data" field of its JSON reply to the Alipay
 * PayTask on a new thread. The result map comes back to the main-thread handler as SDK_PAY_FLAG,
 * which shows a success or failure dialog that closes the screen.
 */
package cad.common.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.utils.PayResult;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;

import com.LandaRex.LandaRexSample.R;
import com.alipay.sdk.app.PayTask;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout title_layout;
    private ImageView image_left;
    private TextView tv_center;

    private TextView tv_type;
    private TextView tv_time;
    private TextView tv_money;
    private TextView tv_money2;

    private LinearLayout linear_alipay;
    private LinearLayout linear_wxpay;
    private ImageView image_alipay;
    private ImageView image_wxpay;
    private Button btn_pay;

    /**
     * 1 is chosen through linear_alipay and 2 through linear_wxpay; initView sets 1 to match the
     * initial icons.
     */
    private int type = 0;//支付方式
    /**
     * What-code shared by the payment thread, which sends it, and mHandler, which checks it.
     */
    private static final int SDK_PAY_FLAG = 1;//支付标识

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        findViewById();
        initView();
    }

    /**
     * Sets up a white-on-blue title bar with a back arrow; the arrow, both option rows and the pay
     * button all send their clicks to onClick.
     */
    private void findViewById() {
        title_layout = findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(getResources().getColor(R.color.colorBlueText));
        image_left = findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        tv_center = findViewById(R.id.tv_center);
        tv_center.setText("在线支付");
        tv_center.setTextColor(Color.WHITE);
        tv_center.setVisibility(View.VISIBLE);

        tv_type = findViewById(R.id.tv_type);
        tv_time = findViewById(R.id.tv_time);
        tv_money = findViewById(R.id.tv_money);
        tv_money2 = findViewById(R.id.tv_money2);

        linear_alipay = findViewById(R.id.linear_alipay);
        linear_alipay.setOnClickListener(this);

        linear_wxpay = findViewById(R.id.linear_wxpay);
        linear_wxpay.setOnClickListener(this);

        image_alipay = findViewById(R.id.image_alipay);
        image_wxpay = findViewById(R.id.image_wxpay);

        btn_pay = findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(this);
    }

    /**
     * Extras are inserted as they are; e.g. size "10", time "12" and money "99" show "购买10G空间", "
     * / 12个月" and "￥99" twice, and a missing extra prints "null".
     */
    private void initView() {
        tv_type.setText("购买" + getIntent().getStringExtra("size") + "G空间");
        tv_time.setText(" / " + getIntent().getStringExtra("time") + "个月");
        tv_money.setText("￥" + getIntent().getStringExtra("money"));
        tv_money2.setText("￥" + getIntent().getStringExtra("money"));
        type = 1;
        image_alipay.setImageResource(R.mipmap.yigouxuan0);
        image_wxpay.setImageResource(R.mipmap.weigouxuan0);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_left:
                finish();
                break;
            // Each option row sets type and swaps the two icons, so exactly one option appears
            // checked.
            case R.id.linear_alipay:
                type = 1;
                image_alipay.setImageResource(R.mipmap.yigouxuan0);
                image_wxpay.setImageResource(R.mipmap.weigouxuan0);
                break;
            case R.id.linear_wxpay:
                type = 2;
                image_alipay.setImageResource(R.mipmap.weigouxuan0);
                image_wxpay.setImageResource(R.mipmap.yigouxuan0);
                break;
            // With type 1, an order is requested from the server and the payment is run off the
            // main thread once the reply arrives; a failed request ends in an empty onError.
            case R.id.btn_pay:
                switch (type) {
                    case 1:
                        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.PRODUCT_PAY, getParams_2(), new VolleyRequest.onRequestListener() {
                            @Override
                            public void onSuccess(final String response) {
                                // payV2 runs on a new thread rather than the main thread, and its
                                // result reaches the UI only through mHandler.
                                Runnable payRunnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        PayTask alipay = new PayTask(PayActivity.this);
                                        Map<String, String> result = null;
                                        try {
                                            // The order string is the "data" field of the server's
                                            // JSON reply; if parsing fails, result stays null and
                                            // is still sent to the handler.
                                            result = alipay.payV2(new JSONObject(response).getString("data"), true);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        Message msg = new Message();
                                        msg.what = SDK_PAY_FLAG;
                                        msg.obj = result;
                                        mHandler.sendMessage(msg);
                                    }
                                };
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            }

                            @Override
                            public void onError(VolleyError volleyError) {

                            }
                        });
                        break;
                }
                break;
        }
    }


    /**
     * Order parameters: user_id (default "0"), user_phone (default empty), and the space size and
     * time taken from the intent extras.
     */
    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        SharedPreferences mSharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        map.put("user_id", mSharedPreferences.getInt("user_id", 0) + "");
        map.put("user_phone", mSharedPreferences.getString("user_phone", ""));
        map.put("space_size", getIntent().getStringExtra("size"));
        map.put("space_time", getIntent().getStringExtra("time"));
        return map;
    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Wraps the result map sent by the pay thread; only a resultStatus equal to
                    // "9000" counts as success, and any other value, or none, takes the failure
                    // branch.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    Log.d("Sam_Lee", resultStatus);
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Confirming sets result code 1 and closes the screen; the failure dialog
                        // below does the same, so the caller gets code 1 in both cases.
                        Dialog dialog = new AlertDialog.Builder(PayActivity.this).setPositiveButton("确认", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(1);
                                finish();
                            }
                        }).setMessage("支付成功").create();
                        dialog.show();
                    } else {
                        Dialog dialog = new AlertDialog.Builder(PayActivity.this).setPositiveButton("确认", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(1);
                                finish();
                            }
                        }).setMessage("支付失败").create();
                        dialog.show();
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };
}
