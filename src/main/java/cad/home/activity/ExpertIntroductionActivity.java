/*
 * Shows an expert's profile, fetched with the current user id and the "experts_id" intent extra,
 * filling the header views, the collection state and the skill list. From this screen the user can
 * also toggle the collection or place a phone call. findViewById binds every view before the
 * request, because the success callback writes into those views. isCollection mirrors the server's
 * islove flag and flips only after a successful toggle request.
 */
package cad.home.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.ExpertIntroductionModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.ListViewHeightUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;
import cad.home.adapter.StringListAdapter2;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpertIntroductionActivity extends BaseActivity implements View.OnClickListener{
    private CircleImageView img_head;
    private TextView tv_name;
    private TextView tv_nickname;
    private TextView tv_desc;
    private ImageView img_desc;
    private ListView listView;
    private StringListAdapter2 adapter;
    private List<String> strings;
    private ExpertIntroductionModel mExpertIntroductionModel;
    private ImageView image_collection;
    private TextView tv_collection;
    /**
     * True while the expert is collected; it starts false, is set from islove, and is flipped
     * after each successful DOLOVE response.
     */
    private Boolean isCollection=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_introduction);
        findViewById();
        // Both ids default to 0 when missing and are appended to the query string by hand; the
        // parameter map is empty.
        VolleyRequest.getInstance(this).getStringRequest(UrlUtil.EXPERTINFO + "?userid="
                + getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0) + "&experid="
                + getIntent().getIntExtra("experts_id",0), new HashMap(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String result) {
                mExpertIntroductionModel=GsonUtil.getInstance().fromJson(result,ExpertIntroductionModel.class);
                Glide.with(ExpertIntroductionActivity.this).load(mExpertIntroductionModel.data.img).error(R.mipmap.morentouxiang0).into(img_head);
                tv_name.setText(mExpertIntroductionModel.data.name);
                tv_nickname.setText(mExpertIntroductionModel.data.nickname);
                tv_desc.setText(mExpertIntroductionModel.data.desctext);
                Glide.with(ExpertIntroductionActivity.this).load(mExpertIntroductionModel.data.descimg).error(R.mipmap.img_error).into(img_desc);
                // Only a non-zero islove changes the views; zero keeps the layout's initial look,
                // which matches the "收藏" state set in the toggle branch below.
                if(mExpertIntroductionModel.data.islove!=0){
                    isCollection=true;
                    image_collection.setImageResource(R.mipmap.taoxin0);
                    tv_collection.setText("取消");
                    tv_collection.setTextColor(Color.parseColor("#666666"));
                }
                // initView reads the skill list from the model, so it can only run after the model
                // has been parsed here.
                initView();
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private void findViewById() {
        ImageView image_left=findViewById(R.id.image_left);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center=findViewById(R.id.tv_center);
        tv_center.setText("专家介绍");
        tv_center.setVisibility(View.VISIBLE);
        img_head=findViewById(R.id.img_head);
        tv_name=findViewById(R.id.tv_name);
        tv_nickname=findViewById(R.id.tv_nickname);
        tv_desc=findViewById(R.id.tv_desc);
        img_desc=findViewById(R.id.img_desc);
        listView=findViewById(R.id.listView);
        LinearLayout linear_collection=findViewById(R.id.linear_collection);
        linear_collection.setOnClickListener(this);
        image_collection=findViewById(R.id.image_collection);
        tv_collection=findViewById(R.id.tv_collection);
        findViewById(R.id.btn_phone).setOnClickListener(this);
    }

    private void initView() {
        strings=new ArrayList<>();
        // Skill titles are copied in server order; an empty skill list gives an empty list view.
        for(int i=0;i<mExpertIntroductionModel.data.skill.size();i++){
            strings.add(mExpertIntroductionModel.data.skill.get(i).title);
        }
        adapter=new StringListAdapter2(this,strings);
        listView.setAdapter(adapter);
        // Called after setAdapter, since the height is computed from the adapter's rows.
        ListViewHeightUtil.setListViewHeightBasedOnChildren(listView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.image_left:
                finish();
                break;
            case R.id.linear_collection:
                // The same request toggles the collection either way. The response body is not
                // read: any success flips the local state and swaps the icon, label and colour,
                // and an error leaves them as they were.
                VolleyRequest.getInstance(this).getStringRequest(UrlUtil.DOLOVE + "?userid=" + getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0)
                        + "&expertsid=" + getIntent().getIntExtra("experts_id", 0), new HashMap(), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String result) {
                        if(isCollection){
                            isCollection=false;
                            image_collection.setImageResource(R.mipmap.taoxin1);
                            tv_collection.setText("收藏");
                            tv_collection.setTextColor(Color.parseColor("#FFAD42"));
                        }else{
                            isCollection=true;
                            image_collection.setImageResource(R.mipmap.taoxin0);
                            tv_collection.setText("取消");
                            tv_collection.setTextColor(Color.parseColor("#666666"));
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
                break;
            case R.id.btn_phone:
                // ACTION_CALL dials at once and needs the CALL_PHONE permission to be granted; until
                // it is, the tap asks for it, and the next tap calls.
                Intent intents = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "00000000000"));
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 identifies this permission request.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                } else {
                    startActivity(intents);
                }
                break;
        }
    }
}
