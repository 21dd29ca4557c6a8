/*
 * Edits one text value for the caller and returns it. The type extra, 1 to 4, picks the title and
 * hint, and the text extra fills the field. On save, the text goes back under "data" with the type
 * as the result code. Any other type keeps the nickname title and sets no result.
 */
package cad.my.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LandaRex.LandaRexSample.R;

// 信息输入界面
public class InformationInputActivity extends Activity implements View.OnClickListener {
    private TextView tv_center,tv_hint;
    private ImageView imageView;
    private EditText editText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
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
        tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("更改昵称");
        tv_center.setTextColor(Color.WHITE);
        tv_center.setVisibility(View.VISIBLE);
        // Save button; its click builds the result in onClick.
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setText("保存");
        tv_right.setTextColor(Color.WHITE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);
        editText= (EditText) findViewById(R.id.edit);
        editText.setOnClickListener(this);
        imageView= (ImageView) findViewById(R.id.image);
        imageView.setOnClickListener(this);
        tv_hint = (TextView) findViewById(R.id.tv_hint);
    }

    private void initView() {
        // A missing text extra leaves the field empty, and the cursor then sits at position 0.
        editText.setText(getIntent().getStringExtra("text"));
        editText.setSelection(editText.getText().toString().length());//光标移动到文字最后
        // Type 1 keeps the title from findViewById and adds no hint; unknown types look the same.
        switch (getIntent().getIntExtra("type",0)) {
            case 1:
                tv_center.setText("更改昵称");
                break;
            case 2:
                tv_center.setText("更改年龄");
                tv_hint.setText("年龄的数字，不包括中文");
                break;
            case 3:
                tv_center.setText("联系方式");
                tv_hint.setText("联系方式为11位手机号，默认为注册手机号");
                break;
            case 4:
                tv_center.setText("邮箱地址");
                tv_hint.setText("\u2014个完整的邮箱地址：用户ID@邮箱服务商");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back finishes without setResult, so the caller gets RESULT_CANCELED and no data.
            case R.id.image_left:
                finish();
                break;
            case R.id.tv_right:
                Intent intent = new Intent();
                // The text is returned as typed; nothing checks it against the age, phone or email
                // hints.
                intent.putExtra("data", editText.getText().toString());
                switch (getIntent().getIntExtra("type",0)) {
                    case 1:
                        // Result codes 1 to 4 mirror the type, so a caller editing several fields
                        // can tell them apart by resultCode alone.
                        setResult(1, intent);
                        break;
                    case 2:
                        setResult(2, intent);
                        break;
                    case 3:
                        setResult(3, intent);
                        break;
                    case 4:
                        setResult(4, intent);
                        break;
                }
                finish();
                break;
            case R.id.image:
                // Clears the field but keeps the screen open.
                editText.setText("");
                break;
        }
    }
}
