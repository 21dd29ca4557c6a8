/*
 * Lists a project's shared files and switches between two categories with a radio group. onCreate
 * builds the title bar and radio group first. initData then posts the current type together with
 * the user and the project id from the intent, and each reply for the tab still selected replaces
 * the list's layout manager and adapter. The type field is the shared state: the radio listener
 * sets it before calling initData, and getParams_2 reads it when building the request.
 */
package cad.contacts.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.model.FileModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.DividerItemDecoration;
import cad.contacts.adapter.SharedFolderListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * 共享文件夹
 */

public class SharedFolderActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private SharedFolderListAdapter adapter;
    private FileModel mFileModel;
    /**
     * "0" is sent for the drawing tab and "1" for the file tab; it starts at "0" to match the tab
     * checked in initView.
     */
    private String type="0";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_folder);

        // initView must run first, because initData's callback uses recyclerView, which initView
        // assigns.
        initView();
        initData();
    }

    private void initData() {
        // The tab this request is for; a reply that comes after another tab was chosen is dropped.
        final String sent = type;
        VolleyRequest.getInstance(SharedFolderActivity.this).postStringRequest(UrlUtil.SHARE_FILE, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                if (!sent.equals(type)) return;
                mFileModel = GsonUtil.getInstance().fromJson(response, FileModel.class);
                recyclerView.setLayoutManager(new LinearLayoutManager(SharedFolderActivity.this));
                // The adapter also receives the project id from the intent, the same string that
                // is sent as project_id in the request.
                adapter=new SharedFolderListAdapter(SharedFolderActivity.this,mFileModel.data,getIntent().getStringExtra("project_id"));
                recyclerView.setAdapter(adapter);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                // One divider for the list, however often a reply rebuilds it.
                if (recyclerView.getItemDecorationCount() == 0) recyclerView.addItemDecoration(new DividerItemDecoration(SharedFolderActivity.this, LinearLayoutManager.VERTICAL));
            }
            @Override
            public void onError(VolleyError error) {
                // The list no longer shows the other tab's files.
                if (sent.equals(type)) recyclerView.setAdapter(null);
            }
        });
    }

    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", "" + getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0));
        // Unlike user_id, project_id is taken as a string extra and passed on unchanged.
        map.put("project_id", getIntent().getStringExtra("project_id"));
        map.put("file_type", type);
        return map;
    }

    private void initView() {
        RelativeLayout title_layout = ((RelativeLayout) findViewById(R.id.title_layout));
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("共享文件夹");
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        // The drawing tab is checked before the listener is attached, so this does not trigger a
        // second load on top of the one onCreate starts.
        radioGroup.check(R.id.radio_drawing);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_drawing:
                        // Each tab change updates type first and then reloads, so the request
                        // carries the newly selected category.
                        type="0";
                        initData();
                        break;
                    case R.id.radio_file:
                        type="1";
                        initData();
                        break;
                }
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_left:
                finish();
                break;
        }
    }
}
