/*
 * Shows the signed-in user's profile page. Once the view is created, it posts the stored user_id
 * to the user-info endpoint, caches the raw JSON reply in the "user" preferences under user_info,
 * parses it into mUserModel, and fills in the avatar, name, project count and friend count.
 * Pull-to-refresh sends the same request again, and a result code of 1 from a started screen
 * reruns initData. mUserModel stays null until a request succeeds, so the menu entries that need
 * user data check it first and show a toast instead.
 */
package cad.my.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseFragment;
import cad.common.model.UserModel;
import cad.common.utils.ConvertUtils;
import cad.common.utils.GsonUtil;
import cad.common.utils.QRCodeUtil;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;
import cad.my.activity.AboutUsActivity;
import cad.my.activity.AccountInformationActivity;
import cad.my.activity.AccountSecurityActivity;
import cad.my.activity.AddAgentManagerActivity;
import cad.my.activity.MyCollectionActivity;
import cad.my.activity.MySpaceActivity;
import cad.my.activity.SettingActivity;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

public class MyPageFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Both are set in findViewById before initData runs, and onViewCreated keeps that order, so
     * getParams and the request callbacks can rely on them.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private TextView tv_space, tv_name, project_number, friend_number;
    private CircleImageView img_head;
    /**
     * Null until the first successful user-info response, then replaced on every later success,
     * refreshes included.
     */
    private UserModel mUserModel;
    private SwipeRefreshLayout swipeRefreshLayout;

    public MyPageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before initData: it opens mSharedPreferences, which getParams reads, and looks
        // up the views that the response fills.
        findViewById(view);
        initData();
    }

    private void initData() {
        // A failed request leaves the views as they were, because onError does nothing.
        VolleyRequest.getInstance(getContext()).postStringRequest(UrlUtil.SHOW_USER, getParams(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                // The raw response is cached before it is parsed, so user_info is written even
                // when the parse or a view update throws afterwards.
                mEditor.putString("user_info", response);
                // commit writes synchronously, so the cached user_info is on disk before the views
                // change.
                mEditor.commit();
                mUserModel = GsonUtil.getInstance().fromJson(response, UserModel.class);
                // The user may have left the page before the answer came: no context to load into.
                if (!isAdded()) return;
                // Glide falls back to the bundled default drawable when the portrait URL cannot be
                // loaded.
                Glide.with(getContext()).load(mUserModel.data.user_portrait).error(R.mipmap.morentouxiang0).into(img_head);
                tv_name.setText(mUserModel.data.user_name);
                // Counts are joined to a fixed suffix as they come, e.g. count_project 3 gives "3
                // 项目".
                project_number.setText(mUserModel.count_project + " 项目");
                friend_number.setText(mUserModel.count_friends + " 好友");
                // The remaining space is read from the user_space preference, not from this
                // response; if that key was never written, the label shows only the prefix.
                tv_space.setText("剩余" + mSharedPreferences.getString("user_space", ""));
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    /**
     * user_id is sent as a string; when none has been stored, the default -1 goes out as "-1".
     */
    private Map<String, String> getParams() {
        Map map = new HashMap<String, String>();
        map.put("user_id", String.valueOf(mSharedPreferences.getInt("user_id", -1)));
        return map;
    }

    private void findViewById(View view) {
        // Opens the private "user" preference file, which supplies user_id and receives user_info;
        // the editor is kept for the request callbacks.
        mSharedPreferences = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        RelativeLayout title_layout = view.findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        TextView tv_left = view.findViewById(R.id.tv_left);
        tv_left.setText("我的");
        tv_left.setTextColor(Color.parseColor("#FFFFFF"));
        tv_left.setVisibility(View.VISIBLE);
        tv_left.setOnClickListener(this);
        TextView tv_right = view.findViewById(R.id.tv_right);
        tv_right.setTextSize(15);
        tv_right.setText("设置");
        tv_right.setTextColor(Color.parseColor("#FFFFFF"));
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);

        img_head = view.findViewById(R.id.img_head);
        tv_name = view.findViewById(R.id.tv_name);
        project_number = view.findViewById(R.id.project_number);
        friend_number = view.findViewById(R.id.friend_number);
        tv_space = view.findViewById(R.id.tv_space);

        // Every menu row shares this fragment as its listener, and onClick dispatches on the view
        // id.
        LinearLayout linear_my_space = view.findViewById(R.id.linear_my_space);
        linear_my_space.setOnClickListener(this);
        LinearLayout linear_account_information = view.findViewById(R.id.linear_account_information);
        linear_account_information.setOnClickListener(this);
        LinearLayout linear_qr_code = view.findViewById(R.id.linear_qr_code);
        linear_qr_code.setOnClickListener(this);
        LinearLayout linear_my_collection = view.findViewById(R.id.linear_my_collection);
        linear_my_collection.setOnClickListener(this);
        LinearLayout linear_account_security = view.findViewById(R.id.linear_account_security);
        linear_account_security.setOnClickListener(this);
        LinearLayout ll_tjdlglr = view.findViewById(R.id.ll_tjdlglr);
        ll_tjdlglr.setOnClickListener(this);
        LinearLayout ll_about_us = view.findViewById(R.id.ll_about_us);
        ll_about_us.setOnClickListener(this);
        LinearLayout linear_hotline = view.findViewById(R.id.linear_hotline);
        linear_hotline.setOnClickListener(this);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorBlueText));
        // A refresh repeats initData's request and caching but leaves tv_space unchanged; both
        // success and error stop the spinner, which would otherwise keep spinning.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                VolleyRequest.getInstance(getContext()).postStringRequest(UrlUtil.SHOW_USER, getParams(), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        mEditor.putString("user_info", response);
                        mEditor.commit();
                        mUserModel = GsonUtil.getInstance().fromJson(response, UserModel.class);
                        if (!isAdded()) return;
                        Glide.with(getContext()).load(mUserModel.data.user_portrait).error(R.mipmap.morentouxiang0).into(img_head);
                        tv_name.setText(mUserModel.data.user_name);
                        project_number.setText(mUserModel.count_project + " 项目");
                        friend_number.setText(mUserModel.count_friends + " 好友");
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The QR code, account security and account information entries need mUserModel and show a
        // toast while it is null; the other entries open their screens directly.
        switch (view.getId()) {
            case R.id.tv_right:
                Intent intent1 = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent1);
                break;
            case R.id.linear_my_space:
                Intent intent2 = new Intent(getActivity(), MySpaceActivity.class);
                startActivity(intent2);
                break;
            case R.id.linear_qr_code:
                if (mUserModel == null) {
                    ToastUtils.showShortToast(getActivity(), "获取用户信息失败");
                    break;
                }
                // Inflated with a null parent because the Dialog takes ownership of the layout
                // through setContentView.
                View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_qr_code, null);
                final Dialog dialog = new Dialog(getContext(), R.style.dialog);
                dialog.setContentView(v);
                dialog.show();
                ImageView image_qr_code = v.findViewById(R.id.image_qr_code);
                // The bitmap encodes "D+" followed by the user's phone number, with width and
                // height both 180 dp converted through ConvertUtils.dp2px.
                image_qr_code.setImageBitmap(QRCodeUtil.createImage2("D+" + mUserModel.data.user_phone, ConvertUtils.dp2px(getActivity(), 180), ConvertUtils.dp2px(getActivity(), 180)));
                ImageView image_guanbi = v.findViewById(R.id.image_guanbi);
                // The dialog reference is final so this listener can capture it and dismiss it
                // when the close icon is tapped.
                image_guanbi.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.linear_my_collection:
                Intent intent3 = new Intent(getActivity(), MyCollectionActivity.class);
                startActivity(intent3);
                break;
            case R.id.linear_account_security:
                if (mUserModel == null) {
                    ToastUtils.showShortToast(getActivity(), "获取用户信息失败");
                    break;
                }
                Intent intent4 = new Intent(getActivity(), AccountSecurityActivity.class);
                // The phone number is the only user data that the account security screen receives
                // from here.
                intent4.putExtra("user_phone", mUserModel.data.user_phone);
                startActivity(intent4);
                break;
            case R.id.linear_account_information:
                if (mUserModel != null) {
                    Intent intent5 = new Intent(getActivity(), AccountInformationActivity.class);
                    // The whole UserModel is passed as an extra, so it must be Serializable or
                    // Parcelable; the reload in onActivityResult depends on that screen finishing
                    // with result code 1.
                    intent5.putExtra("user_info", mUserModel);
                    startActivityForResult(intent5, 1);
                } else {
                    ToastUtils.showShortToast(getActivity(), "获取用户信息失败");
                }
                break;
            case R.id.ll_tjdlglr:
                Intent intent6 = new Intent(getActivity(), AddAgentManagerActivity.class);
                startActivity(intent6);
                break;
            case R.id.ll_about_us:
                Intent intent7 = new Intent(getActivity(), AboutUsActivity.class);
                startActivity(intent7);
                break;
            case R.id.linear_hotline:
                // ACTION_CALL places the call immediately instead of opening the dialler, which
                // requires the CALL_PHONE permission at run time: without it, it is asked for, and
                // onRequestPermissionsResult taps this row again once it is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                    break;
                }
                Intent intents = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "02100000000"));
                startActivity(intents);

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onClick(getView().findViewById(R.id.linear_hotline));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so any screen started from this fragment that returns 1
        // triggers a fresh fetch; other codes are ignored.
        switch (resultCode) {
            case 1:
                initData();
                break;
        }
    }
}
