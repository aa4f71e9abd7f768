package search;

/**
 * Hosts of fragments that take their delegate from the activity.
 */
public final class SearchHost {

    private SearchHost() {
    }

    /**
     * Implemented by the activity: gives each fragment its delegate by the fragment's list id.
     */
    public interface Provider {
        SearchListener getSearchListener(int listId);
    }
}
