/*
 * Shows the current user's projects in a three-column grid, loaded by a POST to
 * UrlUtil.PROJECT_MEMBER with the user_id from the "user" preferences. The same request runs when
 * the view is created and on pull-to-refresh, and each success replaces data and builds a new
 * adapter. The floating button opens a dialog whose two items set type. Confirming with type 1
 * opens NewProjectActivity through the activity's startActivityForResult with request code 2, and
 * type 2 opens SelectAgentActivity. Closing the dialog in any way resets type to 0.
 */
package cad.home.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cad.common.base.BaseFragment;
import cad.common.model.ProjectsModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.home.activity.NewProjectActivity;
import cad.home.adapter.ProjectAdapter;
import cad.my.activity.SelectAgentActivity;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页下的最下面的容器，放置“我的项目”
 */
public class MyProjectFragment extends BaseFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private ProjectAdapter adapter;
    private ImageView floatingButton;// 悬浮按钮
    /**
     * Replaced as a whole on every successful response; initView hands the new list to a new
     * adapter.
     */
    private List<ProjectsModel.ProjectBean> data ;
    private Dialog dialog;
    private TextView item1, item2;
    /**
     * showDialog sets this to 1, and the dialog's dismiss listener sets it back to 0.
     */
    private int type = 0;// 记录悬浮按钮创建的类型，1为创建项目，2为选择代理界面
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_project, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be found before the request, because the success callback's initView uses
        // recyclerView.
        findViewById(view);
        // 请求服务端的项目列表
        VolleyRequest.getInstance(getContext()).postStringRequest(UrlUtil.PROJECT_MEMBER, getParams(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                ProjectsModel mProjectsModel = GsonUtil.getInstance().fromJson(response, ProjectsModel.class);
                data = mProjectsModel.data;
                initView();
            }

            @Override
            public void onError(VolleyError volleyError) {
            }
        });

    }

    private Map<String, String> getParams(){
        Map<String, String> map = new HashMap<>();
        // The int user_id becomes a string form field. If the key is absent, "0" is sent.
        map.put("user_id", ""+getActivity().getSharedPreferences("user",getActivity().MODE_PRIVATE).getInt("user_id",0));
        return map;
    }

    private void initView(){
        // Runs after every successful load, each time building a new layout manager and adapter
        // rather than updating the old ones.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),3, GridLayoutManager.VERTICAL,false));
        adapter  = new ProjectAdapter(getContext(), data, 0);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 找到控件
     * @param view
     */
    private void findViewById(View view){
        recyclerView= (RecyclerView) view.findViewById(R.id.recyclerView);
        floatingButton = (ImageView) view.findViewById(R.id.floatingButton);
        floatingButton.setOnClickListener(this);
        swipeRefreshLayout  = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorBlueText));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {// 在刷新的时候请求服务器来更新数据
                VolleyRequest.getInstance(getContext()).postStringRequest(UrlUtil.PROJECT_MEMBER, getParams(), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        ProjectsModel mProjectsModel = GsonUtil.getInstance().fromJson(response, ProjectsModel.class);
                        data = mProjectsModel.data;
                        initView();
                        // The refresh spinner is stopped on success and on error, so it stops
                        // whichever way the request ends.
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

    /**
     * 点击事件
     * @param view
     */
    @Override
    public void onClick(View view) {
        // item1 and item2 choose the dialog's type and swap the highlight colour, btn_determine
        // acts on the chosen type, image_guanbi closes the dialog, and floatingButton opens it.
        switch (view.getId()){
            case R.id.item1:
                type = 1;
                item1.setTextColor(Color.parseColor("#449CFF"));
                item2.setTextColor(Color.parseColor("#444444"));
                break;
            case R.id.item2:
                type = 2;
                item1.setTextColor(Color.parseColor("#444444"));
                item2.setTextColor(Color.parseColor("#449CFF"));
                break;
            case R.id.image_guanbi:
                dialog.dismiss();
                break;
            case R.id.btn_determine:
                // Starting through getActivity() sends the result with code 2 to the activity
                // rather than to this fragment. With type 0 neither branch runs and the dialog is
                // only dismissed.
                if(1==type){
                    Intent intent = new Intent(getActivity(), NewProjectActivity.class);
                    intent.putExtra("project_founder","0");
                    getActivity().startActivityForResult(intent, 2);
                }
                if(2==type){
                    Intent intent = new Intent(getActivity(), SelectAgentActivity.class);
                    startActivity(intent);
                }
                // Dismissing triggers the OnDismissListener, which resets type to 0 for the next
                // dialog.
                dialog.dismiss();
                break;
            case R.id.floatingButton:
                showDialog();
                break;
        }
    }

    private void showDialog(){
        // A new dialog view is inflated each time, and item1 and item2 are repointed to its views,
        // so onClick always recolours the latest dialog.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_establish, null);
        item1= (TextView) view.findViewById(R.id.item1);
        item1.setOnClickListener(this);
        item2= (TextView) view.findViewById(R.id.item2);
        item2.setOnClickListener(this);
        Button btn_determine = (Button) view.findViewById(R.id.btn_determine);
        btn_determine.setOnClickListener(this);
        ImageView image_guanbi = (ImageView) view.findViewById(R.id.image_guanbi);
        image_guanbi.setOnClickListener(this);

        // Each dialog opens with the first item preselected, so confirming without a choice takes
        // the type 1 path.
        type = 1;
        item1.setTextColor(Color.parseColor("#449CFF"));
        item2.setTextColor(Color.parseColor("#444444"));

        dialog = new Dialog(getContext(), R.style.dialog);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        WindowManager m =  getActivity().getWindowManager();
        Display d =m.getDefaultDisplay(); // 获取屏幕宽、高
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Gives the window 80% of the display width; for example, a 1080 pixel wide display gives
        // 864 pixels.
        p.width = (int) (d.getWidth()*0.8);    // 宽度设置为屏幕的0.8
        dialog.show();
        // Fires for every dismissal, whether by the close icon, the confirm button, or the system
        // dismissing the dialog, so type returns to 0 each time.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                type = 0;
            }
        });
    }

}
