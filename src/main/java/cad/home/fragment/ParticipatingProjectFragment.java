/*
 * Shows the projects the current user takes part in as a three-column grid, loaded from the server
 * by a POST that carries the user_id stored in the private "user" preferences. Pull to refresh
 * repeats that load, and each edit to the search box sends a search request whose answer replaces
 * the grid. A floating button toggles the search box, whose width onClick and mHandler grow or
 * shrink in 50 dp steps through a chain of delayed messages. The fields data, layoutParams and
 * isShow are shared between the network callbacks, onClick and the handler.
 */
package cad.home.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cad.common.base.BaseFragment;
import cad.common.model.ProjectsModel;
import cad.common.utils.ConvertUtils;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.home.adapter.ProjectAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParticipatingProjectFragment extends BaseFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    /**
     * Null until the first response arrives; each successful load, refresh or search swaps in the
     * whole list from the response.
     */
    private List<ProjectsModel.ProjectBean> data;
    private ImageView floatingButton;
    private EditText edit_sousuo;
    /**
     * Built once in findViewById and handed to the search box on every animation step, with only
     * its width rewritten by the handler.
     */
    private RelativeLayout.LayoutParams layoutParams;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int isShow=0;//0搜索框隐藏，1搜索框显示
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_participating_project, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
       // Views are bound and listeners set before the request, so the success callback finds
       // recyclerView ready to fill.
       findViewById(view);
        VolleyRequest.getInstance(getContext()).postStringRequest(UrlUtil.USER_PARTICIPATE, getParams(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                ProjectsModel mProjectsModel= GsonUtil.getInstance().fromJson(response,ProjectsModel.class);
                data=mProjectsModel.data;
                initView();
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }
    /**
     * Reads user_id from the private "user" preferences, using 0 when the key is absent, and sends
     * it as a decimal string; a stored 42 becomes "42".
     */
    private Map<String,String> getParams(){
        Map<String, String> params=new HashMap<>();
        params.put("user_id",""+getActivity().getSharedPreferences("user",getActivity().MODE_PRIVATE)
                .getInt("user_id",0));
        return params;
    }
    /**
     * Same user_id as getParams plus the raw search text, which may be empty.
     */
    private Map<String,String> getSearchParams(String name){
        Map<String, String> params=new HashMap<>();
        params.put("user_id",""+getActivity().getSharedPreferences("user",getActivity().MODE_PRIVATE)
                .getInt("user_id",0));
        params.put("project_name",name);
        return params;
    }
    private void initView(){
        // Three columns scrolling vertically; set again on every call, so each load rebuilds the
        // layout manager together with the adapter.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),3,GridLayoutManager.VERTICAL,false));
        ProjectAdapter adapter=new ProjectAdapter(getContext(),data,1);
        recyclerView.setAdapter(adapter);
    }
    private void findViewById(View view){
       // A 50 by 50 dp box pinned to the bottom right, 16 dp from the right edge and 80 dp from
       // the bottom; the handler later changes only the width, so the height stays 50 dp.
       layoutParams=new RelativeLayout.LayoutParams(ConvertUtils.dp2px(getContext(),50),ConvertUtils.dp2px(getContext(),50));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.setMargins(0,0,ConvertUtils.dp2px(getContext(),16),ConvertUtils.dp2px(getContext(),80));

        recyclerView=(RecyclerView)view.findViewById(R.id.recyclerView);
        floatingButton=(ImageView)view.findViewById(R.id.floatingButton);
        floatingButton.setOnClickListener(this);

        edit_sousuo=(EditText)view.findViewById(R.id.edit_sousuo);
        edit_sousuo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String name = s.toString();
                // Runs after every edit, including one that empties the box; the user_id and the
                // Uri-encoded text go in the query string, and the same values also go in the
                // params map.
                VolleyRequest.getInstance(getContext()).getStringRequest(UrlUtil.PROJECT_SEARCH + "?user_id="
                        + getActivity().getSharedPreferences("user", getActivity().MODE_PRIVATE).getInt("user_id", 0) + "&project_name="+Uri.encode(s.toString()), getSearchParams(s.toString()), false, new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        // An answer for text the box no longer holds is dropped, so the grid
                        // shows the results for the current search text.
                        if (!name.equals(edit_sousuo.getText().toString())) return;
                        ProjectsModel mProjectsModel = GsonUtil.getInstance().fromJson(response, ProjectsModel.class);
                        // Each result replaces the list and initView builds a new adapter.
                        data = mProjectsModel.data;
                        initView();
                    }

                    @Override
                    public void onError(VolleyError volleyError) {

                    }
                });
            }
        });

        swipeRefreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        // Gives the refresh spinner the app's blue text color.
        swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorBlueText));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh repeats the first load with the same parameters.
                VolleyRequest.getInstance(getContext()).postStringRequest(UrlUtil.USER_PARTICIPATE, getParams(), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        ProjectsModel mProjectsModel= GsonUtil.getInstance().fromJson(response,ProjectsModel.class);
                        data=mProjectsModel.data;
                        initView();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    @Override
                    public void onError(VolleyError volleyError) {
                        // The spinner is stopped on failure too, otherwise it would keep turning.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.floatingButton:
                // Stays disabled until the last animation step re-enables it, so a second tap
                // cannot start another animation alongside the running one.
                floatingButton.setEnabled(false);
                Message message= Message.obtain();
                // what picks the direction and obj is the starting width as a multiple of 50 dp;
                // the first step runs 50 ms after the tap.
                switch (isShow){
                    case 0:
                        message.what=0;
                        message.obj=2;//搜索框展开动画
                        break;
                    case 1:
                        message.what=1;
                        message.obj=5;//搜索框收起动画
                        break;
                }
                mHandler.sendMessageDelayed(message,50);
                break;
        }
    }
    /**
     * Created without a Looper argument, so it runs on the Looper of the thread that creates the
     * fragment; each message draws one animation step and schedules the next one 50 ms later.
     */
    private Handler mHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Expanding from obj 2 gives widths of 100, 150, 200, 250 and 300 dp; at 6 the
                // state becomes shown and the button is re-enabled, and the message for 7 passes
                // neither check, which ends the chain.
                case 0:
                    if ((int)(msg.obj)<=6){
                        layoutParams.width=ConvertUtils.dp2px(getContext(),(int)msg.obj*50);
                        edit_sousuo.setLayoutParams(layoutParams);
                        Message message= Message.obtain();
                        message.what=0;
                        message.obj=(int)(msg.obj)+1;
                        mHandler.sendMessageDelayed(message,50);

                    }
                    if ((int)(msg.obj)==6){
                        isShow=1;
                        floatingButton.setEnabled(true);
                    }
                    break;
                // Collapsing from obj 5 gives widths of 250, 200, 150, 100 and 50 dp; at 1 the
                // state becomes hidden and the button comes back, and the message for 0 does
                // nothing, so the box rests at 50 dp.
                case 1:
                    if ((int)(msg.obj)>=1){
                        layoutParams.width=ConvertUtils.dp2px(getContext(),(int)msg.obj*50);
                        edit_sousuo.setLayoutParams(layoutParams);

                        Message message= Message.obtain();
                        message.what=1;
                        message.obj=(int)(msg.obj)-1;
                        mHandler.sendMessageDelayed(message,50);
                    }
                    if ((int)(msg.obj)==1){
                        isShow=0;
                        floatingButton.setEnabled(true);
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the rest of a running search box animation, which would touch the views after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
    }
}
