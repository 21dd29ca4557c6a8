/*
 * Browses one folder of a project. The launching intent carries the folder's JSON listing and its
 * path, project id, user phone, role and group id, and the screen shows subfolders and then two
 * file lists in three stacked RecyclerViews. Tapping a subfolder posts a query for it and opens
 * another instance of this screen on the reply, so each level of depth is a new activity on the
 * back stack. Folder changes (copy, delete, create) go to the server first, and only the success
 * callbacks change the local model and adapters. All error callbacks are empty, so a failed
 * request leaves the screen as it is.
 */
package cad.contacts.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.FolderListModel;
import cad.common.model.FolderModel;
import cad.common.utils.ConvertUtils;
import cad.common.utils.GsonUtil;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.DividerItemDecoration;
import cad.contacts.adapter.FileListAdapter;
import cad.contacts.adapter.FolderListAdapter2;
import cad.my.adapter.StringListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The three lists are sized by hand to fit all their rows, each row counted as 66dp plus a 1px
     * divider. Every change to a list's length must recompute that height.
     */
    private RecyclerView recyclerView_one, recyclerView_two, recyclerView_three;
    private TextView tv_center;
    /**
     * Menu choice from the folder action dialog, shared between the dialog's item clicks and its
     * confirm button. Each dialog starts it at 0 (copy).
     */
    private int position = 0;
    private FolderListAdapter2 mFolderListAdapter;
    private FileListAdapter mFileListAdapter, mFileListAdapter2;
    /**
     * Parsed once from the "data" extra. Its folder_name list backs the first adapter, and its
     * data and datas lists back the two file adapters, so each removal from these lists is
     * followed by a notify on the matching adapter.
     */
    private FolderListModel mFolderListModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);
        findViewById();
        initView();
    }

    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);
        tv_center.setText(getIntent().getStringExtra("path"));
        recyclerView_one = (RecyclerView) findViewById(R.id.recyclerView_one);
        recyclerView_two = (RecyclerView) findViewById(R.id.recyclerView_two);
        recyclerView_three = (RecyclerView) findViewById(R.id.recyclerView_three);
        findViewById(R.id.linear_create_folder).setOnClickListener(this);
    }

    /**
     * Builds the query for one subfolder by appending its name to this screen's path. For example,
     * path "root" and folder "docs" give folder_path "root/docs". The same joined string becomes
     * the child screen's "path" extra.
     */
    private Map<String, String> getFolderParams(int position) {
        Map<String, String> map = new HashMap<>();
        map.put("project_id", getIntent().getIntExtra("project_id", 0) + "");
        map.put("user_phone", getIntent().getStringExtra("user_phone"));
        map.put("folder_path", getIntent().getStringExtra("path") + "/" + mFolderListModel.folder_name.get(position).folder_name);
        return map;
    }

    private void initView() {
        // onCreate runs findViewById first, so all three RecyclerViews exist before the model is
        // attached here.
        mFolderListModel = GsonUtil.getInstance().fromJson(getIntent().getStringExtra("data"), FolderListModel.class);
        recyclerView_one.setLayoutManager(new LinearLayoutManager(this));
        mFolderListAdapter = new FolderListAdapter2(this, mFolderListModel.folder_name);
        recyclerView_one.setAdapter(mFolderListAdapter);
        ViewGroup.LayoutParams params = recyclerView_one.getLayoutParams();
        // Fixed height is rows × 66dp plus one pixel per divider between rows. If dp2px(66)
        // returns 132, three rows give 3 × 132 + 2 = 398 px. With no rows the sum is -1 (the value
        // of MATCH_PARENT), so it is kept at 0.
        params.height = Math.max(0, recyclerView_one.getAdapter().getItemCount() * ConvertUtils.dp2px(this, 66) + (recyclerView_one.getAdapter().getItemCount() - 1) * 1);
        recyclerView_one.setLayoutParams(params);
        recyclerView_one.setItemAnimator(new DefaultItemAnimator());
        recyclerView_one.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // The row index is captured at click time and read again in the reply to build the child
        // path.
        mFolderListAdapter.setOnItemClickLitener(new FolderListAdapter2.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, final int position) {
                VolleyRequest.getInstance(FolderActivity.this).postStringRequest(UrlUtil.FILE_QUERY, getFolderParams(position), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The reply becomes the child's "data" extra. Project, phone, group id and
                        // role are forwarded unchanged, so the next level can build the same requests.
                        Intent intent = new Intent(FolderActivity.this, FolderActivity.class);
                        intent.putExtra("data", response);
                        intent.putExtra("path", getIntent().getStringExtra("path") + "/" + mFolderListModel.folder_name.get(position).folder_name);
                        intent.putExtra("user_phone", getIntent().getStringExtra("user_phone"));
                        intent.putExtra("project_id", getIntent().getIntExtra("project_id", 0));
                        intent.putExtra("group_id", getIntent().getStringExtra("group_id"));
                        intent.putExtra("role", getIntent().getIntExtra("role", -1));
                        startActivity(intent);
                    }

                    // A failed query is ignored and no child screen opens.
                    @Override
                    public void onError(VolleyError volleyError) {

                    }
                });
            }
        });
        // Only a role extra of 0 gets the copy/delete menu. Any other value, including the -1
        // default when the extra is absent, shows an insufficient-permission toast.
        mFolderListAdapter.setOnDeleteClickLitener(new FolderListAdapter2.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(View view, final int position) {
                if (getIntent().getIntExtra("role", -1) == 0) {
                    List<String> stringList = new ArrayList<String>();
                    stringList.add("复制到");
                    stringList.add("删除");
                    showDialog(stringList, position);
                } else {
                    ToastUtils.showShortToastSafe(FolderActivity.this, "权限不足");
                }
            }
        });

        recyclerView_two.setLayoutManager(new LinearLayoutManager(this));
        // Both file adapters get the same project id, role and phone. The fourth argument, 0 here
        // and 1 for the third list, is the only difference between them.
        mFileListAdapter = new FileListAdapter(this, mFolderListModel.data, getIntent().getIntExtra("project_id", 0), 0, getIntent().getIntExtra("role", -1), getIntent().getStringExtra("user_phone"));
        recyclerView_two.setAdapter(mFileListAdapter);
        ViewGroup.LayoutParams params_two = recyclerView_two.getLayoutParams();
        params_two.height = Math.max(0, recyclerView_two.getAdapter().getItemCount() * ConvertUtils.dp2px(this, 66) + (recyclerView_two.getAdapter().getItemCount() - 1) * 1);
        recyclerView_two.setLayoutParams(params_two);
        recyclerView_two.setItemAnimator(new DefaultItemAnimator());
        recyclerView_two.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // The adapter reports the row to drop. The model list is trimmed before the notify, so the
        // count read by the height formula already excludes that row.
        mFileListAdapter.setOnDeleteClickListener(new FileListAdapter.OnDeleteClickListener() {
            @Override
            public void onClick(int position) {
                mFolderListModel.data.remove(position);
                mFileListAdapter.notifyItemRemoved(position);
                // The height is recomputed from the new count. For example, going from 4 rows to 3
                // removes one row height and one divider pixel.
                ViewGroup.LayoutParams params_two = recyclerView_two.getLayoutParams();
                params_two.height = Math.max(0, recyclerView_two.getAdapter().getItemCount() * ConvertUtils.dp2px(FolderActivity.this, 66) + (recyclerView_two.getAdapter().getItemCount() - 1) * 1);
                recyclerView_two.setLayoutParams(params_two);
            }
        });

        recyclerView_three.setLayoutManager(new LinearLayoutManager(this));
        mFileListAdapter2 = new FileListAdapter(this, mFolderListModel.datas, getIntent().getIntExtra("project_id", 0), 1, getIntent().getIntExtra("role", -1), getIntent().getStringExtra("user_phone"));
        recyclerView_three.setAdapter(mFileListAdapter2);
        ViewGroup.LayoutParams params_three = recyclerView_three.getLayoutParams();
        params_three.height = Math.max(0, recyclerView_three.getAdapter().getItemCount() * ConvertUtils.dp2px(this, 66) + (recyclerView_three.getAdapter().getItemCount() - 1) * 1);
        recyclerView_three.setLayoutParams(params_three);
        recyclerView_three.setItemAnimator(new DefaultItemAnimator());
        recyclerView_three.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // Same removal handling as the second list, applied to the datas list.
        mFileListAdapter2.setOnDeleteClickListener(new FileListAdapter.OnDeleteClickListener() {
            @Override
            public void onClick(int position) {
                mFolderListModel.datas.remove(position);
                mFileListAdapter2.notifyItemRemoved(position);
                ViewGroup.LayoutParams params_three = recyclerView_three.getLayoutParams();
                params_three.height = Math.max(0, recyclerView_three.getAdapter().getItemCount() * ConvertUtils.dp2px(FolderActivity.this, 66) + (recyclerView_three.getAdapter().getItemCount() - 1) * 1);
                recyclerView_three.setLayoutParams(params_three);
            }
        });
    }

    /**
     * Shows the action menu for the folder at index. The chosen action is kept in the position
     * field and carried out only when the confirm button is pressed.
     */
    private void showDialog(List<String> list, final int index) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The window attributes are edited before show, so the dialog opens at 80% of the display
        // width. For example, a 1080 px display gives 864 px.
        lp.width = (int) (display.getWidth() * 0.8); //设置宽度
        dialog.show();

        ListView listView = (ListView) dialogView.findViewById(R.id.listView);
        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.linear_list);

        // Short menus, such as the two-item copy/delete list, get a fixed 100dp block instead of
        // the layout's own height.
        if (list.size() <= 2) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(this, 100));
            linearLayout.setLayoutParams(params);
        }

        final StringListAdapter adapter = new StringListAdapter(this, list);
        listView.setAdapter(adapter);
        // Each menu starts on copy, so a choice left from another folder's menu does not act here.
        position = 0;
        adapter.setChangeColor(position);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setChangeColor(position);
                // Writes the activity field rather than the callback's own parameter, so the
                // confirm handler below sees the choice.
                FolderActivity.this.position = position;
            }
        });

        Button btn_determine = (Button) dialogView.findViewById(R.id.btn_determine);
        btn_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choice 0 starts MoveFolderActivity for the folder, and choice 1 deletes it on
                // the server. The dialog is dismissed right after either action starts, before any
                // reply arrives.
                switch (position) {
                    case 0:
                        Intent intent = new Intent(FolderActivity.this, MoveFolderActivity.class);
                        intent.putExtra("project_id", getIntent().getIntExtra("project_id", 0));
                        // The folder is described by its parent path and its bare name, with path
                        // sent empty and type set to 2.
                        intent.putExtra("path", "");
                        intent.putExtra("folder_father", getIntent().getStringExtra("path"));
                        intent.putExtra("folder_path", mFolderListModel.folder_name.get(index).folder_name);
                        intent.putExtra("user_phone", getIntent().getStringExtra("user_phone"));
                        intent.putExtra("type", 2);
                        startActivity(intent);
                        break;
                    case 1:
                        // The local list changes only after the server confirms the delete.
                        VolleyRequest.getInstance(FolderActivity.this).postStringRequest(UrlUtil.DEL_FOLDER, getDelFolderParams(index), new VolleyRequest.onRequestListener() {
                            @Override
                            public void onSuccess(String response) {
                                ToastUtils.showShortToastSafe(FolderActivity.this, "删除成功");
                                mFolderListModel.folder_name.remove(index);
                                mFolderListAdapter.notifyItemRemoved(index);
                                if (index != mFolderListModel.folder_name.size()) { // 如果移除的是最后一个，忽略
                                    // Rows after the removed one have moved up, so they are
                                    // rebound to their new positions. For example, deleting index
                                    // 1 of 5 leaves 4 rows and rebinds 3 rows starting at index 1.
                                    mFolderListAdapter.notifyItemRangeChanged(index, mFolderListModel.folder_name.size() - index);
                                }

                                // Shrinks the folder list by one row and one divider to match the
                                // new count.
                                ViewGroup.LayoutParams params = recyclerView_one.getLayoutParams();
                                params.height = Math.max(0, recyclerView_one.getAdapter().getItemCount() * ConvertUtils.dp2px(FolderActivity.this, 66) + (recyclerView_one.getAdapter().getItemCount() - 1) * 1);
                                recyclerView_one.setLayoutParams(params);
                            }

                            @Override
                            public void onError(VolleyError volleyError) {

                            }
                        });
                        break;
                }
                dialog.dismiss();
            }
        });

        ImageView image_guanbi = (ImageView) dialogView.findViewById(R.id.image_guanbi);
        image_guanbi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The delete request names the folder separately from its parent path. The phone comes from
     * the "user" preferences rather than from the intent, and is empty if none was saved.
     */
    private Map<String, String> getDelFolderParams(int index) {
        Map<String, String> map = new HashMap<>();
        map.put("user_phone", getSharedPreferences("user", MODE_PRIVATE).getString("user_phone", ""));
        map.put("folder_name", mFolderListModel.folder_name.get(index).folder_name);
        map.put("project_id", getIntent().getIntExtra("project_id", 0) + "");
        map.put("folder_path", getIntent().getStringExtra("path"));
        return map;
    }

    /**
     * Handles the create-folder row and the back arrow registered in findViewById.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_create_folder:
                showDialog();
                break;
            case R.id.image_left:
                finish();
                break;
        }
    }

    /**
     * Name-entry dialog for a new folder under the current path, using the same 80% width as the
     * action menu.
     */
    private void showDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (display.getWidth() * 0.8); //设置宽度
        dialog.show();

        final EditText dialog_edit = (EditText) dialogView.findViewById(R.id.dialog_edit);
        Button dialog_btn_determine = (Button) dialogView.findViewById(R.id.dialog_btn_determine);
        dialog_btn_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name does nothing and keeps the dialog open.
                if (!TextUtils.isEmpty(dialog_edit.getText().toString())) {
                    // Creates the folder, then in its success callback posts COPY_FILE_FOLDER for
                    // the current path. Because the calls are chained, that second request runs
                    // only after creation succeeded, and its reply replaces the folder list.
                    VolleyRequest.getInstance(FolderActivity.this).postStringRequest(UrlUtil.CREATE_FOLDER, getCreateFolder(dialog_edit.getText().toString()), new VolleyRequest.onRequestListener() {
                        @Override
                        public void onSuccess(String response) {
                            VolleyRequest.getInstance(FolderActivity.this).postStringRequest(UrlUtil.COPY_FILE_FOLDER, getParams_2(), new VolleyRequest.onRequestListener() {
                                @Override
                                public void onSuccess(String response) {
                                    // The reply's data list replaces folder_name entirely and a
                                    // new adapter is built on it. That adapter has no listeners,
                                    // so both click handlers are attached again below with the
                                    // same behaviour as in initView.
                                    mFolderListModel.folder_name = GsonUtil.getInstance().fromJson(response, FolderModel.class).data;
                                    mFolderListAdapter = new FolderListAdapter2(FolderActivity.this, mFolderListModel.folder_name);
                                    recyclerView_one.setAdapter(mFolderListAdapter);
                                    ViewGroup.LayoutParams params = recyclerView_one.getLayoutParams();
                                    params.height = Math.max(0, recyclerView_one.getAdapter().getItemCount() * ConvertUtils.dp2px(FolderActivity.this, 66) + (recyclerView_one.getAdapter().getItemCount() - 1) * 1);
                                    recyclerView_one.setLayoutParams(params);
                                    recyclerView_one.setItemAnimator(new DefaultItemAnimator());
                                    // initView gave the list its divider already.
                                    if (recyclerView_one.getItemDecorationCount() == 0) recyclerView_one.addItemDecoration(new DividerItemDecoration(FolderActivity.this, LinearLayoutManager.VERTICAL));
                                    mFolderListAdapter.setOnItemClickLitener(new FolderListAdapter2.OnItemClickLitener() {
                                        @Override
                                        public void onItemClick(View view, final int position) {
                                            VolleyRequest.getInstance(FolderActivity.this).postStringRequest(UrlUtil.FILE_QUERY, getFolderParams(position), new VolleyRequest.onRequestListener() {
                                                @Override
                                                public void onSuccess(String response) {
                                                    Intent intent = new Intent(FolderActivity.this, FolderActivity.class);
                                                    intent.putExtra("data", response);
                                                    intent.putExtra("path", getIntent().getStringExtra("path") + "/" + mFolderListModel.folder_name.get(position).folder_name);
                                                    intent.putExtra("user_phone", getIntent().getStringExtra("user_phone"));
                                                    intent.putExtra("project_id", getIntent().getIntExtra("project_id", 0));
                                                    intent.putExtra("group_id", getIntent().getStringExtra("group_id"));
                                                    intent.putExtra("role", getIntent().getIntExtra("role", -1));
                                                    startActivity(intent);
                                                }

                                                @Override
                                                public void onError(VolleyError volleyError) {

                                                }
                                            });
                                        }
                                    });
                                    mFolderListAdapter.setOnDeleteClickLitener(new FolderListAdapter2.OnDeleteClickListener() {
                                        @Override
                                        public void onDeleteClick(View view, final int position) {
                                            if (getIntent().getIntExtra("role", -1) == 0) {
                                                List<String> stringList = new ArrayList<String>();
                                                stringList.add("复制到");
                                                stringList.add("删除");
                                                showDialog(stringList, position);
                                            } else {
                                                ToastUtils.showShortToastSafe(FolderActivity.this, "权限不足");
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(VolleyError volleyError) {

                                }
                            });
                        }

                        @Override
                        public void onError(VolleyError volleyError) {

                        }
                    });
                    // Dismissed as soon as the request is sent, not when it succeeds.
                    dialog.dismiss();
                }
            }
        });

        ImageView image_guanbi = (ImageView) dialogView.findViewById(R.id.image_guanbi);
        image_guanbi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The new folder is sent as a bare name next to the current path, not as one joined path.
     */
    private Map<String, String> getCreateFolder(String name) {
        Map<String, String> map = new HashMap<>();
        map.put("project_id", getIntent().getIntExtra("project_id", 0) + "");
        map.put("folder_path", getIntent().getStringExtra("path"));
        map.put("folder_name", name);
        map.put("user_phone", getIntent().getStringExtra("user_phone"));
        return map;
    }

    /**
     * Carries the same project, phone and current path as the create request, without a name.
     */
    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        map.put("user_phone", getIntent().getStringExtra("user_phone"));
        map.put("project_id", getIntent().getIntExtra("project_id", 0) + "");
        map.put("folder_path", getIntent().getStringExtra("path"));
        return map;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
