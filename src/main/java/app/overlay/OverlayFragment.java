package app.overlay;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import overlay.CalloutBuilder;
import overlay.CalloutContainer;

/**
 * Fragment that displays callout overlays on top of the activity content.
 */
public class OverlayFragment extends Fragment implements OverlayHost {
    private CalloutContainer overlay;
    private ViewGroup rootView;

    /**
     * Removes the current overlay if it exists and then creates a new overlay.
     */
    private void recreateOverlay() {
        // Before onCreate rootView is null, so overlay stays null and show calls draw nothing.
        if (rootView != null) {
            rootView.removeView(overlay);
            // Each call builds a fresh container, so only one callout is ever attached at a time.
            overlay = new CalloutContainer(getActivity());
            rootView.addView(overlay);
        }
    }

    @Override
    public boolean isShowing() {
        return overlay != null && overlay.hasCallout();
    }

    @Override
    public void show(final View view, final String text) {
        recreateOverlay();
        if (overlay != null) {
            CalloutBuilder builder = new CalloutBuilder(view, text);
            // Outside touches are enabled only when there is a view to anchor to.
            builder.setOutsideTouchable(view != null);
            overlay.showCallout(builder);
        }
    }

    public void removeOverlay() {
        if (rootView != null) {
            rootView.removeView(overlay);
        }
        overlay = null;
    }

    /**
     * Show an overlay for the view specified by id
     *
     * @param id id of the view to show callout for
     * @param title title to show in the callout
     */
    public void showForView(int id, String title) {
        recreateOverlay();
        // May be null if the id is not in the activity layout; it is passed on unchecked.
        View view = getActivity().findViewById(id);
        if (overlay != null) {
            overlay.showCallout(new CalloutBuilder(view, title));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callouts are layered over the activity's content frame.
        rootView = (ViewGroup) getActivity().findViewById(android.R.id.content);
    }
}
