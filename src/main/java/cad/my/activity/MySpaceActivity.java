/*
 * Shows the user's storage usage with an animated ring, plus the projects the user belongs to.
 * onCreate starts two independent POST requests that carry the same user_id map: one for space
 * data (UserSpaceModel) that feeds initView, and one for projects (ProjectsModel) that fills the
 * list. initView writes the text fields and then starts a message chain on mHandler that raises
 * the ring from 0 up to user_proportion, one step every 20 ms. Coming back from a project space
 * screen reloads the project list, and the right title button opens the expansion screen.
 */
package cad.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.ProjectsModel;
import cad.common.model.UserSpaceModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;
import cad.common.view.TasksCompletedView;
import cad.contacts.activity.ProjectSpaceActivity;
import cad.my.adapter.MySpaceListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class MySpaceActivity extends BaseActivity implements View.OnClickListener {
    private TasksCompletedView tasksCompleted;
    private ListView listView;
    private CircleImageView img_dian;
    private TextView tv_space;
    private TextView tv_time;
    private TextView tv_space_number;
    /**
     * Set only by the space request's success callback. The handler reads user_proportion from it
     * on every tick, so the animation may start only after this is assigned, and initView is the
     * only place that starts it.
     */
    private UserSpaceModel mUserSpaceModel;
    private MySpaceListAdapter adapter;

    /**
     * Each message carries the next percentage in obj. While that value is at most
     * user_proportion, it is drawn and obj + 1 is posted 20 ms later. With a proportion of 30, the
     * values 0 through 30 are drawn over about 620 ms, and the message carrying 31 ends the chain.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // obj holds a boxed Integer, so the cast unboxes it; a proportion below 0
                    // would stop the chain before anything is drawn.
                    if ((int) msg.obj <= mUserSpaceModel.data.user_proportion) {
                        tasksCompleted.setProgress((int) msg.obj);
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = (int) msg.obj + 1;
                        mHandler.sendMessageDelayed(message, 20);
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_space);
        findViewById();


        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.USER_SPACE, getParams_1(), new VolleyRequest
                .onRequestListener() {
            @Override
            public void onSuccess(String response) {
                mUserSpaceModel = GsonUtil.getInstance().fromJson(response, UserSpaceModel.class);
                initView();
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });

        // This request does not wait for the space request, so either response may arrive first;
        // the two update separate views.
        projectMember();

    }

    private void projectMember() {
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.PROJECT_MEMBER, getParams_1(), new VolleyRequest
                .onRequestListener() {
            @Override
            public void onSuccess(String response) {
                // Declared final so the click listener can index the same list the new adapter
                // shows.
                final ProjectsModel mProjectsModel = GsonUtil.getInstance().fromJson(response, ProjectsModel.class);
                // Every successful response builds a fresh adapter, so a reload after
                // onActivityResult replaces the whole list instead of appending to it.
                adapter = new MySpaceListAdapter(MySpaceActivity.this, mProjectsModel.data);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(MySpaceActivity.this, ProjectSpaceActivity.class);
                        intent.putExtra("project_id", mProjectsModel.data.get(position).project_id);
                        intent.putExtra("group_id", mProjectsModel.data.get(position).group_id);
                        intent.putExtra("project_name", mProjectsModel.data.get(position).project_name);
                        intent.putExtra("type", 0);
                        // Request code 2 and type 0 are passed as they are; onActivityResult does
                        // not check either code.
                        startActivityForResult(intent, 2);
                    }
                });
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs on every return from an activity started for a result, whatever the request or
        // result code, so the project list is always fetched again.
        projectMember();
    }

    private Map<String, String> getParams_1() {
        Map<String, String> map = new HashMap<>();
        // Both requests on this screen use this map, keyed "user_id"; the 0 default is sent as "0"
        // when no user is stored.
        map.put("user_id", getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0) + "");
        return map;
    }

    private void findViewById() {
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("我的空间");
        tv_center.setVisibility(View.VISIBLE);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setText("扩容");
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);
        tasksCompleted = (TasksCompletedView) findViewById(R.id.tasksCompleted);
        img_dian = (CircleImageView) findViewById(R.id.img_dian);
        tv_space = (TextView) findViewById(R.id.tv_space);
        tv_space_number = (TextView) findViewById(R.id.tv_space_number);
        listView = (ListView) findViewById(R.id.listView);
        tv_time = (TextView) findViewById(R.id.tv_time);

    }

    private void initView() {
        tv_time.setText("剩余天数：" + mUserSpaceModel.data.day);
        // Shows the remaining percentage: with user_proportion 30 the text is "70".
        tv_space.setText(100 - (mUserSpaceModel.data.user_proportion) + "");
        tv_space_number.setText(mUserSpaceModel.data.user_actual_space + " / " + mUserSpaceModel.data
                .user_space);
        // When usage is exactly 0 the dot image is hidden; in every other case it keeps its layout
        // visibility.
        if (mUserSpaceModel.data.user_proportion == 0) {
            img_dian.setVisibility(View.GONE);
        }

        // The first message starts the chain at 0; each later step is posted by handleMessage
        // itself.
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = 0;
        mHandler.sendMessageDelayed(msg, 20);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_left:
                finish();
                break;
            case R.id.tv_right:
                Intent intent = new Intent(MySpaceActivity.this, ExpansionActivity.class);
                startActivity(intent);
                break;
        }
    }
}
