/*
 * Sells extra cloud storage. The screen shows the user's used and total space, plus three plans
 * whose current prices and struck-through original prices come from the PRODUCT list. Tapping a
 * plan opens a bottom popup where size and months are chosen. The fields size, time and money are
 * shared by the popup's listeners, getMoney and the buy button. For three months the price is read
 * from the cached plan list, and for six or twelve months CHOOSE_PRODUCT is asked. Buying passes
 * the three strings to PayActivity.
 */
package cad.my.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.activity.PayActivity;
import cad.common.base.BaseActivity;
import cad.common.model.ExpansionModel;
import cad.common.model.UserSpaceModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//云扩容
public class ExpansionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Current-price labels for plans 0, 1 and 2 of expansionModel.data, in that order.
     */
    private TextView tv_money_5, tv_money_20, tv_money_60;
    /**
     * tv_5, tv_20 and tv_60 show the struck-through original prices of the same three plans;
     * tv_money is bound only when a popup opens, and getMoney writes to it.
     */
    private TextView tv_5, tv_20, tv_60, tv_name, tv_size, tv_money;
    private CircleImageView img_head;
    //网络请求返回数据
    private ExpansionModel expansionModel;
    /**
     * Space reply, of which only used and total space are shown.
     */
    private UserSpaceModel mUserSpaceModel;
    private String size;//购买容量
    private String time;//购买时间
    private String money;//总价
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expansion);
        findViewById();
        // Space usage and the plan list are requested one after the other without waiting, and
        // their replies may arrive in either order, since each writes only its own views.
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.USER_SPACE, getSpaceParams(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                mUserSpaceModel = GsonUtil.getInstance().fromJson(response, UserSpaceModel.class);
                // Shown as used / total; for example, values 3 and 5 give "3 / 5".
                tv_size.setText(mUserSpaceModel.data.user_actual_space+" / "+mUserSpaceModel.data.user_space);
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
        initData();
    }

    private void initData() {
        // Posts an empty body; the reply needs at least three plans, because indexes 0, 1 and 2
        // feed the 5, 20 and 60 cards and a shorter list makes get throw
        // IndexOutOfBoundsException.
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.PRODUCT, new HashMap<String, String>(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                // expansionModel stays null until this succeeds, and onClick checks exactly that
                // before opening a popup.
                expansionModel = GsonUtil.getInstance().fromJson(response, ExpansionModel.class);
                tv_money_5.setText("￥" + expansionModel.data.get(0).space_price);
                tv_money_20.setText("￥" + expansionModel.data.get(1).space_price);
                tv_money_60.setText("￥" + expansionModel.data.get(2).space_price);
                SpannableString spanText1 = new SpannableString("￥" + expansionModel.data.get(0).original_place);
                // The strike covers the whole string, currency sign included.
                spanText1.setSpan(new StrikethroughSpan(), 0, spanText1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);//设置中划线
                SpannableString spanText2 = new SpannableString("￥" + expansionModel.data.get(1).original_place);
                spanText2.setSpan(new StrikethroughSpan(), 0, spanText2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);//设置中划线
                SpannableString spanText3 = new SpannableString("￥" + expansionModel.data.get(2).original_place);
                spanText3.setSpan(new StrikethroughSpan(), 0, spanText3.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);//设置中划线
                tv_5.setText(spanText1);
                tv_20.setText(spanText2);
                tv_60.setText(spanText3);
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(getResources().getColor(R.color.colorBlueText));
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("云扩容");
        tv_center.setTextColor(Color.WHITE);
        tv_center.setVisibility(View.VISIBLE);
        img_head = (CircleImageView) findViewById(R.id.img_head);
        // Glide loads the stored portrait and shows the default avatar if loading fails.
        Glide.with(this).load(getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_portrait","")).error(R.mipmap.morentouxiang0).into(img_head);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name.setText(getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_name",""));
        tv_size = (TextView) findViewById(R.id.tv_size);
        TextView tv_buy_5 = (TextView) findViewById(R.id.tv_buy_5);
        tv_buy_5.setOnClickListener(this);
        TextView tv_buy_20 = (TextView) findViewById(R.id.tv_buy_20);
        tv_buy_20.setOnClickListener(this);
        TextView tv_buy_60 = (TextView) findViewById(R.id.tv_buy_60);
        tv_buy_60.setOnClickListener(this);
        tv_money_5 = (TextView) findViewById(R.id.tv_money_5);
        tv_money_20 = (TextView) findViewById(R.id.tv_money_20);
        tv_money_60 = (TextView) findViewById(R.id.tv_money_60);
        tv_5 = (TextView) findViewById(R.id.tv_5);
        tv_20 = (TextView) findViewById(R.id.tv_20);
        tv_60 = (TextView) findViewById(R.id.tv_60);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_buy_5:
                // Before the plan list arrives, a tap only requests it again, so the user must tap
                // once more after it loads.
                if(expansionModel !=null){
                    showWindow(v, expansionModel.data.get(0));
                }else{
                    initData();
                }
                break;
            case R.id.tv_buy_20:
                if(expansionModel !=null){
                    showWindow(v, expansionModel.data.get(1));
                }else{
                    initData();
                }
                break;
            case R.id.tv_buy_60:
                if(expansionModel !=null){
                    showWindow(v, expansionModel.data.get(2));
                }else{
                    initData();
                }
                break;
            case R.id.image_left:
                finish();
                break;
        }
    }
    //弹窗
    public void showWindow(View parent, final ExpansionModel.ExpansionBean expansionBean) {
        // Inflated with a null parent because the PopupWindow below sets the width and height.
        View view = LayoutInflater.from(this).inflate(R.layout.window_buy_space, null);
        final RadioGroup group_size = (RadioGroup) view.findViewById(R.id.group_size);
        final RadioGroup group_time = (RadioGroup) view.findViewById(R.id.group_time);
        ImageView img_guanbi = (ImageView) view.findViewById(R.id.img_guanbi);
        TextView tv_phone = (TextView) view.findViewById(R.id.tv_phone);
        // This local tv_name belongs to the popup and hides the field of the same name, which
        // keeps showing the name on the page.
        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_money = (TextView) view.findViewById(R.id.tv_money);
        TextView tv_buy = (TextView) view.findViewById(R.id.tv_buy);
        //初始化中各类信息
        switch (expansionBean.space_size) {
            // The plan's space_size picks the starting size and radio; any other size leaves size
            // and the checked radio as they were.
            case 5:
                size = "5";
                group_size.check(R.id.radio_size_5);
                break;
            case 20:
                size = "20";
                group_size.check(R.id.radio_size_20);
                break;
            case 60:
                size = "60";
                group_size.check(R.id.radio_size_60);
                break;
        }
        //默认购买3个月
        time="3";
        // These check calls run before the change listeners are attached below, so opening the
        // popup triggers no getMoney call and the price starts at the plan's three-month price.
        group_time.check(R.id.radio_time_3);
        money = expansionBean.space_price;
        tv_money.setText("￥" + money);//总价
        //账号
        String user_phone = getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_phone","");//电话
        String user_name = getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_name","");//昵称
        if(user_phone.equals(user_name)){//如果账号为未设置的昵称或空，账号不显示昵称
            tv_phone.setText("账号：" + user_phone);//电话
        }else{
            tv_phone.setText("账号：" +user_phone);//电话
            tv_name.setText("（" +user_name + "）");//昵称
        }
        //------------弹出框设置--------------
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable lets the focusable popup close on an outside touch or back press,
        // and that close runs the dismiss listener.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        //设置popupWindow显示的位置
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity behind the popup to 40 percent opacity; onDismiss sets it back to 1
        // however the popup closes.
        lp.alpha = 0.4f;
        getWindow().setAttributes(lp);
        //设置popupWindow关闭监听，当popupwindow关闭的时候，让背景变回原来的透明度
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        //容量选项
        group_size.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The new size is stored before getMoney so that the price lookup uses it; an id
                // outside the three radios keeps the old size.
                switch (checkedId) {
                    case R.id.radio_size_5:
                        size = "5";
                        break;
                    case R.id.radio_size_20:
                        size = "20";
                        break;
                    case R.id.radio_size_60:
                        size = "60";
                        break;
                }
                getMoney();//更新总价
            }
        });
        //购买月份
        group_time.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same pattern for months: time is updated first, then getMoney recomputes with
                // the pair.
                switch (checkedId) {
                    case R.id.radio_time_3:
                        time = "3";
                        break;
                    case R.id.radio_time_6:
                        time = "6";
                        break;
                    case R.id.radio_time_12:
                        time = "12";
                        break;
                }
                getMoney();//更新总价
            }
        });
        //关闭弹窗
        img_guanbi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        //购买按钮
        tv_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //传入购买参数，进入支付界面
                Intent intent = new Intent(ExpansionActivity.this, PayActivity.class);
                // All three are strings, for example size "20", time "6" and money as last set by
                // getMoney.
                intent.putExtra("size", size);
                intent.putExtra("time", time);
                intent.putExtra("money", money);
                // Request code 1; onActivityResult only hands the result on to the superclass.
                startActivityForResult(intent,1);
                // Dismissing after starting payment also restores the window alpha through the
                // dismiss listener.
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Needs expansionModel, which is set before any popup can open, and tv_money, bound by
     * showWindow; three months update the total at once, other lengths only when the server
     * replies.
     */
    public void getMoney(){
        // For example, size "60" with time "3" reads data.get(2).space_price, the same price the
        // 60 card shows.
        if (time.equals("3")) {
            switch (size) {
                case "5":
                    money = expansionModel.data.get(0).space_price;
                    break;
                case "20":
                    money = expansionModel.data.get(1).space_price;
                    break;
                case "60":
                    money = expansionModel.data.get(2).space_price;
                    break;
            }
            tv_money.setText("￥" + money);
        } else {
            // The reply is not matched to the choice that sent it, so after quick changes the
            // label shows whichever reply arrives last.
            VolleyRequest.getInstance(this).postStringRequest(UrlUtil.CHOOSE_PRODUCT, getParams_2(), new VolleyRequest.onRequestListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // Reads data.space_price as a string; if it is missing, the JSONException
                        // is printed and money and the label keep their previous values.
                        money = new JSONObject(response).getJSONObject("data").getString("space_price");
                        tv_money.setText("￥" + money);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // On a network error money becomes "0" while the label shows a placeholder.
                    money = "0";
                    tv_money.setText("￥" + "null");
                }
            });
        }
    }
    private Map<String, String> getSpaceParams(){
        Map<String,String> map=new HashMap<>();
        // user_id comes from the "user" preferences, or "0" when none is stored.
        map.put("user_id", getSharedPreferences("user", Context.MODE_PRIVATE).getInt("user_id",0) + "");
        return map;
    }
    //不为3月，请求服务器计算结果
    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        // Sends size and time as they stand, which the radio listeners have already updated before
        // calling getMoney.
        map.put("space_size", size);
        map.put("space_time", time);
        return map;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
