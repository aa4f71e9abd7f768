package search;

/**
 * The delegate that a list or search fragment gets from its activity through
 * {@link SearchHost.Provider}.
 */
public interface SearchListener {
}
