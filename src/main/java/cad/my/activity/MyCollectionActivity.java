/*
 * Shows the signed-in user's collected experts in a swipe list and opens an expert's introduction
 * screen when one is tapped. onCreate first sets up the title bar and list view, then sends a GET
 * to the collect endpoint with the stored user id both in the query string and in the parameter
 * map. On success the response's "data" object is parsed into an IndexskillModel, whose list is
 * stored in data before initView builds the adapter and click handler. The click handler reads the
 * same data list, so it exists only after a successful request; on a request error or a JSON
 * failure the list gets no adapter at all.
 */
package cad.my.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.ExpertModel;
import cad.common.model.IndexskillModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.SwipeListView;
import cad.home.activity.ExpertIntroductionActivity;
import cad.my.adapter.MyCollectionListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectionActivity extends BaseActivity implements View.OnClickListener {
    private SwipeListView listView;
    /**
     * Filled only by the success callback; item clicks index into it by position, so it must stay
     * the same list the adapter was built from.
     */
    private List<ExpertModel> data;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);
        findViewById();
        // The user id comes from the "user" preferences and defaults to 0 when absent, so a
        // missing login still sends a request, with userid=0.
        VolleyRequest.getInstance(this).getStringRequest(UrlUtil.COLLECT + "?userid=" + getSharedPreferences
                ("user", MODE_PRIVATE).getInt("user_id", 0), getParams_1(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The payload is nested: only the "data" object is handed to Gson, and
                    // IndexskillModel's own data field holds the list. A response without "data"
                    // throws JSONException, which is caught below and leaves the screen empty.
                    JSONObject object = new JSONObject(response).getJSONObject("data");
                    IndexskillModel mIndexskillModel = GsonUtil.getInstance().fromJson(object.toString(),IndexskillModel.class);
                    data = mIndexskillModel.data;
                    initView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    private void initView() {
        MyCollectionListAdapter adapter = new MyCollectionListAdapter(this,data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyCollectionActivity.this, ExpertIntroductionActivity.class);
                // The adapter was built from data, so the list position maps straight to the same
                // expert here.
                intent.putExtra("experts_id",data.get(position).experts_id);
                startActivity(intent);
            }
        });
    }

    /**
     * Carries the same user id as the query string, turned into a String by concatenation; the 0
     * default becomes "0".
     */
    private Map<String, String> getParams_1() {
        Map<String, String> map = new HashMap<>();
        map.put("userid", getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0) + "");
        return map;
    }


    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(getResources().getColor(R.color.colorBlueText));
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("我的收藏");
        tv_center.setTextColor(Color.WHITE);
        tv_center.setVisibility(View.VISIBLE);

        listView = (SwipeListView) findViewById(R.id.listView);

    }

    @Override
    public void onClick(View v) {
        // Only the back arrow registers this listener, so any other id is ignored.
        switch (v.getId()) {
            case R.id.image_left:
                finish();
                break;
        }
    }
}
