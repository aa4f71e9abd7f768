package com.garrobex.ui.slideshow;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.customview.view.AbsSavedState;
import androidx.viewpager.widget.ViewPager;

import org.jetbrains.annotations.NotNull;

import app.bookmark.BookmarkPagerAdapter;
import app.bookmark.BookmarkStyleables;
import app.bookmark.SlideshowIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A ViewPager that can build its slides from layout attributes; slides built before a
 * BookmarkPagerAdapter is attached wait in pendingViews.
 */
public class Slideshow extends ViewPager {
    /**
     * This adds only the current page index to the pager's own saved state.
     */
    public static class SavedState extends AbsSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int count) {
                return new SavedState[count];
            }
        };

        protected final int currentItem;

        public SavedState(Parcelable superState, int currentItem) {
            super(superState);

            this.currentItem = currentItem;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order (super state, then currentItem) must match the read order in
            // SavedState(Parcel).
            super.writeToParcel(out, flags);

            out.writeInt(currentItem);
        }

        public SavedState(Parcel in) {
            // The class loader is passed so the nested super state can be unparcelled.
            super((Parcelable) in.readParcelable(SavedState.class.getClassLoader()));

            this.currentItem = in.readInt();
        }
    }

    protected boolean adapterSet;
    /**
     * The slides built from attributes are queued here until a BookmarkPagerAdapter is set; other
     * adapter types leave them queued.
     */
    protected final List<View> pendingViews = new ArrayList<>();

    public Slideshow(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Resolve initial slides if some attributes were specified.
        if (attrs != null) {
            // A missing attribute leaves its id at 0, which resolveIds turns into an empty list.
            final TypedArray ta = context.obtainStyledAttributes(attrs, BookmarkStyleables.attrsCorner);
            int layoutResourceId = 0;
            final int layouts = BookmarkStyleables.shapeSquare;

            if (ta.hasValue(layouts)) {
                layoutResourceId = ta.getResourceId(layouts, 0);
            }

            int backgroundResourceId = 0;
            final int backgrounds = BookmarkStyleables.shapeNone;

            if (ta.hasValue(backgrounds)) {
                backgroundResourceId = ta.getResourceId(backgrounds, 0);
            }

            int imageResourceId = 0;
            final int images = BookmarkStyleables.shapeRound;

            if (ta.hasValue(images)) {
                imageResourceId = ta.getResourceId(images, 0);
            }

            int titleResourceId = 0;
            final int titles = BookmarkStyleables.shapeRect;

            if (ta.hasValue(titles)) {
                titleResourceId = ta.getResourceId(titles, 0);
            }

            int subtitleResourceId = 0;
            final int subtitles = BookmarkStyleables.shapeOval;

            if (ta.hasValue(subtitles)) {
                subtitleResourceId = ta.getResourceId(subtitles, 0);
            }

            // Only the ids are needed after this, so the array is recycled before resolving them.
            ta.recycle();

            // Attempt to load resources. If an array resource is specified instead, look to load them.
            if (layoutResourceId != 0) {
                this.resolveInitialResources(Slideshow.resolveSlideResources(context, layoutResourceId, backgroundResourceId, imageResourceId, titleResourceId, subtitleResourceId));
            }
        }
    }

    /**
     * Resolve attribute to a resource id.
     *
     * @param context     Context of a view.
     * @param attrContext Attribute to resolve.
     * @return Resource id of the resolved attribute.
     */
    public static int resolveAttributeResource(@NotNull final Context context, @AttrRes final int attrContext) {
        // The result is 0 when the theme does not define the attribute or it is not a reference.
        final TypedValue ta = new TypedValue();

        context.getTheme().resolveAttribute(attrContext, ta, true);

        return ta.resourceId;
    }

    /**
     * Resolves a resource, attribute or array to a list of resource ids.
     *
     * @param context       Context of a view.
     * @param attr          Attr or array with specified resource ids.
     * @param typesToAccept Resource types accepted for a single resource.
     * @return List of resource ids.
     */
    public static List<Integer> resolveIds(@NotNull final Context context,
                                           @AttrRes @ArrayRes final int attr,
                                           @NonNull final List<String> typesToAccept) {
        // An id of 0 means "not specified" and yields an empty list, which callers read as no
        // items of that kind.
        if (attr == 0) {
            return new ArrayList<>();
        }

        final Resources resources = context.getResources();
        // Resources.getResourceTypeName throws NotFoundException for an id that is not a resource.
        String attrType = resources.getResourceTypeName(attr);
        int id = attr;

        // Resolve the resource to an array or resource type if it was an attribute.
        if ("attr".equals(attrType)) {
            // If the theme lacks the attribute, id becomes 0 here and the type lookup below
            // throws.
            id = Slideshow.resolveAttributeResource(context, attr);
            attrType = resources.getResourceTypeName(id);
        }

        // Array entries are not checked against typesToAccept; each entry only has to resolve to a
        // non-zero id.
        if ("array".equals(attrType)) {
            // Assume a list of resources was specified instead. Get those resources.
            return Slideshow.loadResourceArray(context, id);
        }

        // A single resource of a type not listed is dropped, returning an empty list without
        // error.
        if (typesToAccept.contains(attrType)) {
            // The list must be mutable because resolveSlideResources appends copies to it.
            return new ArrayList<>(Collections.singletonList(id));
        }

        return new ArrayList<>();
    }

    /**
     * Resolves the resources of all slides, repeating single resources for every slide.
     *
     * @param context                   Context of a view.
     * @param layoutResourceId          Attr or array with specified layout resource ids.
     * @param backgroundImageResourceId Attr or array with specified background image resource ids.
     * @param imageResourceId           Attr or array with specified image resource ids.
     * @param titleResourceId           Attr or array with specified title resource ids.
     * @param subtitleResourceId        Attr or array with specified subtitle resource ids.
     * @return Lists of resource ids.
     */
    public static List<List<Integer>> resolveSlideResources(@NotNull final Context context,
                                                            @AttrRes @ArrayRes final int layoutResourceId,
                                                            @AttrRes @ArrayRes final int backgroundImageResourceId,
                                                            @AttrRes @ArrayRes final int imageResourceId,
                                                            @AttrRes @ArrayRes final int titleResourceId,
                                                            @AttrRes @ArrayRes final int subtitleResourceId) {
        List<Integer> layoutIds = Slideshow.resolveIds(context, layoutResourceId, Collections.singletonList("layout"));
        List<Integer> backgroundImageIds = Slideshow.resolveIds(context, backgroundImageResourceId, Arrays.asList("drawable", "color"));
        List<Integer> imageIds = Slideshow.resolveIds(context, imageResourceId, Collections.singletonList("drawable"));
        List<Integer> titleIds = Slideshow.resolveIds(context, titleResourceId, Collections.singletonList("string"));
        List<Integer> subtitleIds = Slideshow.resolveIds(context, subtitleResourceId, Collections.singletonList("string"));
        int numberOfSlides;
        int layoutCount = layoutIds.size();
        int backgroundImageCount = backgroundImageIds.size();
        int imageCount = imageIds.size();
        int titleCount = titleIds.size();
        int subtitleCount = subtitleIds.size();
        // The slide count is the longest list, but 0 when there are no layouts, so nothing is
        // padded then. For example, 1 layout, 3 titles and 1 image give 3 slides.
        int greatestSlideCount = (layoutCount == 0) ? 0 : Collections.max(Arrays.asList(layoutCount, backgroundImageCount, imageCount, titleCount, subtitleCount));
        // Layouts need no count > 0 check: with no layouts greatestSlideCount is 0 and the loop
        // never runs.
        boolean areLayoutsApplicable = layoutCount < greatestSlideCount;
        boolean areBackgroundImagesApplicable = backgroundImageCount > 0 && backgroundImageCount < greatestSlideCount;
        boolean areImagesApplicable = imageCount > 0 && imageCount < greatestSlideCount;
        boolean areTitlesApplicable = titleCount > 0 && titleCount < greatestSlideCount;
        boolean areSubtitlesApplicable = subtitleCount > 0 && subtitleCount < greatestSlideCount;

        // Each shorter non-empty list gains greatestSlideCount - 1 copies of its first item. A
        // single item grows to match, for example 1 image becomes 3. A list of 2 would become 4,
        // and resolveInitialSlides rejects that.
        for (numberOfSlides = 0; numberOfSlides < greatestSlideCount; numberOfSlides++) {
            if (areLayoutsApplicable && numberOfSlides > 0) {
                layoutIds.add(layoutIds.get(0));
            }

            if (areBackgroundImagesApplicable && numberOfSlides > 0) {
                backgroundImageIds.add(backgroundImageIds.get(0));
            }

            if (areImagesApplicable && numberOfSlides > 0) {
                imageIds.add(imageIds.get(0));
            }

            if (areTitlesApplicable && numberOfSlides > 0) {
                titleIds.add(titleIds.get(0));
            }

            if (areSubtitlesApplicable && numberOfSlides > 0) {
                subtitleIds.add(subtitleIds.get(0));
            }
        }

        // The order here is fixed; resolveInitialResources reads the lists by index 0 to 4.
        return Arrays.asList(layoutIds, backgroundImageIds, imageIds, titleIds, subtitleIds);
    }

    /**
     * Loads a resource array.
     *
     * @param context          Context of a view.
     * @param arrayResourceId ArrayResource with specified resource ids.
     * @return List of resource ids.
     */
    public static List<Integer> loadResourceArray(@NotNull final Context context,
                                                  @ArrayRes final int arrayResourceId) {
        // resolveIds only calls this with a non-zero id of type "array"; a direct caller passing 0
        // gets an exception.
        if (arrayResourceId == 0) {
            throw new IllegalArgumentException("loadResourceArray(): arrayResource argument is 0");
        }

        List<Integer> resourceaList = new ArrayList<>();
        final TypedArray ta = context.getResources().obtainTypedArray(arrayResourceId);
        int taCount = ta.length();

        for (int count = 0; count < taCount; count++) {
            int itemResource = 0;

            // If it was a style attribute, we can resolve it to a resource id.
            if (ta.getType(count) == TypedValue.TYPE_ATTRIBUTE) {
                TypedValue value = new TypedValue();

                ta.getValue(count, value);

                itemResource = Slideshow.resolveAttributeResource(context, value.data);
            } else {
                // This is already an int or a resource id.
                itemResource = ta.getResourceId(count, 0);
            }

            // Something went wrong.
            if (itemResource == 0) {
                // A single bad entry rejects the whole array; no partial list is returned.
                throw new IllegalArgumentException("loadResourceArray(): got a bad resource");
            }

            resourceaList.add(itemResource);
        }

        // Cleanup and give back the resources that were loaded.
        ta.recycle();

        return resourceaList;
    }

    /**
     * If an override returns null, setAdapter is skipped and the slides stay in pendingViews.
     */
    protected BookmarkPagerAdapter createAdapter() {
        return new BookmarkPagerAdapter();
    }

    /**
     * Expects the five lists in resolveSlideResources order. The constructor calls this only
     * when a layouts attribute is given; an empty layouts list throws here.
     */
    protected void resolveInitialResources(final List<List<Integer>> totalResources) {
        Context context = getContext();
        List<Integer> layouts = totalResources.get(0);
        List<Integer> backgrounds = totalResources.get(1);
        List<Integer> images = totalResources.get(2);
        List<Integer> titles = totalResources.get(3);
        List<Integer> subtitles = totalResources.get(4);
        List<View> views = new ArrayList<>();
        List<Drawable> backgroundDrawables = new ArrayList<>();
        List<Drawable> imageDrawables = new ArrayList<>();
        List<String> titleStrings = new ArrayList<>();
        List<String> subtitleStrings = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Layouts are a mandatory parameter.
        if (layouts.isEmpty()) {
            throw new IllegalArgumentException("resolveInitialResources(): no layouts specified");
        }

        // Create the views from layouts.
        for (final Integer layout : layouts) {
            // Passing this as parent with attachToRoot false gives the views this pager's layout
            // params without adding them; the adapter adds them later.
            views.add(inflater.inflate(layout, this, false));
        }

        for (final Integer background : backgrounds) {
            // Color resources are accepted for backgrounds and also come back as Drawables.
            backgroundDrawables.add(context.getDrawable(background));
        }

        for (final Integer image : images) {
            imageDrawables.add(context.getDrawable(image));
        }

        for (final Integer title : titles) {
            titleStrings.add(context.getString(title));
        }

        for (final Integer subtitle : subtitles) {
            subtitleStrings.add(context.getString(subtitle));
        }

        // Setup the initial slides.
        this.resolveInitialSlides(views, backgroundDrawables, imageDrawables, titleStrings, subtitleStrings);
    }

    protected void resolveInitialSlides(List<View> layouts,
                                        List<Drawable> backgrounds,
                                        List<Drawable> images,
                                        List<String> titles,
                                        List<String> subtitles) {
        // The layouts set the slide count; every other list must be empty, meaning unused, or
        // exactly this long.
        int numberOfSlides = layouts.size();
        int numberOfBackgrounds = backgrounds.size();
        int numberOfImages = images.size();
        int numberOfTitles = titles.size();
        int numberOfSubtitles = subtitles.size();
        boolean applyBackgrounds = numberOfBackgrounds == numberOfSlides;
        boolean applyImages = numberOfImages == numberOfSlides;
        boolean applyTitles = numberOfTitles == numberOfSlides;
        boolean applySubtitles = numberOfSubtitles == numberOfSlides;

        // Make sure that each view has a matching element.
        if (numberOfBackgrounds != 0 && numberOfBackgrounds != numberOfSlides) {
            throw new IllegalArgumentException("resolveInitialSlides(): wrong number of backgrounds specified (expected=" + numberOfSlides + " actual=" + numberOfBackgrounds + ")");
        }

        if (numberOfImages != 0 && numberOfImages != numberOfSlides) {
            throw new IllegalArgumentException("resolveInitialSlides(): wrong number of images specified (expected=" + numberOfSlides + " actual=" + numberOfImages + ")");
        }

        if (numberOfTitles != 0 && numberOfTitles != numberOfSlides) {
            throw new IllegalArgumentException("resolveInitialSlides(): wrong number of titles specified (expected=" + numberOfSlides + " actual=" + numberOfTitles + ")");
        }

        if (numberOfSubtitles != 0 && numberOfSubtitles != numberOfSlides) {
            throw new IllegalArgumentException("resolveInitialSlides(): wrong number of subtitles specified (expected=" + numberOfSlides + " actual=" + numberOfSubtitles + ")");
        }

        // Add backgrounds, images, titles, etc. to each view.
        for (int countSlide = 0; countSlide < numberOfSlides; countSlide++) {
            View layout = layouts.get(countSlide);

            if (applyBackgrounds) {
                // A layout without this id is left unchanged. A non-ImageView gets the drawable as
                // its background instead.
                View background = layout.findViewById(SlideshowIds.background);

                if (background instanceof ImageView) {
                    ((ImageView) background).setImageDrawable(backgrounds.get(countSlide));
                } else if (background != null) {
                    background.setBackground(backgrounds.get(countSlide));
                }
            }

            if (applyImages) {
                View image = layout.findViewById(SlideshowIds.image);

                if (image instanceof ImageView) {
                    ((ImageView) image).setImageDrawable(images.get(countSlide));
                } else if (image != null) {
                    image.setBackground(images.get(countSlide));
                }
            }

            if (applyTitles) {
                View title = layout.findViewById(SlideshowIds.title);

                // Text is applied only when the view is a TextView; views of any other type are
                // ignored.
                if (title instanceof TextView) {
                    ((TextView) title).setText(titles.get(countSlide));
                }
            }

            if (applySubtitles) {
                View subtitle = layout.findViewById(SlideshowIds.subtitle);

                if (subtitle instanceof TextView) {
                    ((TextView) subtitle).setText(subtitles.get(countSlide));
                }
            }

            // Keep the slide until an adapter takes it.
            pendingViews.add(layout);
        }

        // Create the adapter to use for this slideshow.
        BookmarkPagerAdapter adapter = this.createAdapter();

        if (adapter != null) {
            // Set the adapter that the slideshow should use.
            this.setAdapter(adapter);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This must be read before super.onLayout, since isLaidOut() is true once layout has run.
        boolean isFirstLayout = !this.isLaidOut();

        super.onLayout(changed, l, t, r, b);

        if (isFirstLayout) {
            androidx.viewpager.widget.PagerAdapter pagerAdapter = this.getAdapter();

            // On the first layout, notify the adapter of the current slide.
            if (pagerAdapter instanceof BookmarkPagerAdapter) {
                BookmarkPagerAdapter bookmarkPagerAdapter = (BookmarkPagerAdapter) pagerAdapter;

                // Tells the adapter once which page is showing at first layout, including one set
                // by state restore.
                bookmarkPagerAdapter.onPageSelected(this.getCurrentItem());
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restore the current slide if it was saved.
        if (!(state instanceof Slideshow.SavedState)) {
            // State that this class did not save is handed to ViewPager unchanged.
            super.onRestoreInstanceState(state);

            return;
        }

        Slideshow.SavedState restoringState = (Slideshow.SavedState) state;

        super.onRestoreInstanceState(restoringState.getSuperState());
        // The page is set only after ViewPager has restored its own state.
        this.setCurrentItem(restoringState.currentItem);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return new Slideshow.SavedState(super.onSaveInstanceState(), this.getCurrentItem());
    }

    @Override
    public void setAdapter(androidx.viewpager.widget.PagerAdapter adapter) {
        // This is set for any adapter, including null and adapters that are not
        // BookmarkPagerAdapter.
        this.adapterSet = true;

        // Hand the pending slides over to the adapter.
        if (!pendingViews.isEmpty() && adapter instanceof BookmarkPagerAdapter) {
            // The slides are handed over before super.setAdapter, so the adapter already holds
            // them when the pager starts reading it.
            BookmarkPagerAdapter bookmarkPagerAdapter = (BookmarkPagerAdapter) adapter;

            for (final View view : pendingViews) {
                bookmarkPagerAdapter.addItem(view);
            }

            // Clearing ensures a later adapter never receives views that already went to another
            // one.
            pendingViews.clear();
        }

        super.setAdapter(adapter);
    }
}
