/*
 * Shows the friend requests handed over by the launching intent in a SwipeListView; no request is
 * made here, and the back arrow only finishes the activity.
 */
package cad.contacts.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.model.FriendRequestModel;
import cad.common.view.SwipeListView;
import cad.contacts.adapter.NewFriendListAdapter;

import com.LandaRex.LandaRexSample.R;

public class NewFriendActivity extends Activity implements View.OnClickListener {

    private SwipeListView listView;
    private NewFriendListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friend);
        findViewById();
        initView();
    }

    /**
     * Styles the title bar with a blue background and a fixed white title, and binds the list.
     */
    private void findViewById() {
        RelativeLayout title_layout = findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        ImageView image_left = findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = findViewById(R.id.tv_center);
        tv_center.setText("新的好友");
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);
        listView = findViewById(R.id.listView);
    }

    private void initView() {
        // The intent must carry a FriendRequestModel under "data". getSerializableExtra returns
        // null when that extra is absent, and the cast and the .data access both depend on it
        // being present.
        adapter = new NewFriendListAdapter(this, ((FriendRequestModel) getIntent().getSerializableExtra("data")).data);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_left:
                finish();
                break;
        }
    }
}
