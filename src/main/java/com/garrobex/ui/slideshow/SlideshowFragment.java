package com.garrobex.ui.slideshow;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.bookmark.BookmarkStyleables;
import app.bookmark.BookmarkTextView;
import app.bookmark.SlideshowIds;

/**
 * Fragment that shows a Slideshow with paging controls. It is configured either from layout XML
 * attributes, when inflated from a layout, or from an arguments bundle made by Builder. The XML
 * path wins, because onCreateView builds nothing once the slideshow exists.
 */
public class SlideshowFragment extends Fragment {

  /**
   * Created once, in onInflate or on the first onCreateView, and then returned by every later
   * onCreateView.
   */
  protected Slideshow slideshow;

  @Override
  public void onInflate(final Context context, final AttributeSet attrs, final Bundle savedInstanceState) {
    super.onInflate(context, attrs, savedInstanceState);
    // Created before the attributes are read because the background attribute is applied to it
    // directly.
    slideshow = createSlideshow(context, attrs);
    // Without the bottom-gravity attribute the controls keep the gravity this LayoutParams starts
    // with.
    final ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
    layoutParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
    if (attrs != null) {
      // The same attribute set is read again by createControls below, so one XML element
      // configures both the slideshow and its controls.
      final TypedArray a = context.obtainStyledAttributes(attrs, BookmarkStyleables.attrsAll);
      if (a.hasValue(BookmarkStyleables.modeNone)) {
        // The hasValue check keeps a slideshow with no such attribute from having its background
        // reset. A value that is not a resource reference yields 0 here, which clears the
        // background.
        slideshow.setBackgroundResource(a.getResourceId(BookmarkStyleables.modeNone, 0));
      }
      if (a.hasValue(BookmarkStyleables.modeFull)) {
        // Only a true value moves the controls to the bottom. False leaves the existing gravity
        // rather than forcing the top.
        layoutParams.gravity = a.getBoolean(BookmarkStyleables.modeFull, false) ?
                Gravity.BOTTOM :
                layoutParams.gravity;
      }
      // The TypedArray must be recycled once read. Every value is taken out above, so nothing
      // reads it after this.
      a.recycle();
    }
    // The controls get the same attributes and are added only after the slideshow's own attributes
    // are applied.
    slideshow.addView(createControls(context, attrs), layoutParams);
  }

  /**
   * Called with the layout's attributes when inflated from XML and with null when built from
   * arguments. Because it is protected, a subclass may return its own controls.
   */
  protected BookmarkTextView createControls(final Context context, final AttributeSet attrs) {
    return new BookmarkTextView(context, attrs, 0, 0);
  }

  /**
   * An id that names no resource in this build (the 0x7f04 attr ids, which this build's aapt
   * cannot pin) is treated like an absent key, so that setting keeps its default.
   */
  private static boolean isResource(final Resources resources, final int id) {
    try {
      resources.getResourceTypeName(id);
      return true;
    } catch (Resources.NotFoundException e) {
      return false;
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Inflation from XML has already built the slideshow in onInflate, so the arguments bundle is
    // ignored in that case.
    if (slideshow == null) {
      final Context context = inflater.getContext();
      (slideshow = createSlideshow(context, null)).setId(SlideshowIds.slideshow);
      final Bundle args = getArguments();
      // With no arguments the slideshow is returned bare, with no controls and no slides.
      if (args != null) {
        // This is always "SlideshowFragment", even in a subclass, because it names this class
        // literally. It therefore matches the keys that Builder writes.
        final String prefix = SlideshowFragment.class.getSimpleName();
        final Resources resources = getResources();
        if (args.containsKey(prefix + "_background") && isResource(resources, args.getInt(prefix + "_background"))) {
          // Must be a valid resource id. getResourceTypeName throws Resources.NotFoundException
          // for any other value, including 0.
          int background = args.getInt(prefix + "_background");
          String resourceTypeName = resources.getResourceTypeName(background);
          // An attribute reference is resolved to the resource it points at.
          if ("attr".equals(resourceTypeName)) {
            // The resolved id's type is read again, so an attribute that points at a colour is
            // still treated as a colour below.
            background = Slideshow.resolveAttributeResource(context, background);
            resourceTypeName = resources.getResourceTypeName(background);
          }
          // A colour resource is read as a colour int. Any other type, such as a drawable, goes to
          // setBackgroundResource.
          if ("color".equals(resourceTypeName)) {
            slideshow.setBackgroundColor(ContextCompat.getColor(context, background));
          } else {
            slideshow.setBackgroundResource(background);
          }
        }
        // Built without attributes, so only the keys present below change it from its defaults. An
        // absent key leaves that setting untouched.
        final BookmarkTextView controls = createControls(context, null);
        if (args.containsKey(prefix + "_back_button_dimension")) {
          controls.setBackButtonDimension(args.getInt(prefix + "_back_button_dimension"));
        }
        if (args.containsKey(prefix + "_forward_button_dimension")) {
          controls.setForwardButtonDimension(args.getInt(prefix + "_forward_button_dimension"));
        }
        if (args.containsKey(prefix + "_back_button_drawable")) {
          controls.setBackButtonDrawable(args.getInt(prefix + "_back_button_drawable"));
        }
        if (args.containsKey(prefix + "_forward_button_drawable")) {
          controls.setForwardButtonDrawable(args.getInt(prefix + "_forward_button_drawable"));
        }
        if (args.containsKey(prefix + "_back_button_text")) {
          controls.setBackButtonText(args.getInt(prefix + "_back_button_text"));
        }
        if (args.containsKey(prefix + "_forward_button_text")) {
          controls.setForwardButtonText(args.getInt(prefix + "_forward_button_text"));
        }
        // A raw colour int takes precedence. When both keys are present, the colour-resource key
        // is never read.
        if (args.containsKey(prefix + "_back_button_foreground_color")) {
          controls.setBackButtonForegroundColor(args.getInt(prefix + "_back_button_foreground_color"));
        } else if (args.containsKey(prefix + "_back_button_foreground_color_resource")
            && isResource(resources, args.getInt(prefix + "_back_button_foreground_color_resource"))) {
          int color = args.getInt(prefix + "_back_button_foreground_color_resource");
          // Same resolution as the slideshow background: an attribute reference is followed to the
          // resource it names.
          String resourceTypeName = resources.getResourceTypeName(color);
          if ("attr".equals(resourceTypeName)) {
            color = Slideshow.resolveAttributeResource(context, color);
            resourceTypeName = resources.getResourceTypeName(color);
          }
          // A resolved id that is not a colour resource is skipped, and the back button keeps its
          // default colour.
          if ("color".equals(resourceTypeName)) {
            controls.setBackButtonForegroundColor(ContextCompat.getColor(context, color));
          }
        }
        // Same precedence as the back button: a raw colour int beats the colour-resource key.
        if (args.containsKey(prefix + "_forward_button_foreground_color")) {
          controls.setForwardButtonForegroundColor(args.getInt(prefix + "_forward_button_foreground_color"));
        } else if (args.containsKey(prefix + "_forward_button_foreground_color_resource")
            && isResource(resources, args.getInt(prefix + "_forward_button_foreground_color_resource"))) {
          int color = args.getInt(prefix + "_forward_button_foreground_color_resource");
          String resourceTypeName = resources.getResourceTypeName(color);
          if ("attr".equals(resourceTypeName)) {
            color = Slideshow.resolveAttributeResource(context, color);
            resourceTypeName = resources.getResourceTypeName(color);
          }
          // A non-colour resource is skipped, and the forward button keeps its default colour.
          if ("color".equals(resourceTypeName)) {
            controls.setForwardButtonForegroundColor(ContextCompat.getColor(context, color));
          }
        }
        if (args.containsKey(prefix + "_back_button_padding")) {
          controls.setBackButtonPadding(args.getInt(prefix + "_back_button_padding"));
        }
        if (args.containsKey(prefix + "_forward_button_padding")) {
          controls.setForwardButtonPadding(args.getInt(prefix + "_forward_button_padding"));
        }
        if (args.containsKey(prefix + "_bookmark_layout_width")) {
          controls.setBookmarkLayoutWidth(args.getInt(prefix + "_bookmark_layout_width"));
        }
        if (args.containsKey(prefix + "_bookmark_layout_height")) {
          controls.setBookmarkLayoutHeight(args.getInt(prefix + "_bookmark_layout_height"));
        }
        if (args.containsKey(prefix + "_bookmark_background")) {
          controls.setBookmarkBackground(args.getInt(prefix + "_bookmark_background"));
        }
        if (args.containsKey(prefix + "_bookmark_foreground")) {
          controls.setBookmarkForeground(args.getInt(prefix + "_bookmark_foreground"));
        }
        final ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
        layoutParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
        // getBoolean returns false for an absent key, so the controls stay at the default gravity
        // unless Builder set the flag.
        if (args.getBoolean(prefix + "_controls_at_bottom")) {
          layoutParams.gravity = Gravity.BOTTOM;
        }
        // The controls are added before the slides are set, in the same order as the XML path.
        slideshow.addView(controls, layoutParams);
        // Any resource key that Builder never wrote arrives here as 0, because getInt defaults to
        // 0 for an absent key.
        slideshow.resolveInitialResources(Slideshow.resolveSlideResources(context, args.getInt(prefix + "_layout_resources"),
                args.getInt(prefix + "_background_resources"),
                args.getInt(prefix + "_image_resources"),
                args.getInt(prefix + "_title_resources"),
                args.getInt(prefix + "_subtitle_resources")));
      }
    }
    return slideshow;
  }

  protected Slideshow createSlideshow(final Context context, final AttributeSet attrs) {
    throw null;
  }

  /**
   * Build an arguments bundle that can be used with {@link SlideshowFragment}.
   */
  public static class Builder {

    /**
     * The bundle under construction.
     */
    protected final Bundle args;

    /**
     * Create a default builder of slideshow fragment arguments.
     */
    public Builder() {
      // Starts empty, and keys are only added by the setters below. An unset property is simply
      // absent, which onCreateView reads as "leave the default".
      args = new Bundle();
    }

    /**
     * Build the slideshow fragment.
     */
    public SlideshowFragment build() {
      throw null;
    }

    /**
     * Add the resource identifier of each of the layouts that should be used to display the slides in the slideshow.
     *
     * @param layoutResources The identifier of either an array of integers or a single integer.
     */
    public Builder layoutResources(final int layoutResources) {
      // The key must match the one read in onCreateView. Both are built from the same simple class
      // name plus suffix.
      args.putInt(SlideshowFragment.class.getSimpleName() + "_layout_resources", layoutResources);
      return this;
    }

    /**
     * Add the layout resources from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder layoutResources(final Intent intent, final int defaultValue) {
      // Intent extras use the same key names as the fragment arguments, so an Intent can carry
      // these values verbatim. A present extra wins even if it is 0.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_layout_resources")) {
        // The default is returned only if the extra exists but is not an int.
        return layoutResources(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_layout_resources", defaultValue));
      }
      // A default of 0 counts as "no value" and leaves the key absent. For example, no extra and
      // default 0 adds nothing, while an extra of 0 is stored as 0.
      if (defaultValue != 0) {
        return layoutResources(defaultValue);
      }
      return this;
    }

    /**
     * Add the resource identifier of an array of integers identifying the background resources that may be used for each slide.
     *
     * @param backgroundResources The identifier of an array of integers.
     */
    public Builder backgroundResources(final int backgroundResources) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_background_resources", backgroundResources);
      return this;
    }

    /**
     * Add the background resources from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder backgroundResources(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_background_resources")) {
        return backgroundResources(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_background_resources", defaultValue));
      }
      if (defaultValue != 0) {
        return backgroundResources(defaultValue);
      }
      return this;
    }


    /**
     * Add the resource identifier of an array of integers identifying the image resources that may be used for each slide.
     *
     * @param imageResources The identifier of an array of integers.
     */
    public Builder imageResources(final int imageResources) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_image_resources", imageResources);
      return this;
    }

    /**
     * Add the image resources from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder imageResources(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_image_resources")) {
        return imageResources(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_image_resources", defaultValue));
      }
      if (defaultValue != 0) {
        return imageResources(defaultValue);
      }
      return this;
    }

    /**
     * Add the resource identifier of an array of integers identifying the title (or primary text) resources that may be
     * used for each slide.
     *
     * @param titleResources The identifier of an array of integers.
     */
    public Builder titleResources(final int titleResources) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_title_resources", titleResources);
      return this;
    }

    /**
     * Add the title resources from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder titleResources(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_title_resources")) {
        return titleResources(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_title_resources", defaultValue));
      }
      if (defaultValue != 0) {
        return titleResources(defaultValue);
      }
      return this;
    }

    /**
     * Add the resource identifier of an array of integers identifying the sub-title (or secondary text) resources that may
     * be used for each slide.
     *
     * @param subtitleResources The identifier of an array of integers.
     */
    public Builder subtitleResources(final int subtitleResources) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_subtitle_resources", subtitleResources);
      return this;
    }

    /**
     * Add the subtitle resources from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder subtitleResources(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_subtitle_resources")) {
        return subtitleResources(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_subtitle_resources", defaultValue));
      }
      if (defaultValue != 0) {
        return subtitleResources(defaultValue);
      }
      return this;
    }

    /**
     * Add the dimension of the image used to draw the back paging control.
     *
     * @param backButtonDimension The dimension of the image used to draw the back paging control.
     */
    public Builder backButtonDimension(final int backButtonDimension) {
      // Read by onCreateView only if present, so writing it always overrides the controls' default
      // dimension.
      args.putInt(SlideshowFragment.class.getSimpleName() + "_back_button_dimension", backButtonDimension);
      return this;
    }

    /**
     * Add the dimension of the image used to draw the back paging control from the supplied intent's extras, if present, or
     * from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder backButtonDimension(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored. A dimension of 0 therefore cannot be set from a default.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_back_button_dimension")) {
        return backButtonDimension(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_back_button_dimension", defaultValue));
      }
      if (defaultValue != 0) {
        return backButtonDimension(defaultValue);
      }
      return this;
    }

    /**
     * Add the dimension of the image used to draw the forward paging control.
     *
     * @param forwardButtonDimension The dimension of the image used to draw the forward paging control.
     */
    public Builder forwardButtonDimension(final int forwardButtonDimension) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_forward_button_dimension", forwardButtonDimension);
      return this;
    }

    /**
     * Add the dimension of the image used to draw the forward paging control from the supplied intent's extras, if present,
     * or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder forwardButtonDimension(final Intent intent, final int defaultValue) {
      // Same rule as backButtonDimension: an extra of 0 is stored, but a default of 0 is not.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_forward_button_dimension")) {
        return forwardButtonDimension(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_forward_button_dimension", defaultValue));
      }
      if (defaultValue != 0) {
        return forwardButtonDimension(defaultValue);
      }
      return this;
    }

    /**
     * Add the resource identifier of the drawable that will be used to draw the back paging control.
     *
     * @param backButtonDrawable The resource identifier for the drawable used to draw the back paging control.
     */
    public Builder backButtonDrawable(final int backButtonDrawable) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_back_button_drawable", backButtonDrawable);
      return this;
    }

    /**
     * Add the back button drawable from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder backButtonDrawable(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_back_button_drawable")) {
        return backButtonDrawable(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_back_button_drawable", defaultValue));
      }
      if (defaultValue != 0) {
        return backButtonDrawable(defaultValue);
      }
      return this;
    }

    /**
     * Add the resource identifier of the drawable that will be used to draw the forward paging control.
     *
     * @param forwardButtonDrawable The resource identifier for the drawable used to draw the forward paging control.
     */
    public Builder forwardButtonDrawable(final int forwardButtonDrawable) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_forward_button_drawable", forwardButtonDrawable);
      return this;
    }

    /**
     * Add the forward bookmark drawable from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder forwardButtonDrawable(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_forward_button_drawable")) {
        return forwardButtonDrawable(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_forward_button_drawable", defaultValue));
      }
      if (defaultValue != 0) {
        return forwardButtonDrawable(defaultValue);
      }
      return this;
    }

    /**
     * Add the text that will be used to draw the paging control.
     *
     * @param backButtonText The text used to draw the paging control.
     */
    public Builder backButtonText(final int backButtonText) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_back_button_text", backButtonText);
      return this;
    }

    /**
     * Add the back button text from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder backButtonText(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_back_button_text")) {
        return backButtonText(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_back_button_text", defaultValue));
      }
      if (defaultValue != 0) {
        return backButtonText(defaultValue);
      }
      return this;
    }

    /**
     * Add the text that will be used to draw the paging control.
     *
     * @param forwardButtonText The text used to draw the paging control.
     */
    public Builder forwardButtonText(final int forwardButtonText) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_forward_button_text", forwardButtonText);
      return this;
    }

    /**
     * Add the forward button text from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder forwardButtonText(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_forward_button_text")) {
        return forwardButtonText(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_forward_button_text", defaultValue));
      }
      if (defaultValue != 0) {
        return forwardButtonText(defaultValue);
      }
      return this;
    }

    /**
     * Add the colour that will be used to draw the paging control.
     *
     * @param backButtonForegroundColorResource The colour resource used to draw the paging control.
     */
    public Builder backButtonForegroundColorResource(final int backButtonForegroundColorResource) {
      // Stored under the resource key, which onCreateView reads only when the raw colour key is
      // absent. It may name a colour or an attribute that resolves to one.
      args.putInt(SlideshowFragment.class.getSimpleName() + "_back_button_foreground_color_resource", backButtonForegroundColorResource);
      return this;
    }

    /**
     * Add the back button foreground colour resource from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder backButtonForegroundColorResource(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_back_button_foreground_color_resource")) {
        return backButtonForegroundColorResource(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_back_button_foreground_color_resource", defaultValue));
      }
      if (defaultValue != 0) {
        return backButtonForegroundColorResource(defaultValue);
      }
      return this;
    }

    /**
     * Add the colour that will be used to draw the paging control.
     *
     * @param forwardButtonForegroundColorResource The colour resource used to draw the paging control.
     */
    public Builder forwardButtonForegroundColorResource(final int forwardButtonForegroundColorResource) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_forward_button_foreground_color_resource",
              forwardButtonForegroundColorResource);
      return this;
    }

    /**
     * Add the forward button foreground colour resource from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder forwardButtonForegroundColorResource(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_forward_button_foreground_color_resource")) {
        return forwardButtonForegroundColorResource(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_forward_button_foreground_color_resource", defaultValue));
      }
      if (defaultValue != 0) {
        return forwardButtonForegroundColorResource(defaultValue);
      }
      return this;
    }

    /**
     * Add the dimension of the padding that will be used to draw around the paging control.
     *
     * @param backButtonPadding The dimension of the padding that will be used to draw around the paging control.
     */
    public Builder backButtonPadding(final int backButtonPadding) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_back_button_padding", backButtonPadding);
      return this;
    }

    /**
     * Add the back button padding from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder backButtonPadding(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored. A padding of 0 therefore cannot be set from a default.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_back_button_padding")) {
        return backButtonPadding(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_back_button_padding", defaultValue));
      }
      if (defaultValue != 0) {
        return backButtonPadding(defaultValue);
      }
      return this;
    }

    /**
     * Add the dimension of the padding that will be used to draw around the paging control.
     *
     * @param forwardButtonPadding The dimension of the padding that will be used to draw around the paging control.
     */
    public Builder forwardButtonPadding(final int forwardButtonPadding) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_forward_button_padding", forwardButtonPadding);
      return this;
    }

    /**
     * Add the forward button padding from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder forwardButtonPadding(final Intent intent, final int defaultValue) {
      // Same rule as backButtonPadding: an extra of 0 is stored, but a default of 0 is not.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_forward_button_padding")) {
        return forwardButtonPadding(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_forward_button_padding", defaultValue));
      }
      if (defaultValue != 0) {
        return forwardButtonPadding(defaultValue);
      }
      return this;
    }

    /**
     * Add the resource identifier of the drawable that will be used to draw the slideshow's background.
     *
     * @param background The resource identifier for the drawable used to draw the slideshow's background.
     */
    public Builder background(final int background) {
      // This is the slideshow's own background and is separate from the bookmark background key.
      // It may name a colour, a drawable or an attribute.
      args.putInt(SlideshowFragment.class.getSimpleName() + "_background", background);
      return this;
    }

    /**
     * Add the slideshow background from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder background(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_background")) {
        return background(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_background", defaultValue));
      }
      if (defaultValue != 0) {
        return background(defaultValue);
      }
      return this;
    }

    /**
     * Add the dimension of the slideshow's paging control's width.
     *
     * @param layoutWidth The dimension of the slideshow's paging control's width.
     */
    public Builder bookmarkLayoutWidth(final int layoutWidth) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_bookmark_layout_width", layoutWidth);
      return this;
    }

    /**
     * Add the slideshow bookmark width from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder bookmarkLayoutWidth(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_bookmark_layout_width")) {
        return bookmarkLayoutWidth(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_bookmark_layout_width", defaultValue));
      }
      if (defaultValue != 0) {
        return bookmarkLayoutWidth(defaultValue);
      }
      return this;
    }

    /**
     * Add the dimension of the slideshow's paging control's height.
     *
     * @param layoutHeight The dimension of the slideshow's paging control's height.
     */
    public Builder bookmarkLayoutHeight(final int layoutHeight) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_bookmark_layout_height", layoutHeight);
      return this;
    }

    /**
     * Add the slideshow bookmark height from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder bookmarkLayoutHeight(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_bookmark_layout_height")) {
        return bookmarkLayoutHeight(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_bookmark_layout_height", defaultValue));
      }
      if (defaultValue != 0) {
        return bookmarkLayoutHeight(defaultValue);
      }
      return this;
    }

    /**
     * Add the resource identifier of the drawable that will be used to draw the slideshow's paging control background.
     *
     * @param bookmarkBackground The resource identifier for the drawable used to draw the slideshow's paging control background.
     */
    public Builder bookmarkBackground(final int bookmarkBackground) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_bookmark_background", bookmarkBackground);
      return this;
    }

    /**
     * Add the slideshow bookmark background from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder bookmarkBackground(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_bookmark_background")) {
        return bookmarkBackground(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_bookmark_background", defaultValue));
      }
      if (defaultValue != 0) {
        return bookmarkBackground(defaultValue);
      }
      return this;
    }

    /**
     * Add the resource identifier of the drawable that will be used to draw the slideshow's paging control's text and paging icons.
     *
     * @param bookmarkForeground The resource identifier for the drawable used to draw the slideshow's paging control's text and paging icons.
     */
    public Builder bookmarkForeground(final int bookmarkForeground) {
      args.putInt(SlideshowFragment.class.getSimpleName() + "_bookmark_foreground", bookmarkForeground);
      return this;
    }

    /**
     * Add the slideshow bookmark foreground from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder bookmarkForeground(final Intent intent, final int defaultValue) {
      // Same rule as layoutResources: a present extra is used as is, and otherwise only a non-zero
      // default is stored.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_bookmark_foreground")) {
        return bookmarkForeground(intent.getIntExtra(SlideshowFragment.class.getSimpleName() + "_bookmark_foreground", defaultValue));
      }
      if (defaultValue != 0) {
        return bookmarkForeground(defaultValue);
      }
      return this;
    }

    /**
     * Set whether the paging control is laid out at the bottom of the page.
     *
     * @param controlsAtBottom Whether the paging control should be laid out at the bottom of the page.
     */
    public Builder controlsAtBottom(final boolean controlsAtBottom) {
      // Written even when false. onCreateView reads an absent key as false anyway, so false and
      // unset lay out the same way.
      args.putBoolean(SlideshowFragment.class.getSimpleName() + "_controls_at_bottom", controlsAtBottom);
      return this;
    }

    /**
     * Add the controls at bottom flag from the supplied intent's extras, if present, or from the default value.
     *
     * @param intent The intent used to supply arguments.
     * @param defaultValue Will be used if the intent contains no extra for this property.
     * @return This builder.
     */
    public Builder controlsAtBottom(final Intent intent, final Boolean defaultValue) {
      // A boxed default lets null mean "leave unset", where the int setters use 0 for that.
      if (intent.hasExtra(SlideshowFragment.class.getSimpleName() + "_controls_at_bottom")) {
        // The fallback is used only if the extra exists but is not a boolean. A null default then
        // becomes false.
        return controlsAtBottom(intent.getBooleanExtra(SlideshowFragment.class.getSimpleName() + "_controls_at_bottom",
                defaultValue == null ?
                        false :
                        defaultValue));
      }
      // Unlike the int setters, a false default is stored, and only null leaves the key absent.
      if (defaultValue != null) {
        return controlsAtBottom(defaultValue);
      }
      return this;
    }
  }

}
