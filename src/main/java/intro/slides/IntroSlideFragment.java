/*
 * Supplies the intro slideshow fragment. A nested builder stores an optional permission array and
 * a learn-more intent in the argument bundle, and createSlideshow and createControls supply a
 * ContactInfo slideshow and IntroNavigationView controls. onCreateView then reads those arguments
 * back and hands them to the slideshow view, so the arguments must be attached before the view is
 * created, which build() does.
 */
package intro.slides;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.ui.slideshow.Slideshow;

import app.bookmark.BookmarkTextView;
import app.slideshow.PhotoSlideshowFragment;

/**
 * Intro slideshow fragment that passes permissions and a learn-more intent to its slideshow.
 */
public class IntroSlideFragment extends PhotoSlideshowFragment
{
    public static class IntroSlideFragmentBuilder extends Builder {
        @Override
        public IntroSlideFragment build() {
            // build() attaches the inherited args bundle to the new fragment, so everything the
            // with… methods stored reaches onCreateView.
            final IntroSlideFragment fragment = new IntroSlideFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * A null array still creates the key, and onCreateView tests only containsKey, so null
         * would then be passed to setPermissions.
         */
        public IntroSlideFragmentBuilder withPermissions(String[] permissions)
        {
            args.putStringArray(KEY_PERMISSIONS, permissions);
            return this;
        }

        public IntroSlideFragmentBuilder withLearnIntent(Intent learnIntent)
        {
            // Unlike permissions, the learn intent is read back by value, so a missing or null
            // intent is simply skipped.
            args.putParcelable(KEY_LEARN, learnIntent);
            return this;
        }

    }

    /**
     * Shared by the builder, which writes these keys, and onCreateView, which reads them.
     */
    protected static final String KEY_PERMISSIONS = "IntroSlideFragment_permissions";
    protected static final String KEY_LEARN = "IntroSlideFragment_learn_intent";

    public static PhotoSlideshowFragment newInstance(Context context, Intent intent)
    {
        return newInstance(context, intent, new IntroSlideFragmentBuilder());
    }
    
    @Override
    protected Slideshow createSlideshow(Context context, AttributeSet attributes) {
        return new ContactInfo(context, attributes);
    }
    
    @Override
    protected BookmarkTextView createControls(Context context, AttributeSet attrs) {
        return new IntroNavigationView(context, attrs, 0, 0);
    }

    /**
     * Passes the permissions and learn intent from the arguments to the slideshow view.
     *
     * @param inflater                  The layout inflater to inflate the layout with.
     * @param container                 The container to inflate the layout into.
     * @param savedInstanceState         The saved instance state for restoring state.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final Bundle bundle = getArguments();
        // When the view is not a ContactInfo or there are no arguments, the view is returned
        // unchanged.
        if (view instanceof ContactInfo && bundle != null)
        {
            final ContactInfo slide = (ContactInfo) view;
            if (bundle.containsKey(KEY_PERMISSIONS))
            {
                slide.setPermissions(bundle.getStringArray(KEY_PERMISSIONS));
            }
            final Intent learn = bundle.getParcelable(KEY_LEARN);
            if (learn != null)
            {
                slide.setLearnIntent(learn);
            }
        }
        return view;
    }
}
