/*
 * Supplies the login screen's pager with fragments from a caller-owned list and gives each
 * position a fixed tab title.
 */
package cad.begin.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 登录页的两个标签：账号密码登录、手机验证登录。
 */
public class LoginPageAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"账号密码登录", "手机验证登录"};
    private List<Fragment> list;

    public LoginPageAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The list must hold at most two fragments, because titles are read by the same position
        // from the two-entry TITLES array.
        return TITLES[position];
    }
}
