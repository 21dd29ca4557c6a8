/*
 * Shows two lists of agent relations for the logged-in user and lets rows be deleted on the
 * server. Tab 0 loads from AGENT_USER_QUERY and hides the add button, while tab 1, the tab shown
 * first, loads from AGENT_QUERY and shows it. Both tabs share the fields data, adapter and tab.
 * setTabSelection records the tab, restyles the header and posts a request, and that request's
 * success callback builds a new adapter over the parsed list. The add button opens
 * SelectContactsActivity with the type extra set to "agent".
 */
package cad.my.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.AgentModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.SwipeListView;
import cad.contacts.adapter.ListAgentManagerAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//添加代理人
public class AddAgentManagerActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_my_agent, tv_agent_my, tv_right;
    private View my_agent_xian, agent_my_xian;
    private SwipeListView listView;
    private ListAgentManagerAdapter adapter;
    /**
     * Rows on screen; a successful load replaces this list with the parsed one, and the delete
     * callbacks read whichever list was assigned last.
     */
    private List<AgentModel.AgentBean> data = new ArrayList<>();
    /**
     * Selected tab, 0 or 1; every request callback compares it with the tab it was started for
     * before touching data or the list.
     */
    private int tab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_agent_manager);
        // Views must be bound before initView, because setTabSelection styles them and its
        // callbacks fill listView.
        findViewById();
        initView();
    }

    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(getResources().getColor(R.color.colorBlueText));
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("代理人中心");
        tv_center.setTextColor(Color.WHITE);
        tv_center.setVisibility(View.VISIBLE);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setText("添加");
        tv_right.setTextColor(Color.WHITE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);
        tv_my_agent = (TextView) findViewById(R.id.tv_my_agent);
        tv_my_agent.setOnClickListener(this);
        this.tv_agent_my = (TextView) findViewById(R.id.tv_agent_my);
        tv_agent_my.setOnClickListener(this);
        my_agent_xian = findViewById(R.id.my_agent_xian);
        agent_my_xian = findViewById(R.id.agent_my_xian);
        this.listView = (SwipeListView) findViewById(R.id.listView);
    }

    private void initView() {
        // Opens on tab 1, so AGENT_QUERY is the first request and the add button starts out
        // visible.
        setTabSelection(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_my_agent:
                setTabSelection(0);
                break;
            case R.id.tv_agent_my:
                setTabSelection(1);
                break;
            case R.id.image_left:
                finish();
                break;
            case R.id.tv_right://点击添加按钮添加代理人
                // Only reachable on tab 1, since tab 0 sets this button to GONE.
                Intent intent=new Intent(this,SelectContactsActivity.class);
                intent.putExtra("type","agent");
                startActivity(intent);
                break;
        }
    }

    /**
     * Greys both labels and hides both underlines, so setTabSelection can then highlight just the
     * chosen tab.
     */
    private void resetView() {
        tv_my_agent.setTextColor(Color.parseColor("#444444"));
        my_agent_xian.setVisibility(View.INVISIBLE);
        tv_agent_my.setTextColor(Color.parseColor("#444444"));
        agent_my_xian.setVisibility(View.INVISIBLE);
    }

    /**
     * Each switch fires a fresh request and, on success, replaces data and builds a new adapter;
     * nothing cancels an earlier request, so a late reply for the tab no longer selected is dropped.
     */
    private void setTabSelection(int i) {
        tab = i;
        resetView();
        switch (i) {
            case 0:
                tv_my_agent.setTextColor(Color.parseColor("#449CFF"));
                my_agent_xian.setVisibility(View.VISIBLE);
                // Tab 0 offers no add action.
                tv_right.setVisibility(View.GONE);
                VolleyRequest.getInstance(this).postStringRequest(UrlUtil.AGENT_USER_QUERY, getParams_2(), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        if (tab != 0) return;
                        // The parsed list replaces data as a whole instead of being merged, and a
                        // new adapter is set on listView on each load.
                        AgentModel model = GsonUtil.getInstance().fromJson(response, AgentModel.class);
                        data = model.data;
                        adapter = new ListAgentManagerAdapter(AddAgentManagerActivity.this, data, new ListAgentManagerAdapter.OnSetAgentManagerClickListener() {
                            @Override
                            public void onClick(final int position) {
                                // The row is taken while position still matches the list the user
                                // tapped.
                                final AgentModel.AgentBean agent = data.get(position);
                                // getDelParams reads agent_id from data at the same position, so
                                // the request names the tapped row as long as data has not changed
                                // in between.
                                VolleyRequest.getInstance(AddAgentManagerActivity.this).postStringRequest(UrlUtil.DEL_USER_AGENT, getDelParams(position), new VolleyRequest.onRequestListener() {
                                    @Override
                                    public void onSuccess(String response) {
                                        // The row clicked is removed by itself, not by its index,
                                        // only after the server confirms the delete, so the local
                                        // list matches the server even when another row went first.
                                        data.remove(agent);
                                        adapter.updateListView(data);
                                    }

                                    // A failed delete keeps the row and shows nothing to the user.
                                    @Override
                                    public void onError(VolleyError error) {

                                    }
                                });
                            }
                        });
                        listView.setAdapter(adapter);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (tab != 0) return;
                        // data only becomes non-empty through a successful load, which also sets
                        // adapter, so this size check keeps updateListView from running on a null
                        // adapter.
                        if (data != null && data.size() > 0) {
                            data.clear();
                            adapter.updateListView(data);
                        }
                    }
                });
                break;
            case 1:
                tv_agent_my.setTextColor(Color.parseColor("#449CFF"));
                agent_my_xian.setVisibility(View.VISIBLE);
                tv_right.setVisibility(View.VISIBLE);
                // Same flow as tab 0 against AGENT_QUERY; both branches rebuild the shared
                // adapter, so changes to one usually belong in the other.
                VolleyRequest.getInstance(this).postStringRequest(UrlUtil.AGENT_QUERY, getParams_2(), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        if (tab != 1) return;
                        AgentModel model = GsonUtil.getInstance().fromJson(response, AgentModel.class);
                        data = model.data;
                        adapter = new ListAgentManagerAdapter(AddAgentManagerActivity.this, data, new ListAgentManagerAdapter.OnSetAgentManagerClickListener() {
                            @Override
                            public void onClick(final int position) {
                                final AgentModel.AgentBean agent = data.get(position);
                                VolleyRequest.getInstance(AddAgentManagerActivity.this).postStringRequest(UrlUtil.DEL_USER_AGENT, getDelParams(position), new VolleyRequest.onRequestListener() {
                                    @Override
                                    public void onSuccess(String response) {
                                        // Removes the captured row object, as in tab 0.
                                        data.remove(agent);
                                        adapter.updateListView(data);
                                    }

                                    @Override
                                    public void onError(VolleyError error) {

                                    }
                                });
                            }
                        });
                        listView.setAdapter(adapter);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (tab != 1) return;
                        if (data != null && data.size() > 0) {
                            data.clear();
                            adapter.updateListView(data);
                        }
                    }
                });
                break;
        }
    }

    /**
     * position indexes the current data; an index past its end throws IndexOutOfBoundsException.
     */
    private Map<String, String> getDelParams(int position) {
        Map<String, String> map = new HashMap<>();
        // Appending "" turns agent_id into its string form for the form body.
        map.put("agent_id", data.get(position).agent_id + "");
        return map;
    }

    /**
     * Both tabs post this same body.
     */
    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        // user_id is read from the "user" preferences; if none is stored, "0" is sent.
        map.put("user_id", getSharedPreferences("user", Context.MODE_PRIVATE).getInt("user_id", 0) + "");
        return map;
    }

}
