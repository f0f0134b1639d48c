/*
 * Supplies the pages of the detail ViewPager. Each page is a PhotoFragment that PhotoInfoFragment
 * builds for its position, and it stays in registeredFragments until the pager destroys it.
 * getFragment therefore returns null for pages that are not alive. The page count follows
 * PhotoInfoActivity's photoGroupList.
 */
package com.midevo.ieileen.app.gallery.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.gallery.main.PhotoInfoFragment;
import com.midevo.ieileen.app.gallery.photofragment.PhotoFragment;

/**
 * 大图浏览中的ViewPager的Adapter
 */
public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    SparseArray<PhotoFragment> registeredFragments = new SparseArray<PhotoFragment>();

    public PhotoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        PhotoFragment fragment = PhotoInfoFragment.getInstance().createPhotoFragment(position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return PhotoInfoActivity.getInstance().photoGroupList.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Dropping the entry keeps getFragment from handing out a destroyed page.
        registeredFragments.remove(position);
    }

    public PhotoFragment getFragment(int position) {
        return registeredFragments.get(position);
    }

}
