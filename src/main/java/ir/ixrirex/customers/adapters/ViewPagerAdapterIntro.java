/*
 * Supplies five intro pages to a ViewPager, creating IntroFragment pages numbered 1 to 5 for
 * positions 0 to 4 and appending each created fragment to IntroActivity.arrayIntroFrgs. Returning
 * POSITION_NONE makes the pager drop and rebuild its pages whenever notifyDataSetChanged is
 * called.
 */
package ir.ixrirex.customers.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ir.ixrirex.customers.activities.IntroActivity;
import ir.ixrirex.customers.fragments.IntroFragment;

public class ViewPagerAdapterIntro extends FragmentStatePagerAdapter {

    public ViewPagerAdapterIntro(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        IntroFragment frg = IntroFragment.newInstance(position + 1);
        IntroActivity.arrayIntroFrgs.add(frg);
        return frg;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return  "\u2022";
    }
}
