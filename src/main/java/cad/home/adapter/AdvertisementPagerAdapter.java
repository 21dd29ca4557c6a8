/*
 * Feeds a ViewPager with advertisement banner pages, one per AdvBean, each showing an image loaded
 * by Glide with a fallback picture on error. Tapping a page opens a web page when isopen is 1 or
 * an expert introduction when it is 2, and other values do nothing. Each page's View is added to
 * the container and returned as its own key; isViewFromObject matches that key by identity and
 * destroyItem removes it.
 */
package cad.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cad.common.activity.WebActivity;
import cad.common.model.AdvModel;
import cad.home.activity.ExpertIntroductionActivity;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 首页轮播图介绍页面适配器
 */
public class AdvertisementPagerAdapter extends PagerAdapter {

    private Context context;
    private List<AdvModel.AdvBean> advList;
    private LayoutInflater inflater;

    public AdvertisementPagerAdapter(Context context, List<AdvModel.AdvBean> advList) {

        this.advList = advList;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return advList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Inflated without a parent, so the root layout parameters in the XML are not applied;
        // addView below gives the page the container's default ones.
        View view = inflater.inflate(R.layout.item_advertisement_pager, null);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        Glide.with(context).load(advList.get(position).image).error(R.mipmap.img_error).into(image);
        //跳转
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // WebActivity receives the banner title and the banner link under the url extra.
                if (advList.get(position).isopen == 1) {//网页
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("title", advList.get(position).title);
                    intent.putExtra("url", advList.get(position).link);
                    context.startActivity(intent);
                } else if (advList.get(position).isopen == 2) {//专家
                    Intent intent = new Intent(context, ExpertIntroductionActivity.class);
                    intent.putExtra("experts_id", advList.get(position).experts_id);
                    context.startActivity(intent);
                }
            }
        });

        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
