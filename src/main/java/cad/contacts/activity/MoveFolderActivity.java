/*
 * Lets the user pick a destination folder for copying a file (type 1) or a folder (type 2) by
 * walking a folder tree. Each level is a new instance of this activity. The "path" extra builds up
 * the chosen folder names joined by "/", and at the top level it is absent. Every instance posts
 * the current path to fetch its folder list into folderModel. Tapping a row opens the next level
 * and passes on the user, project and type extras. The adapter's delete action instead sends the
 * copy request, with that row's folder as the destination.
 */
package cad.contacts.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.FolderModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.DividerItemDecoration;
import cad.contacts.adapter.MoveFolderListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * 复制文件或文件夹到选定的目录
 */

public class MoveFolderActivity extends BaseActivity implements View.OnClickListener {
    private MoveFolderListAdapter mMoveFolderListAdapter;
    private RecyclerView recyclerView;
    /**
     * Adapter positions index into this model's data list, which both click listeners and both
     * copy-parameter builders read.
     */
    private FolderModel folderModel;
    private TextView tv_center;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_folder);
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
        // The title shows the full path being browsed, and shows "复制到" only at the top level where
        // no path was passed.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("path"))) {
            tv_center.setText(getIntent().getStringExtra("path"));
        } else {
            tv_center.setText("复制到");
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void initView() {

        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.COPY_FILE_FOLDER, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {

                folderModel = GsonUtil.getInstance().fromJson(response, FolderModel.class);


                //给RecyclerView设置布局管理器
                recyclerView.setLayoutManager(new LinearLayoutManager(MoveFolderActivity.this));
                //给RecyclerView设置适配器
                mMoveFolderListAdapter = new MoveFolderListAdapter(MoveFolderActivity.this, folderModel.data);
                recyclerView.setAdapter(mMoveFolderListAdapter);
                //设置Item增加、移除动画
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.addItemDecoration(new DividerItemDecoration(MoveFolderActivity.this, LinearLayoutManager.VERTICAL));
                mMoveFolderListAdapter.setOnItemClickLitener(new MoveFolderListAdapter.OnItemClickLitener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(MoveFolderActivity.this, MoveFolderActivity.class);
                        // The title text tells the levels apart: at the top, tapping "A" gives
                        // path "A"; one level down under "A", tapping "B" gives "A/B".
                        if (tv_center.getText().toString().equals("复制到")) {
                            intent.putExtra("path", folderModel.data.get(position).folder_name);
                        } else {
                            intent.putExtra("path", getIntent().getStringExtra("path")
                                    + "/" + folderModel.data.get(position).folder_name);
                        }

                        intent.putExtra("user_phone", getIntent().getStringExtra("user_phone"));
                        intent.putExtra("project_id", getIntent().getIntExtra("project_id", 0));
                        // Only types 1 and 2 carry their extras forward; any other type sends
                        // neither, so the next level's type reads as 0.
                        if (getIntent().getIntExtra("type", 0) == 1) {
                            intent.putExtra("type", 1);
                            intent.putExtra("file_id", getIntent().getIntExtra("file_id", 0));

                        } else if (getIntent().getIntExtra("type", 0) == 2) {
                            intent.putExtra("type", 2);
                            intent.putExtra("folder_path", getIntent().getStringExtra("folder_path"));
                            intent.putExtra("folder_father", getIntent().getStringExtra("folder_father"));
                        }
                        startActivity(intent);
                    }
                });

                mMoveFolderListAdapter.setOnDeleteClickLitener(new MoveFolderListAdapter.OnDeleteClickListener() {
                    @Override
                    public void onDeleteClick(View view, int position) {
                        // The type picks the request: type 1 copies one file by id, type 2 copies
                        // a whole folder; any other type sends nothing. Both replies and errors
                        // are ignored, and the screen stays open.
                        if (getIntent().getIntExtra("type", 0) == 1) {

                            VolleyRequest.getInstance(MoveFolderActivity.this).postStringRequest(UrlUtil.COPY_FILE,
                                    getCopyParams(position), new VolleyRequest.onRequestListener() {
                                        @Override
                                        public void onSuccess(String response) {

                                        }

                                        @Override
                                        public void onError(VolleyError volleyError) {

                                        }
                                    });
                        } else if (getIntent().getIntExtra("type", 0) == 2) {
                            VolleyRequest.getInstance(MoveFolderActivity.this).postStringRequest(UrlUtil.COPY_FOLDER,
                                    getCopyFolderParams(position), new VolleyRequest.onRequestListener() {
                                        @Override
                                        public void onSuccess(String response) {

                                        }

                                        @Override
                                        public void onError(VolleyError volleyError) {

                                        }
                                    });
                        }
                    }
                });
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    private Map<String, String> getCopyFolderParams(int position) {
        Map<String, String> map = new HashMap<String, String>();
        // The user id comes from the "user" preferences, and "0" is sent if it was never stored.
        map.put("upload_user_id", "" + getSharedPreferences("user", Context.MODE_PRIVATE).getInt("user_id", 0));
        // The destination is the browsed path plus the chosen row, e.g. path "A" and row "B" give
        // "A/B"; at the top level it is just "B".
        if (!TextUtils.isEmpty(getIntent().getStringExtra("path"))) {
            map.put("copy_folder_path", getIntent().getStringExtra("path") + "/" + folderModel.data.get(position).folder_name);

        } else {
            map.put("copy_folder_path", folderModel.data.get(position).folder_name);
        }
        // The source folder and its parent come unchanged from the first level, since each level
        // forwards them for type 2.
        map.put("folder_path", getIntent().getStringExtra("folder_path"));
        map.put("project_id", "" + getIntent().getIntExtra("project_id", 0));
        // The phone value is sent under the key project_phone here, while the listing request uses
        // user_phone.
        map.put("project_phone", getIntent().getStringExtra("user_phone"));
        map.put("folder_father", getIntent().getStringExtra("folder_father"));
        return map;
    }

    private Map<String, String> getCopyParams(int position) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("upload_user_id", "" + getSharedPreferences("user", Context.MODE_PRIVATE).getInt("user_id", 0));
        if (!TextUtils.isEmpty(getIntent().getStringExtra("path"))) {
            // For a file copy, the destination is sent under folder_path and is built the same way
            // as in getCopyFolderParams.
            map.put("folder_path", getIntent().getStringExtra("path") + "/" + folderModel.data.get(position).folder_name);
        } else {
            map.put("folder_path", folderModel.data.get(position).folder_name);
        }
        // A missing file_id is sent as "0".
        map.put("file_id", "" + getIntent().getIntExtra("file_id", 0));
        return map;
    }

    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_phone", getIntent().getStringExtra("user_phone"));
        map.put("project_id", "" + getIntent().getIntExtra("project_id", 0));
        // The listing request uses the browsed "path", not the source folder; at the top level
        // this value is null.
        map.put("folder_path", getIntent().getStringExtra("path"));
        return map;
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered here; it closes just this level, so the user returns
        // to the parent folder's instance.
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
