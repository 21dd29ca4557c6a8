/*
 * Shows the settings screen: it wires the shared title bar and the row click targets, displays the
 * current cache size, and sends each tap in onClick to one action. Clearing the cache goes through
 * a confirmation dialog that calls DataCleanUtil and then re-reads the size. Checking for a new
 * version shows a panel and hides the title bar until the handler restores them. Logging out signs
 * out of the EMClient chat client first, and only on success wipes the "user" preferences and
 * starts LoginActivity in a fresh task.
 */
package cad.my.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.begin.activity.LoginActivity;
import cad.common.utils.DataCleanUtil;

import com.LandaRex.LandaRexSample.R;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

public class SettingActivity extends Activity implements View.OnClickListener{

    private LinearLayout new_version;
    private RelativeLayout title_layout;
    private SharedPreferences mSharedPreferences;
    /**
     * Editor for the private "user" preferences file; the logout success callback uses it to wipe
     * the stored values.
     */
    private SharedPreferences.Editor mEditor;
    private TextView data_size;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById();
        // The order matters: initView writes into data_size, which is only assigned inside
        // findViewById.
        initView();
    }

    /**
     * This is a no-argument overload, so the int-argument calls inside it still resolve to
     * Activity.findViewById; it also opens the preferences editor.
     */
    private void findViewById() {
        mSharedPreferences = getSharedPreferences("user",Activity.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        title_layout = (RelativeLayout)findViewById(R.id.title_layout);
        // The title bar layout ids are shared across screens, and each screen sets its own colour,
        // back arrow and title here.
        title_layout.setBackgroundColor(getResources().getColor(R.color.colorBlueText));

        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("设置");
        tv_center.setTextColor(Color.WHITE);
        tv_center.setVisibility(View.VISIBLE);

        LinearLayout data_clean = (LinearLayout)findViewById(R.id.data_clean);
        data_clean.setOnClickListener(this);
        data_size = (TextView)findViewById(R.id.data_size);
        Button btn_exit_login = (Button)findViewById(R.id.btn_exit_login);
        btn_exit_login.setOnClickListener(this);
        LinearLayout linear_new_version = (LinearLayout)findViewById(R.id.linear_new_version);
        linear_new_version.setOnClickListener(this);
        new_version = (LinearLayout)findViewById(R.id.new_version);
        LinearLayout linear_suggestions = (LinearLayout)findViewById(R.id.linear_suggestions);
        linear_suggestions.setOnClickListener(this);
    }

    /**
     * If the size lookup throws, the exception is only printed and data_size keeps the text from
     * the layout.
     */
    private void initView() {
        try {
            data_size.setText(DataCleanUtil.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_left:
                finish();
                break;
            case R.id.data_clean:
                showDialog();
                break;
            case R.id.linear_suggestions:
                Intent intent = new Intent(this,SuggestionsActivity.class);
                startActivity(intent);
                break;
            case R.id.linear_new_version:
                // Shows the new-version panel in place of the title bar for 1500 ms. The delayed
                // message with what = 1 makes the handler swap them back, and extra taps only
                // queue more identical restores.
                new_version.setVisibility(View.VISIBLE);
                title_layout.setVisibility(View.GONE);
                handler.sendEmptyMessageDelayed(1, 1500);
                break;
            case R.id.btn_exit_login:
                // The callbacks decide the outcome: only onSuccess clears local state and
                // navigates, while onError just logs and leaves the user on this screen.
                EMClient.getInstance().logout(false, new EMCallBack() {

                    @Override
                    public void onSuccess() {
                        // An Editor applies clear() before any put, whatever order they are called
                        // in, so after commit the file holds exactly two keys: isStartPage and
                        // isFirst, both false.
                        mEditor.clear();
                        mEditor.putBoolean("isStartPage",false);
                        mEditor.putBoolean("isFirst",false);
                        mEditor.commit();
                        Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                        // CLEAR_TASK with NEW_TASK removes this screen and the rest of the task,
                        // so pressing back from login cannot return to settings.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        Log.d("Lena_Moss", "退出聊天服务器成功！");
                    }

                    @Override
                    public void onProgress(int progress, String status) {

                    }

                    @Override
                    public void onError(int code, String message) {
                        Log.d("Lena_Moss", "退出聊天服务器失败！");
                    }
                });
                break;
        }
    }

    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread and
     * may touch views. Only what = 1 is acted on.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    new_version.setVisibility(View.GONE);
                    title_layout.setVisibility(View.VISIBLE);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The positive button clears the cache and re-reads the size, so the label shows what remains
     * afterwards. The neutral button only dismisses the dialog.
     */
    private void showDialog() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //清除缓存数据
                        try {
                            DataCleanUtil.clearAllCache(SettingActivity.this);
                            data_size.setText(DataCleanUtil.getTotalCacheSize(SettingActivity.this));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setTitle("是否清理数据缓存").create();
           dialog.show();
    }
}
