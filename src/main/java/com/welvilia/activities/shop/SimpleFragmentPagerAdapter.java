/*
 * Supplies the three tabs of the shop screen: position 0 builds a ShopFragment and position 1 a
 * DecksFragment, both for the current user's id from Utills.getMyId, while any other position
 * builds a PowerUpsFragment.
 */
package com.welvilia.activities.shop;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welvilia.Utills;

public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;

    public SimpleFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new ShopFragment(mContext, Utills.getMyId(mContext));
        } else if (position == 1) {
            return new DecksFragment(mContext, Utills.getMyId(mContext));
        }
        return new PowerUpsFragment(mContext);
    }

    @Override
    public int getCount() {
        return 3;
    }

    /**
     * Titles follow the same positions as getItem; positions outside 0 to 2 have no title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Shop";
            case 1:
                return "Decks";
            case 2:
                return "Power-ups";
            default:
                return null;
        }
    }
}
