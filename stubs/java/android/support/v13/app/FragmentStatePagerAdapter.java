/*
 * Stand-in for support-v13's FragmentStatePagerAdapter, which no registry here serves. A small
 * working adapter over support-v4's PagerAdapter: each page is an android.app.Fragment that is
 * added to the pager when the page is made and removed when it is destroyed. The page in front
 * gets the user-visible hint. Page state is not saved.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final Map<Integer, Fragment> pages = new HashMap<>();
    private FragmentTransaction transaction;
    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = pages.get(position);
        if (page != null) {
            return page;
        }
        // Unlike support-v13, which keeps the saved state of a destroyed page and hands it to the
        // fragment made again for that position, a page made again here starts from getItem with
        // no state.
        page = getItem(position);
        page.setMenuVisibility(false);
        page.setUserVisibleHint(false);
        pages.put(position, page);
        pending().add(container.getId(), page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (pages.get(position) == page) {
            pages.remove(position);
        }
        if (page == primary) {
            primary = null;
        }
        pending().remove(page);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (page == primary) {
            return;
        }
        if (primary != null) {
            primary.setMenuVisibility(false);
            primary.setUserVisibleHint(false);
        }
        if (page != null) {
            page.setMenuVisibility(true);
            page.setUserVisibleHint(true);
        }
        primary = page;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction pending() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }
}
