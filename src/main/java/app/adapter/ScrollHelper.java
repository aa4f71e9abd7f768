package app.adapter;

/**
 * Told where a list navigator has scrolled to.
 */
public interface ScrollHelper {

    void scrollTo(int position);

    void reset();
}
