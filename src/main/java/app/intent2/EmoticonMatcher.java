/*
 * Finds image keywords in text with a keyword trie whose entries map to an image index and an
 * image type. The constructor first fills a separate trie with scheme prefixes and hands it to the
 * match trie, which uses whole-word matching. findMatches then returns every hit together with its
 * position.
 */
package app.intent2;

import java.util.List;
import java.util.Locale;

public final class EmoticonMatcher {
    private static final String[] SCHEMES = new String[]{"http:/", "https:/", "ftp:/", "mailto:", "file:/", "pin:"};
    private final KeywordTrie<Boolean> schemeSet = new KeywordTrie<>(5);
    private final KeywordTrie<EmoticonMatcher.ImageMatch> matches;

    public EmoticonMatcher(int maxExistingMatches) {
        int len = SCHEMES.length;

        for (int i = 0; i < len; i++) {
            String scheme = SCHEMES[i];
            this.schemeSet.addKeyword(scheme, true);
            this.schemeSet.addKeyword(scheme.toUpperCase(Locale.US), true);
            // Each scheme is registered in three casings, for example "http:/", "HTTP:/" and
            // "Http:/"; other mixes of case are not.
            this.schemeSet.addKeyword(scheme.substring(0, 1).toUpperCase(Locale.US) + scheme.substring(1), true);
        }

        this.matches = new KeywordTrie<>(maxExistingMatches, this.schemeSet);
        this.matches.setWholeWordMatching(true);
    }

    void addMatch(String replacement, EmoticonMatcher.ImageMatch key) {
        // Entries whose index is -1 are never added, so they can never be matched.
        if (key.index != -1) {
            this.matches.addKeyword(replacement, key);
        }

    }

    public List<KeywordTrie.Match<EmoticonMatcher.ImageMatch>> findMatches(CharSequence text) {
        return this.matches.findAll(text);
    }

    /**
     * The value stored for each keyword: the image's position within its type's list, and which of
     * the three lists it belongs to.
     */
    public static final class ImageMatch {
        public final int index;
        public final InlineImageUtil.ImageType type;

        public ImageMatch(int index, InlineImageUtil.ImageType type) {
            this.index = index;
            this.type = type;
        }
    }
}
