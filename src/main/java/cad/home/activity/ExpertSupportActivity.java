/*
 * Fetches the industry list and builds one tab per industry over a pager whose swiping is turned
 * off, so pages change only through the tabs. The first page is always the expert home fragment,
 * and each further industry gets a page built from its industry_id. The right title icon opens
 * SearchExpertActivity.
 */
package cad.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cad.common.base.BaseActivity;
import cad.common.model.IndustryModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.NoScrollViewPager;
import cad.home.adapter.ExpertPageAdapter;
import cad.home.fragment.ExpertHomePageFragment;
import cad.home.fragment.ExpertOtherPageFragment;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpertSupportActivity extends BaseActivity implements View.OnClickListener {
    private TabLayout tabLayout;
    private NoScrollViewPager viewPager;
    private ExpertPageAdapter adapter;
    private List<Fragment> fragments;
    private IndustryModel mIndustryModel;
    /**
     * Industries as returned; index 0 is covered by the home fragment rather than an industry
     * page.
     */
    private List<IndustryModel.IndustryBean> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_support);
        findViewById();
        // initView runs only on success; on error no tabs or pages are created.
        VolleyRequest.getInstance(this).getStringRequest(UrlUtil.INDUSTRY, new HashMap(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String result) {
                mIndustryModel = GsonUtil.getInstance().fromJson(result, IndustryModel.class);
                data=mIndustryModel.data;
                initView();
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private void findViewById() {
        RelativeLayout title_layout = findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(getResources().getColor(R.color.colorBlueText));
        ImageView image_left = findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        ImageView image_right = findViewById(R.id.image_right);
        image_right.setVisibility(View.VISIBLE);
        image_right.setOnClickListener(this);
        ImageView image_center=findViewById(R.id.image_center);
        image_center.setVisibility(View.VISIBLE);
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.viewPager);
        // Turns off swiping, leaving the tabs as the only way to switch pages.
        viewPager.setNoScroll(true);
    }


    private void initView() {
        fragments = new ArrayList<>();
        fragments.add(new ExpertHomePageFragment());
        // The loop starts at 1 because the home fragment takes index 0. With 5 industries this
        // gives 5 fragments, one per data entry; empty data still yields the single home fragment.
        for (int i=1;i<data.size();i++) {
            fragments.add(ExpertOtherPageFragment.newInstance(data.get(i).industry_id));
        }
        adapter = new ExpertPageAdapter(getSupportFragmentManager(), data, fragments);
        viewPager.setAdapter(adapter);
        // Called after setAdapter so the tabs are created from the adapter's pages.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_left:
                finish();
                break;
            case R.id.image_right:
                Intent intent=new Intent(this,SearchExpertActivity.class);
                startActivity(intent);
                break;
        }
    }
}
