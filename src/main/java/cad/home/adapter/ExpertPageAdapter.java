/*
 * Pager adapter that pairs a prebuilt fragment for each industry with that industry's title for
 * the tab. The page count comes from the fragments and the titles come from data at the same
 * index, so both lists must be in the same order and data must be at least as long.
 */
package cad.home.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cad.common.model.IndustryModel;

import java.util.List;

/**
 * 专家支持页的分页适配器，标签标题取行业名称
 */
public class ExpertPageAdapter extends FragmentPagerAdapter {
    private List<IndustryModel.IndustryBean> data;
    private List<Fragment> fragments;

    public ExpertPageAdapter(FragmentManager fm, List<IndustryModel.IndustryBean> data, List<Fragment> fragments) {
        super(fm);
        this.data = data;
        // Both lists are held by reference, not copied.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return data.get(position).title;
    }
}
