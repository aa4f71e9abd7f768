package app.compose;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;


import util.sparse.SparseObjectMap;

/**
 * A pager adapter over framework fragments. Each page's fragment is added to the fragment manager
 * under its page title, so a recreated pager finds it again; a page may carry a secondary
 * fragment, which subclasses attach and detach with it.
 */
public abstract class FragmentPagerBase extends PagerAdapter {

    public interface OnFragmentAttachedListener {
        void onFragmentAttached(Fragment fragment);
    }

    private final FragmentManager fragmentManager;
    /** Whether a page leaving the pager keeps its fragment (detached) instead of removing it. */
    private final boolean retainFragments;
    private final SparseObjectMap<Fragment> fragments = new SparseObjectMap<>();
    private FragmentTransaction transaction;
    private Fragment primaryItem;
    private OnFragmentAttachedListener attachedListener;

    protected FragmentPagerBase(FragmentManager fragmentManager, boolean retainFragments) {
        this.fragmentManager = fragmentManager;
        this.retainFragments = retainFragments;
    }

    public abstract Fragment getItem(int position);

    protected abstract String getPageTitle(Fragment fragment);

    public abstract boolean isCursorValid();

    protected void attachSecondary(FragmentTransaction transaction, Fragment fragment) {
    }

    protected void detachSecondary(FragmentTransaction transaction, Fragment fragment) {
    }

    /**
     * Called for a page whose fragment was found again in the fragment manager.
     */
    protected void clearChild(Fragment fragment) {
    }

    public SparseObjectMap<Fragment> getFragments() {
        return fragments;
    }

    public Fragment getFragmentAt(int position) {
        return fragments.get(position);
    }

    public boolean isPrimaryItem(Fragment fragment) {
        return fragment != null && fragment == primaryItem;
    }

    public void setOnFragmentAttachedListener(OnFragmentAttachedListener listener) {
        attachedListener = listener;
    }

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        if (fragment.isAdded() || fragment.isDetached()) {
            if (fragment.isDetached()) {
                transaction().attach(fragment);
            }
            clearChild(fragment);
        } else {
            transaction().add(container.getId(), fragment, getPageTitle(fragment));
            attachSecondary(transaction(), fragment);
        }
        if (fragment != primaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        fragments.put(position, fragment);
        if (attachedListener != null) {
            attachedListener.onFragmentAttached(fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragments.get(position) == fragment) {
            fragments.remove(position);
        }
        if (retainFragments) {
            transaction().detach(fragment);
        } else {
            detachSecondary(transaction(), fragment);
            transaction().remove(fragment);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
