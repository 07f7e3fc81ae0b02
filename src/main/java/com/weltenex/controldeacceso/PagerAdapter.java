/*
 * Supplies the main screen's three pager pages, each taken from its fragment class's
 * getInstance(): position 0 gives control, 1 gives messages and 2 gives setup.
 */
package com.weltenex.controldeacceso;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of the main screen in tab order: control, messages, setup.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    public PagerAdapter(FragmentManager fm){
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                return ControlFragment.getInstance();
            case 1:
                return MenssagesFragment.getInstance();
            // Every position other than 0 or 1 falls through to setup, so getCount's 3 keeps the
            // pager to positions 0, 1 and 2.
            default:
                return SetupFragment.getInstance();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
