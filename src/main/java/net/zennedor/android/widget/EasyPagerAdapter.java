package net.zennedor.android.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over a list of fragments. Being a FragmentPagerAdapter, it tags each page
 * "android:switcher:<pager id>:<position>", so restored pages can be found by that tag.
 */
public class EasyPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments = new ArrayList<>();

    public EasyPagerAdapter(FragmentManager fragmentManager)
    {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment)
    {
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    public Fragment getFragment(int position)
    {
        return fragments.get(position);
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }
}
