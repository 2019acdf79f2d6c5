// Stand-in for the support-v13 FragmentPagerAdapter (not served): pages are android.app fragments, each kept in the fragment manager once made.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager _fragmentManager;
    private FragmentTransaction _transaction;

    public FragmentPagerAdapter(FragmentManager fm) {
        _fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    private FragmentTransaction transaction() {
        if (_transaction == null)
            _transaction = _fragmentManager.beginTransaction();
        return _transaction;
    }

    /**
     * The support library names each page by getItemId and hides a new page's menu and
     * user-visible hint until setPrimaryItem. This stub names pages by position and does neither.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String name = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = _fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            transaction().attach(fragment);
        } else {
            fragment = getItem(position);
            transaction().add(container.getId(), fragment, name);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (_transaction != null) {
            _transaction.commitAllowingStateLoss();
            _transaction = null;
            _fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
