package fragments;

import android.app.Fragment;

import search.SearchHost;
import search.SearchListener;

/**
 * Fragment whose delegate comes from its activity, a {@link SearchHost.Provider}, asked with
 * the fragment's list id.
 */
public abstract class BaseFragment<T extends SearchListener> extends Fragment {

    @SuppressWarnings("unchecked")
    public T getController() {
        return (T) ((SearchHost.Provider) getActivity()).getSearchListener(getListId());
    }

    /**
     * The id the fragment was added or declared with.
     */
    public int getListId() {
        return getId();
    }

    public int getLoaderId() {
        return getListId();
    }
}
