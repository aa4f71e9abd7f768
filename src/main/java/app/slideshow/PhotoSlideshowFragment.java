/*
 * Fragment that shows a SlideshowPager and lets callers set per-side image padding. The Builder
 * stores up to five dimension resource ids in the argument bundle, taken from intent extras or
 * non-zero defaults. onCreateView resolves each stored id into a list of dimension ids with
 * Slideshow.resolveIds. It converts them to pixels and passes each list to the matching pager
 * setter. newInstance chains every Builder reader with its default before building.
 */
package app.slideshow;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.ui.slideshow.Slideshow;
import com.garrobex.ui.slideshow.SlideshowFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoSlideshowFragment extends SlideshowFragment {

  public static class Builder extends SlideshowFragment.Builder {

    /**
     * Stores a resource id, not pixels; onCreateView resolves it later.
     */
    public Builder setImageBottomPadding(int padding) {
      args.putInt("PIMSlideshowFragment_image_bottom_padding", padding);
      return this;
    }

    /**
     * An extra wins, even if it holds 0. Otherwise a non-zero default is stored. With no extra and
     * a default of 0 the key stays absent, and onCreateView leaves that side alone. The four
     * readers below follow the same rule.
     */
    public Builder readBottomPadding(Intent intent, int defaultRes) {
      if (intent.hasExtra("PIMSlideshowFragment_image_bottom_padding")) {
        // getIntExtra falls back to defaultRes when the extra exists but is not an int.
        setImageBottomPadding(intent.getIntExtra("PIMSlideshowFragment_image_bottom_padding", defaultRes));
      } else if (defaultRes != 0) {
        setImageBottomPadding(defaultRes);
      }
      return this;
    }

    public Builder setImageEndPadding(int padding) {
      args.putInt("PIMSlideshowFragment_image_end_padding", padding);
      return this;
    }

    public Builder readImageEndPadding(Intent intent, int defaultRes) {
      if (intent.hasExtra("PIMSlideshowFragment_image_end_padding")) {
        setImageEndPadding(intent.getIntExtra("PIMSlideshowFragment_image_end_padding", defaultRes));
      } else if (defaultRes != 0) {
        setImageEndPadding(defaultRes);
      }
      return this;
    }

    public Builder setImagePadding(int padding) {
      args.putInt("PIMSlideshowFragment_image_padding", padding);
      return this;
    }

    public Builder readImagePadding(Intent intent, int defaultRes) {
      if (intent.hasExtra("PIMSlideshowFragment_image_padding")) {
        setImagePadding(intent.getIntExtra("PIMSlideshowFragment_image_padding", defaultRes));
      } else if (defaultRes != 0) {
        setImagePadding(defaultRes);
      }
      return this;
    }

    public Builder setImageStartPadding(int padding) {
      args.putInt("PIMSlideshowFragment_image_start_padding", padding);
      return this;
    }

    public Builder readImageStartPadding(Intent intent, int defaultRes) {
      if (intent.hasExtra("PIMSlideshowFragment_image_start_padding")) {
        setImageStartPadding(intent.getIntExtra("PIMSlideshowFragment_image_start_padding", defaultRes));
      } else if (defaultRes != 0) {
        setImageStartPadding(defaultRes);
      }
      return this;
    }

    public Builder setImageTopPadding(int padding) {
      args.putInt("PIMSlideshowFragment_image_top_padding", padding);
      return this;
    }

    public Builder readImageTopPadding(Intent intent, int defaultRes) {
      if (intent.hasExtra("PIMSlideshowFragment_image_top_padding")) {
        setImageTopPadding(intent.getIntExtra("PIMSlideshowFragment_image_top_padding", defaultRes));
      } else if (defaultRes != 0) {
        setImageTopPadding(defaultRes);
      }
      return this;
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Padding applies only when the base view is a SlideshowPager and arguments exist.
    View view = super.onCreateView(inflater, container, savedInstanceState);

    BaseBundle args = getArguments();
    if (view instanceof SlideshowPager && args != null) {
      Context   context   = inflater.getContext();
      Resources resources = context.getResources();
      SlideshowPager pager = (SlideshowPager) view;

      List<Integer> imagePadding, imageStartPadding, imageTopPadding, imageEndPadding, imageBottomPadding;

      // Resolution is limited to resources of type "dimen".
      List<String> dimensions = Collections.singletonList("dimen");
      // containsKey separates an absent key from a stored 0. An absent key leaves the list null
      // and the pager untouched.
      if (args.containsKey("PIMSlideshowFragment_image_padding")) {
        List<Integer> ids = Slideshow.resolveIds(context, args.getInt("PIMSlideshowFragment_image_padding"), dimensions);
        imagePadding = new ArrayList<>(ids.size());
        for (Integer id : ids) {
          // Truncated to int pixels in resolved order, so ids of 8.5px and 16px give [8, 16]. A
          // missing id throws Resources.NotFoundException.
          imagePadding.add((int) resources.getDimension(id));
        }
      } else {
        imagePadding = null;
      }

      if (args.containsKey("PIMSlideshowFragment_image_start_padding")) {
        List<Integer> ids = Slideshow.resolveIds(context, args.getInt("PIMSlideshowFragment_image_start_padding"), dimensions);
        imageStartPadding = new ArrayList<>(ids.size());
        for (Integer id : ids) {
          imageStartPadding.add((int) resources.getDimension(id));
        }
      } else {
        imageStartPadding = null;
      }

      if (args.containsKey("PIMSlideshowFragment_image_top_padding")) {
        List<Integer> ids = Slideshow.resolveIds(context, args.getInt("PIMSlideshowFragment_image_top_padding"), dimensions);
        imageTopPadding = new ArrayList<>(ids.size());
        for (Integer id : ids) {
          imageTopPadding.add((int) resources.getDimension(id));
        }
      } else {
        imageTopPadding = null;
      }

      if (args.containsKey("PIMSlideshowFragment_image_end_padding")) {
        List<Integer> ids = Slideshow.resolveIds(context, args.getInt("PIMSlideshowFragment_image_end_padding"), dimensions);
        imageEndPadding = new ArrayList<>(ids.size());
        for (Integer id : ids) {
          imageEndPadding.add((int) resources.getDimension(id));
        }
      } else {
        imageEndPadding = null;
      }

      if (args.containsKey("PIMSlideshowFragment_image_bottom_padding")) {
        List<Integer> ids = Slideshow.resolveIds(context, args.getInt("PIMSlideshowFragment_image_bottom_padding"), dimensions);
        imageBottomPadding = new ArrayList<>(ids.size());
        for (Integer id : ids) {
          imageBottomPadding.add((int) resources.getDimension(id));
        }
      } else {
        imageBottomPadding = null;
      }

      // Setters run only after every list resolves, so a failing lookup above applies none of
      // them.
      if (imagePadding != null) {
        pager.setImagePadding(imagePadding);
      }
      if (imageStartPadding != null) {
        pager.setImageStartPadding(imageStartPadding);
      }
      if (imageTopPadding != null) {
        pager.setImageTopPadding(imageTopPadding);
      }
      if (imageEndPadding != null) {
        pager.setImageEndPadding(imageEndPadding);
      }
      if (imageBottomPadding != null) {
        pager.setImageBottomPadding(imageBottomPadding);
      }
    }
    return view;
  }

  @Override
  protected Slideshow createSlideshow(Context context, AttributeSet attributeSet) {
    // getSlideshowView casts the inherited slideshow field to SlideshowPager. Any other type there
    // throws ClassCastException.
    return new SlideshowPager(context, attributeSet);
  }

  public SlideshowPager getSlideshowView() {
    return (SlideshowPager) slideshow;
  }

  public static PhotoSlideshowFragment newInstance(Context context, Intent intent, Builder builder) {
    // Used only for the button padding defaults below.
    Resources resources = context.getResources();
    // The five padding readers default to 0, so those keys exist only when the intent supplies
    // them. Button padding defaults are truncated pixel sizes, and controls default to the bottom.
    // The cast requires build to return a PhotoSlideshowFragment.
    return (PhotoSlideshowFragment) builder
      .readImagePadding(intent, 0)
      .readImageStartPadding(intent, 0)
      .readImageTopPadding(intent, 0)
      .readImageEndPadding(intent, 0)
      .readBottomPadding(intent, 0)
      .background(intent, SlideshowAttrs.attrBackground)
      .layoutResources(intent, 0)
      .backgroundResources(intent, 0)
      .imageResources(intent, 0)
      .titleResources(intent, 0)
      .subtitleResources(intent, 0)
      .backButtonDimension(intent, 0)
      .forwardButtonDimension(intent, 0)
      .backButtonDrawable(intent, DrawableIds.backDrawable)
      .forwardButtonDrawable(intent, DrawableIds.forwardDrawable)
      .backButtonText(intent, 0)
      .forwardButtonText(intent, 0)
      .backButtonForegroundColorResource(intent, SlideshowAttrs.attrSize)
      .forwardButtonForegroundColorResource(intent, SlideshowAttrs.attrSize)
      .backButtonPadding(intent, (int) resources.getDimension(ModelTarget.buttonPaddingRes))
      .forwardButtonPadding(intent, (int) resources.getDimension(ModelTarget.buttonPaddingRes))
      .bookmarkLayoutWidth(intent, 0)
      .bookmarkLayoutHeight(intent, 0)
      .bookmarkBackground(intent, 0)
      .bookmarkForeground(intent, DrawableIds.unselectedImage)
      .controlsAtBottom(intent, Boolean.TRUE)
      .build();
  }

}
