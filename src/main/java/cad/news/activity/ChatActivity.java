/*
 * Hosts one chat conversation. It builds the title bar from the launching intent, chooses the
 * right-hand icon by chat type, and adds an EaseChatFragment configured with the same chatType and
 * userId. The right icon opens either the contact's profile (type 1) or the project space (type
 * 2), both for a result. Whatever that screen returns, this activity reports result code 2 and
 * closes.
 */
package cad.news.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.contacts.activity.ProjectSpaceActivity;

import com.LandaRex.LandaRexSample.R;
import com.hyphenate.easeui.ui.EaseChatFragment;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        RelativeLayout title_layout = findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        ImageView image_left = findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = findViewById(R.id.tv_center);

        // The title uses the name extra and falls back to userId when the name is missing or
        // empty.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("name"))) {
            tv_center.setText(getIntent().getStringExtra("name"));
        } else {
            tv_center.setText(getIntent().getStringExtra("userId"));
        }
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);
        final ImageView image_right = findViewById(R.id.image_right);
        image_right.setImageResource(R.mipmap.wode_w);
        image_right.setVisibility(View.VISIBLE);
        image_right.setOnClickListener(this);
        // chatType defaults to 1 when absent; any value other than 1 or 2 keeps the wode_w icon
        // visible, but onClick then does nothing with it.
        switch (getIntent().getIntExtra("chatType", 1)) {
            case 1:
                image_right.setImageResource(R.mipmap.wode_w);
                // For type 1 the icon is hidden unless userId has exactly 11 characters.
                if (getIntent().getStringExtra("userId").length() != 11) {
                    image_right.setVisibility(View.GONE);
                }
                break;
            case 2:
                image_right.setImageResource(R.mipmap.fenlei0);
                break;
        }

        //聊天的内容的Fragment
        EaseChatFragment chatFragment = new EaseChatFragment();
        // 用chatFragment变量传一些你希望的参数
        Bundle args = new Bundle();
        // 会话类型
        args.putInt("chatType", getIntent().getIntExtra("chatType", 1));
        // 会话id;私聊为对方id
        args.putString("userId", getIntent().getStringExtra("userId"));
        // The arguments repeat chatType and userId from the intent, so the title, the icon and the
        // conversation all refer to the same chat.
        chatFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_left:
                finish();
                break;
            case R.id.image_right:
                switch (getIntent().getIntExtra("chatType", 1)) {
                    case 1:
                        Intent intent1 = new Intent(ChatActivity.this, FriendInformationActivity.class);
                        // The peer's userId is passed on under the key user_phone.
                        intent1.putExtra("user_phone", getIntent().getStringExtra("userId"));
                        startActivityForResult(intent1, 2);
                        break;
                    case 2:
                        Intent intent2 = new Intent(ChatActivity.this, ProjectSpaceActivity.class);
                        // project_id and type default to 0 when the launcher did not supply them;
                        // the group's userId goes through as group_id.
                        intent2.putExtra("project_id", getIntent().getIntExtra("project_id", 0));
                        intent2.putExtra("group_id", getIntent().getStringExtra("userId"));
                        intent2.putExtra("type", getIntent().getIntExtra("type", 0));
                        startActivityForResult(intent2, 2);
                        break;
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs on every return from the screens opened above, cancelled or not, so the caller
        // always receives result code 2 and this chat closes as well.
        setResult(2);
        finish();
    }
}
