/*
 * Shows the saved versions of one project file as a list. The project id, user phone, folder path
 * and hidden file name are read from the launching intent and posted to the version-history
 * endpoint. The JSON reply is parsed into a HistoryFolderModel, and its data list is handed to a
 * FileListAdapter. When the adapter reports a delete, the row is removed from that same list. The
 * back arrow in the title bar closes the screen.
 */
package cad.contacts.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.HistoryFolderModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.DividerItemDecoration;
import cad.contacts.adapter.FileListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * 历史版本
 */

public class HistoryFolderActivity extends BaseActivity implements View.OnClickListener {
    private FileListAdapter mFileListAdapter;
    private RecyclerView recyclerView;
    /**
     * Holds the parsed reply; its data list is the same list the adapter shows, so edits to it
     * change the visible rows.
     */
    private HistoryFolderModel historyFolderModel;
    private TextView tv_center;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_folder);
        // Views must be looked up before initView runs, because the request callback writes into
        // recyclerView.
        findViewById();
        initView();
    }

    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        //左按钮
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);

        //中间
        tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);
        tv_center.setText("历史版本");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void initView() {

        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.VERSION_HISTORY, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {

                // The layout manager, adapter and decoration are only set after a successful
                // reply, so the list stays empty until then and after any error.
                historyFolderModel = GsonUtil.getInstance().fromJson(response, HistoryFolderModel.class);

                //给RecyclerView设置布局管理器
                recyclerView.setLayoutManager(new LinearLayoutManager(HistoryFolderActivity.this));
                //给RecyclerView设置适配器
                mFileListAdapter = new FileListAdapter(HistoryFolderActivity.this, historyFolderModel.data, getIntent().getIntExtra("project_id", 0), getIntent().getIntExtra("type", -1), 0, 0, getIntent().getStringExtra("user_phone"));
                // The adapter also gets project_id (default 0), type (default -1) and user_phone
                // from the intent; without a type extra it receives -1.
                recyclerView.setAdapter(mFileListAdapter);
                //设置Item增加、移除动画
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.addItemDecoration(new DividerItemDecoration(HistoryFolderActivity.this, LinearLayoutManager.VERTICAL));

                mFileListAdapter.setOnDeleteClickListener(new FileListAdapter.OnDeleteClickListener() {
                    @Override
                    public void onClick(int position) {
                        // The item leaves the shared list first and the adapter is told second, so
                        // its count already matches when only that row animates out.
                        historyFolderModel.data.remove(position);
                        mFileListAdapter.notifyItemRemoved(position);
                    }
                });
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<String, String>();
        // The int is turned into text; if the extra is missing, "0" is sent.
        map.put("project_id", "" + getIntent().getIntExtra("project_id", 0));
        // getStringExtra returns null when an extra is absent, so these entries can hold null
        // values.
        map.put("user_phone", getIntent().getStringExtra("user_phone"));
        map.put("folder_path", getIntent().getStringExtra("folder_path"));
        map.put("file_hidden_name", getIntent().getStringExtra("file_hidden_name"));
        return map;
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow registers this listener, so every other id falls through.
        switch (v.getId()) {
            case R.id.image_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
