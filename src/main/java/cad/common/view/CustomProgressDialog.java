/*
 * Builds a loading dialog in code: a vertical, centered layout with a spinning ProgressBar above a
 * white message line, on a rounded, mostly opaque black background. Instances come only from
 * createDialog, and setMessage changes the text after creation.
 */
package cad.common.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cad.common.utils.ConvertUtils;

import com.LandaRex.LandaRexSample.R;

/**
 * 网络请求时显示的加载框：转圈 + 一行提示文字。
 */
public class CustomProgressDialog extends Dialog {

    private TextView mMessageView;

    private CustomProgressDialog(Context context) {
        super(context, R.style.dialog);
        // The content gets 20dp of padding, and the message gets half of that above it to separate
        // it from the spinner.
        int padding = ConvertUtils.dp2px(context, 20);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        // Alpha 204 of 255 makes the background 80 percent opaque.
        background.setColor(Color.argb(204, 0, 0, 0));
        background.setCornerRadius(ConvertUtils.dp2px(context, 8));
        layout.setBackgroundDrawable(background);

        layout.addView(new ProgressBar(context));
        mMessageView = new TextView(context);
        mMessageView.setTextColor(Color.WHITE);
        mMessageView.setPadding(0, padding / 2, 0, 0);
        layout.addView(mMessageView);

        setContentView(layout);
        // Outside taps are ignored, but the back key can still cancel the dialog unless the caller
        // changes that.
        setCanceledOnTouchOutside(false);
    }

    public static CustomProgressDialog createDialog(Context context) {
        return new CustomProgressDialog(context);
    }

    public void setMessage(String message) {
        mMessageView.setText(message);
    }
}
