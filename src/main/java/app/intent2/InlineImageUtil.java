/*
 * Turns text into spannables in which emoticon, flag and extra keywords are drawn as images. A
 * single shared instance, created by getInstance, loads three JSON raw resources when it is
 * constructed. Each entry's keywords go into one EmoticonMatcher along with the entry's array
 * index and type, and emoticon and flag entries also become items holding an asset path. At render
 * time applyImages scales the size, finds the matches and asks getDrawable for a cached or newly
 * decoded image. Emoticons and flags are decoded from assets and extras from a typed array, so the
 * loaded order must match those sources.
 */
package app.intent2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.google.common.collect.MapMaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.log.Logger;
import app.res2.ArrayIds;
import app.res2.RawIds;

public final class InlineImageUtil {
    /**
     * Lazily created under lock and holding only the application context, so no activity is kept
     * alive by it.
     */
    private static InlineImageUtil instance;
    private static Object lock = new Object();
    private final Context appContext;
    /**
     * Weak values let the garbage collector drop drawables that nothing else references;
     * getDrawable then recreates them on the next lookup.
     */
    private final ConcurrentMap<InlineImageUtil.CacheKey, BitmapDrawable> drawableCache;
    private final List<InlineImageItem> emoticons;
    private final List<InlineImageItem> flags;
    /**
     * Maps each keyword containing ":" or "," to a separator-free alternative from the same entry;
     * it is filled while emoticons load.
     */
    private final Map<String, String> replacements = new HashMap<>();
    private final String[] separators = new String[]{":", ","};
    private final EmoticonMatcher matcher;

    private InlineImageUtil(Context context) {
        this.appContext = context;
        this.drawableCache = (new MapMaker()).weakValues().makeMap();
        // One matcher receives keywords from all three resources; each match carries its type, so
        // equal indexes from different lists stay distinct.
        EmoticonMatcher matcher = new EmoticonMatcher(989);
        this.emoticons = loadEmoticons(matcher);
        this.flags = loadFlags(matcher);
        loadExtras(matcher);
        this.matcher = matcher;
    }

    private List<InlineImageItem> loadEmoticons(EmoticonMatcher matcher) {
        List<InlineImageUtil.InlineImageItem> inlineImageItemList = new ArrayList<>();

        // Any exception stops loading and keeps the items already added, so the list can be
        // partial or empty; the exception is printed and not rethrown.
        try {
            String json = readRawResource(this.appContext, RawIds.MENU_SECOND_ID);
            JSONArray categories = new JSONArray(json);

            for(int i = 0; i < categories.length(); ++i) {
                JSONObject item = categories.getJSONObject(i);
                int order = item.getInt("order");
                JSONArray texts = item.getJSONArray("texts");
                Boolean displayText = false;
                String text = "";
                int length = texts.length();

                // The scan runs from last to first, and the display text becomes the last keyword
                // in the array that contains neither separator. For example, [":-)", ":)",
                // "smile"] gives "smile". A keyword with "," but no ":" is taken only
                // provisionally and is replaced by any separator-free keyword found further toward
                // the start. If every keyword contains ":", the text stays empty.
                for(int j = texts.length() - 1; j >= 0; --j) {
                    String mapKey = texts.optString(j);
                    matcher.addMatch(mapKey, new EmoticonMatcher.ImageMatch(i, InlineImageUtil.ImageType.EMOTICONS));
                    if (!displayText) {
                        for (String s : this.separators) {
                            if (!mapKey.contains(s)) {
                                if (!displayText) {
                                    displayText = true;
                                    text = mapKey;
                                }
                            } else {
                                displayText = false;
                                break;
                            }
                        }
                    }
                }

                // The asset name uses the "order" field zero-padded to three digits, for example
                // order 7 gives "emoticon/emoticon_007.webp", while matches use the array position
                // i.
                String imagePath = "emoticon/emoticon_" + String.format(Locale.US, "%03d", order) + "." + "webp";
                InlineImageUtil.InlineImageItem imageItem = new InlineImageUtil.InlineImageItem(item.optString("name"), imagePath, order, text);
                inlineImageItemList.add(imageItem);
                this.addReplacements(texts);
                if (length == 0) {
                    Logger.debug("InlineImageUtil", "'texts' at index %d has 0 length " + i);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return inlineImageItemList;
    }

    private void loadExtras(EmoticonMatcher matcher) {
        try {
            String json = readRawResource(this.appContext, RawIds.MENU_THIRD_ID);
            JSONArray extras = new JSONArray(json);

            for(int i = 0; i < extras.length(); ++i) {
                JSONObject extra = extras.getJSONObject(i);
                JSONArray texts = extra.getJSONArray("texts");
                int length = texts.length();

                for(int j = 0; j < texts.length(); ++j) {
                    String key = texts.optString(j);
                    // The index i is later used as a position in the ICON_PRIMARY_ID typed array
                    // by createDrawable, so this JSON's order must line up with that array.
                    matcher.addMatch(key, new EmoticonMatcher.ImageMatch(i, InlineImageUtil.ImageType.EXTRAS));
                }

                if (length == 0) {
                    Logger.debug("InlineImageUtil", "'texts' at index %d has 0 length" + i);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private List<InlineImageItem> loadFlags(EmoticonMatcher matcher) {
        List<InlineImageUtil.InlineImageItem> inlineImageItemList = new ArrayList<>();

        try {
            String json = readRawResource(this.appContext, RawIds.MENU_FOURTH_ID);
            JSONArray flags = new JSONArray(json);

            for(int i = 0; i < flags.length(); ++i) {
                JSONObject flag = flags.getJSONObject(i);
                JSONArray texts = flag.getJSONArray("texts");
                int length = texts.length();

                for(int j = 0; j < texts.length(); ++j) {
                    String text = texts.optString(j);
                    matcher.addMatch(text, new EmoticonMatcher.ImageMatch(i, InlineImageUtil.ImageType.FLAGS));
                }

                // The asset name comes from the "screenshot" field; the display text is the first
                // keyword, or empty when "texts" is empty.
                String imagePath = "flag/" + flag.optString("screenshot") + "." + "webp";
                InlineImageUtil.InlineImageItem imageItem = new InlineImageUtil.InlineImageItem(flag.optString("name"), imagePath, texts.optString(0));
                inlineImageItemList.add(imageItem);
                if (length == 0) {
                    Logger.debug("InlineImageUtil", "'texts' at index %d has 0 length + i");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return inlineImageItemList;
    }

    private BitmapDrawable loadAssetDrawable(String drawableAsset, Point size) {
        try {
            // decodeAssetBitmap rethrows IOException unchecked; this keeps the catch below legal
            if (false) {
                throw new IOException();
            } else {
                BitmapFactory.Options options;
                // A null size decodes at full resolution. Otherwise a first pass reads only the
                // dimensions, and a second pass decodes with the computed sample size.
                if (size == null) {
                    options = null;
                    return new BitmapDrawable(this.appContext.getResources(), this.decodeAssetBitmap(drawableAsset, options));
                } else {
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    this.decodeAssetBitmap(drawableAsset, options);
                    options.inSampleSize = calculateInSampleSize(new Point(options.outWidth, options.outHeight), size);
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    options.inPreferQualityOverSpeed = false;
                    options.inMutable = true;
                    return new BitmapDrawable(this.appContext.getResources(), this.decodeAssetBitmap(drawableAsset, options));
                }
            }
        } catch (IOException ex) {
            // decodeAssetBitmap rethrows failures unchanged, so a missing or unreadable asset
            // lands here and produces an empty drawable instead of an exception.
            return new BitmapDrawable(this.appContext.getResources());
        }
    }

    /**
     * Picks a power-free integer divisor so the decoded image fits near the target box. Example: a
     * 300×300 image and a target of x=100, y=50 gives min(300/50, 300/100) = 3. Then 90,000 pixels
     * / 9 = 10,000 is above the cap of 7,500, so the divisor rises to 4, giving 5,625. A
     * non-positive target side, or an image no larger than the target, returns 1.
     */
    public static int calculateInSampleSize(Point imageSize, Point targetSize) {
        int inSampleSize = 1;
        int imageHeight = imageSize.y;
        int imageWidth = imageSize.x;
        if (targetSize.x > 0 && targetSize.y > 0 && (imageHeight > targetSize.y || imageWidth > targetSize.x)) {
            inSampleSize = Math.max(1, Math.min(imageHeight / targetSize.y, imageWidth / targetSize.x));
            int nativePixels = imageHeight * imageWidth;
            // The pixel cap allows 1.5 times the target area, so a result may be somewhat larger
            // than the box.
            int maxPixels = (int)((targetSize.x * targetSize.y) * 1.5F);
            if (nativePixels > maxPixels) {
                while(nativePixels / Math.pow(inSampleSize, 2.0D) > maxPixels) {
                    ++inSampleSize;
                }
            }
        }

        return inSampleSize;
    }

    /**
     * For each keyword containing a separator, stores a replacement chosen by findReplacement. A
     * keyword containing both ":" and "," is processed twice, and the "," result overwrites the
     * ":" one.
     */
    private void addReplacements(JSONArray array) {
        try {
            for(int i = 0; i < array.length(); ++i) {
                String stringRet = array.get(i).toString();

                for (String s : this.separators) {
                    if (stringRet.contains(s)) {
                        this.replacements.put(stringRet, this.findReplacement(s, stringRet, array));
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * When options request bounds only, the decode returns null and just fills outWidth and
     * outHeight. Any failure, including a checked IOException, is rethrown unchanged.
     */
    private Bitmap decodeAssetBitmap(String drawableAsset, BitmapFactory.Options options) {
        try {
            InputStream bitmapStream = this.appContext.getAssets().open(drawableAsset);
            Bitmap ret = BitmapFactory.decodeStream(bitmapStream, null, options);
            bitmapStream.close();
            return ret;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private BitmapDrawable loadExtraDrawable(int resourceIndex, TypedArray extras, float size) {
        int imageSize = (int)size;
        // A resource index missing from the array yields -1 as the id; the target box is twice as
        // wide as it is tall.
        return this.decodeResourceDrawable(extras.getResourceId(resourceIndex, -1), new Point(2 * imageSize, imageSize));
    }

    private BitmapDrawable loadListDrawable(int resourceIndex, List<InlineImageItem> list, float size) {
        // A negative size skips downsampling, and applyImages keeps such a size negative because
        // it only multiplies by 1.4.
        if (size < 0.0F) {
            return this.loadAssetDrawable(getImagePath(list.get(resourceIndex)), null);
        } else {
            int imageSize = (int)size;
            return this.loadAssetDrawable(getImagePath(list.get(resourceIndex)), new Point(2 * imageSize, imageSize));
        }
    }

    private BitmapDrawable createDrawable(int resourceIndex, float size, InlineImageUtil.ImageType type) {
            BitmapDrawable switchResults = null;
        switch(type) {
            case EMOTICONS:
                switchResults = this.loadListDrawable(resourceIndex, this.getEmoticons(), size);
                break;
            case FLAGS:
                switchResults = this.loadListDrawable(resourceIndex, this.getFlags(), size);
                break;
            case EXTRAS:
                // The typed array is obtained per call and recycled only after the resource id has
                // been read, since reading after recycle is not allowed.
                TypedArray extras = this.appContext.getResources().obtainTypedArray(ArrayIds.ICON_PRIMARY_ID);
                switchResults = this.loadExtraDrawable(resourceIndex, extras, size);
                extras.recycle();
                break;
            default:
                Logger.debug("InlineImageUtil", " No Drawable for InlineImageType " + type.toString());
        }

        return switchResults;
    }

    /**
     * Scans from the end, returning at once the first keyword of the same length as mapKey that
     * lacks this separator. Otherwise the result is the separator-free keyword nearest the start,
     * or "" if there is none. Example: for mapKey ":-)" in ["abc", ":-)", "ab"] with ":", "ab" is
     * taken first, then "abc" has length 3 and is returned.
     */
    private String findReplacement(String separator, String mapKey, JSONArray array) {
        try {
            String text = "";

            for(int i = array.length() - 1; i >= 0; --i) {
                if (mapKey.length() == array.get(i).toString().length() && !array.get(i).toString().contains(separator)) {
                    text = array.get(i).toString();
                    break;
                }

                if (!array.get(i).toString().contains(separator)) {
                    text = array.get(i).toString();
                }
            }

            return text;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private List<InlineImageItem> getFlags() {
        return this.flags;
    }

    public static InlineImageUtil getInstance(Context context) {
        // Only the first caller's context is used to build the instance; contexts passed later are
        // ignored.
        synchronized(lock) {
            if (instance == null) {
                instance = new InlineImageUtil(context.getApplicationContext());
            }
        }

        return instance;
    }

    private static String getImagePath(InlineImageItem item) {
        return item.imagePath;
    }

    /**
     * Reads the whole resource in 1 KB chunks and decodes it as UTF-8; any failure is rethrown
     * unchanged, and the JSON loaders' catch blocks absorb it.
     */
    public static String readRawResource(Context context, int resourceId) {
        try {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            InputStream is = context.getResources().openRawResource(resourceId);

            int read;
            while((read = is.read(buffer)) != -1) {
                sb.write(buffer, 0, read);
            }

            is.close();
            return sb.toString("UTF-8");
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses the same two-pass decode as asset images; size must be non-null because
     * calculateInSampleSize reads its fields.
     */
    public BitmapDrawable decodeResourceDrawable(int resourceId, Point size) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.appContext.getResources(), resourceId, decodeOptions);
        decodeOptions.inSampleSize = calculateInSampleSize(new Point(decodeOptions.outWidth, decodeOptions.outHeight), size);
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        decodeOptions.inPreferQualityOverSpeed = false;
        decodeOptions.inMutable = true;
        return new BitmapDrawable(BitmapFactory.decodeResource(this.appContext.getResources(), resourceId, decodeOptions));
    }

    public Drawable getDrawable(int resourceIndex, float size, InlineImageUtil.ImageType type) {
        // The key combines type, index and scaled size, so the same image at two sizes is cached
        // and decoded separately.
        InlineImageUtil.CacheKey key = new InlineImageUtil.CacheKey(type, resourceIndex, size);
        BitmapDrawable drawable = this.drawableCache.get(key);
        if (drawable == null) {
            drawable = this.createDrawable(resourceIndex, size, type);
            this.drawableCache.put(key, drawable);
        }

        return drawable;
    }

    public List<InlineImageItem> getEmoticons() {
        return this.emoticons;
    }

    public Spannable fromHtml(CharSequence html, float size) {
        String stringFromHtml = html.toString();
        return this.createSpannable(new SpannableStringBuilder(Html.fromHtml(stringFromHtml)), size);
    }

    public Spannable createSpannable(CharSequence text, float size) {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        this.applyImages(text, size, spannable);
        return spannable;
    }

    public Spannable applyImages(CharSequence text, float size, Spannable spannable) {
        // Scaling happens before both the cache lookup and the span, so a size of 20 uses 28 for
        // both.
        size = scaleForText(size);
        List<KeywordTrie.Match<EmoticonMatcher.ImageMatch>> matches = this.matcher.findMatches(text);

        for (KeywordTrie.Match<EmoticonMatcher.ImageMatch> match : matches) {
            Drawable drawable = this.getDrawable(match.value.index, size, match.value.type);
            // Each span covers exactly the matched characters, from match.start up to match.end.
            spannable.setSpan(new ScaledDrawableSpan(drawable, size), match.start, match.end, 33);
        }

        return spannable;
    }

    private static float scaleForText(float size) {
        return size * 1.4F;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public static enum ImageType {
        EMOTICONS,
        FLAGS,
        EXTRAS;
    }

    /**
     * Cache key: equals and hashCode both compare the size by its bit pattern, so 0.0 and -0.0 are
     * different keys and NaN matches itself.
     */
    static final class CacheKey {
        public final InlineImageUtil.ImageType type;
        public final int resourceId;
        public final float size;

        public CacheKey(InlineImageUtil.ImageType type, int resourceId, float size) {
            this.type = type;
            this.resourceId = resourceId;
            this.size = size;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null) {
                return false;
            } else if (this.getClass() != obj.getClass()) {
                return false;
            } else {
                InlineImageUtil.CacheKey other = (InlineImageUtil.CacheKey)obj;
                if (this.resourceId != other.resourceId) {
                    return false;
                } else if (Float.floatToIntBits(this.size) != Float.floatToIntBits(other.size)) {
                    return false;
                } else {
                    return this.type == other.type;
                }
            }
        }

        @Override
        public int hashCode() {
            int prime = 31;
            int result = 1;
            result = prime * result + this.resourceId;
            result = prime * result + Float.floatToIntBits(this.size);
            result = prime * result + (this.type == null ? 0 : this.type.hashCode());
            return result;
        }
    }

    /**
     * Only the asset path is kept; getImagePath reads it to load the image for a matched index.
     */
    public static final class InlineImageItem {
        public final String imagePath;

        private InlineImageItem(String name, String imagePath, String text) {
            this.imagePath = imagePath;
        }

        private InlineImageItem(String name, String imagePath, int index, String type) {
            this.imagePath = imagePath;
        }
    }
}
