/*
 * Lists the users returned by the agent user query for the current user, and hands the tapped one
 * to the new-project screen as its agent. onCreate sets up the title bar and list view, then
 * initView posts the query with the stored user id. On success the parsed list replaces data, and
 * a new adapter and a click listener are attached to it. A tap starts NewProjectActivity with the
 * chosen user's details and then closes this picker; a request error leaves the list empty.
 */
package cad.my.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.AgentModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.home.activity.NewProjectActivity;
import cad.my.adapter.ListAgentAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectAgentActivity extends BaseActivity implements View.OnClickListener {
    private ListView listView;
    /**
     * Starts as an empty list and is replaced as a whole by the parsed response; clicks read the
     * replaced list, which is the one the adapter shows.
     */
    private List<AgentModel.AgentBean> data = new ArrayList<>();
    private ListAgentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_agent);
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
        tv_center.setText("代理创建");
        tv_center.setTextColor(Color.WHITE);
        tv_center.setVisibility(View.VISIBLE);

        listView = (ListView) findViewById(R.id.listView);
    }

    private void initView() {
        // Despite its name this method only sends the request; the views change only in the
        // callback.
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.AGENT_USER_QUERY, getParams_1(), new VolleyRequest
                .onRequestListener() {
            @Override
            public void onSuccess(String response) {
                data = GsonUtil.getInstance().fromJson(response, AgentModel.class).data;
                adapter = new ListAgentAdapter(SelectAgentActivity.this, data);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(SelectAgentActivity.this, NewProjectActivity.class);
                        // The founder flag is always "1" here; the remaining extras are copied
                        // from the tapped agent.
                        intent.putExtra("project_founder", "1");
                        intent.putExtra("agent_phone", data.get(position).user_phone);
                        intent.putExtra("user_name", data.get(position).user_name);
                        intent.putExtra("user_portrait", data.get(position).user_portrait);
                        // user_id is turned into a String by concatenation, so the receiving
                        // screen has to read agent_id as a String extra.
                        intent.putExtra("agent_id", data.get(position).user_id + "");
                        intent.putExtra("first_project", data.get(position).first_project);
                        startActivity(intent);
                        // Finishing straight after starting the new screen takes the picker off
                        // the back stack, so going back skips it.
                        finish();
                    }
                });
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_left:
                finish();
                break;
        }
    }

    /**
     * The 0 default is sent as "0" when no user is stored in preferences.
     */
    private Map<String, String> getParams_1() {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0) + "");
        return map;
    }
}
