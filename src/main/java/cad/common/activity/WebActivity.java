/*
 * Displays a web page in a WebView under a title bar, taking the title text and the address from
 * the launching Intent's "title" and "url" extras.
 */
package cad.common.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cad.common.base.BaseActivity;

import com.LandaRex.LandaRexSample.R;

/**
 * 网页页面：标题取 extra "title"，加载 extra "url"。
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only finishes this activity, returning to whichever screen started it.
                finish();
            }
        });
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText(getIntent().getStringExtra("title"));

        WebView webView = (WebView) findViewById(R.id.webView);
        // JavaScript is off by default in a WebView, so pages that rely on scripts need this
        // switch.
        webView.getSettings().setJavaScriptEnabled(true);
        // 页面内的链接继续在本页面打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
