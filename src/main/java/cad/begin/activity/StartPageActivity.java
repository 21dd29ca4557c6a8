/*
 * Shows a swipeable guide of text pages built from PAGES and lets the user leave it for
 * LoginActivity through a start button. The pager adapter makes one centered white TextView per
 * string, adds it to the pager container and returns that view itself as the page key. Because of
 * that, isViewFromObject is an identity check and destroyItem removes the same view. A page-change
 * listener shows the button only on the last page.
 */
package cad.begin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cad.common.base.BaseActivity;

import com.LandaRex.LandaRexSample.R;

/**
 * 首次启动的引导页：左右滑动浏览几页介绍，最后一页点击"立即体验"进入登录页。
 */
public class StartPageActivity extends BaseActivity {

    /**
     * Each string is one page, and the array length sets both the page count and which index
     * counts as last. The "\n\n" puts a blank line between the heading and the body line.
     */
    private static final String[] PAGES = {
            "随时随地看图纸\n\n手机上直接打开 DWG 图纸",
            "项目协同\n\n创建项目，邀请成员共享文件",
            "即时沟通\n\n好友、项目群聊，图纸问题随时讨论"
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);

        // Declared final so the anonymous page listener below can toggle its visibility.
        final Button btn_start = (Button) findViewById(R.id.btn_start);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
                // Finishing the guide keeps it off the back stack, so Back from the login screen
                // does not return here.
                finish();
            }
        });

        ViewPager guide_viewpager = (ViewPager) findViewById(R.id.guide_viewpager);
        guide_viewpager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(StartPageActivity.this);
                page.setGravity(Gravity.CENTER);
                page.setTextColor(Color.WHITE);
                page.setTextSize(20);
                page.setText(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        guide_viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // 只有最后一页显示进入按钮
                btn_start.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
