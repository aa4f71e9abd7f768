/*
 * Stores keywords in a character trie built from SparseArrays and scans text for them, returning
 * the longest keyword reachable from a start position together with its value. Each node maps a
 * char code to a child node, and key 0 of a node holds the value of a keyword ending there.
 * findAll calls matchAt repeatedly and resumes at the end of each match. An optional boundary trie
 * marks separators at which matching restarts.
 */
package app.intent2;

import android.util.SparseArray;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic KeywordTrie data structure for efficient keyword analyzing and matching
 *
 * @param <T> The type supported by this trie, namely the real pattern type
 */

public final class KeywordTrie<T> {
    /**
     * Keyword matching result, containing the matched range and the pattern value
     *
     * @param <T> The real pattern type
     */
    public static final class Match<T> {
        public int start;
        public int end;
        public T value;

        public Match(int start, int end, T value) {
            this.start = start;
            this.end = end;
            this.value = value;
        }
    }

    /**
     * The root node of this KeywordTrie
     */
    private final SparseArray<Object> root;

    /**
     * A further trie matching boundary characters between keywords
     */
    private final KeywordTrie<Boolean> boundaryTrie;

    public KeywordTrie(int capacity) {
        this(capacity, null);
    }

    public KeywordTrie(int capacity, KeywordTrie<Boolean> boundaryTrie) {
        this.root = new SparseArray<Object>(capacity);
        this.boundaryTrie = boundaryTrie;
    }

    public void addKeyword(String keyword,
                           T value) {
        SparseArray<Object> childNode;
        SparseArray<Object> currNode = root;
        int len = keyword.length();
        for (int i = 0; i < len; i++) {
            char currChar = keyword.charAt(i);
            // A space ends one word: the value is stored at the node reached so far, and the next
            // word starts again from the root, so "ab cd" stores the value at the nodes for "ab"
            // and for "cd".
            if (currChar == ' ') {
                currNode.put(0, value);
                currNode = root;
                continue;
            }

            childNode = (SparseArray<Object>) currNode.get(currChar);
            if (childNode == null) {
                childNode = new SparseArray<Object>(5);
                currNode.put(currChar, childNode);
                currNode = childNode;
            } else {
                currNode = childNode;
            }
        }
        // Key 0 is the value slot, so adding the same keyword again overwrites the earlier value.
        currNode.put(0, value);
    }

    /**
     * Tries anchors from start onward, following the trie from each one and remembering the
     * deepest node with a value; the first anchor that yields a value wins. With "cat" stored and
     * text "a cat", anchors 0 and 1 fail, and anchor 2 walks c, a, t to give Match(2, 5).
     */
    @SuppressWarnings("unchecked")
    public Optional<Match<T>> matchAt(final CharSequence text, final int start, final int overallEnd) {
        SparseArray<Object> currNode = root;
        final int textLen = text.length();
        Object value = null;
        int anchor = start, valueEnd = start;
        for (int i = start; i < textLen; i++) {
            Optional<Match<Boolean>> boundaryMatch;
            if (boundaryTrie == null) {
                boundaryMatch = Optional.absent();
            } else {
                // With an end of i + 1 the boundary trie only tries anchor i, so this detects a
                // boundary keyword starting exactly at this position.
                boundaryMatch = boundaryTrie.matchAt(text, i, i + 1);
            }

            if (boundaryMatch.isPresent()) {
                if (value != null) {
                    return Optional.of(new Match<>(anchor, valueEnd, (T) value));
                }

                valueEnd = boundaryMatch.get().end;
                // Whole-word mode also skips the rest of the word after the boundary and the
                // whitespace that ends it; for text "x.ab c" with "." as a boundary, scanning
                // resumes at index 5.
                if (matchWholeWords && (valueEnd < textLen)) {
                    char nextChar = text.charAt(valueEnd);
                    while ((valueEnd < textLen) && (!Character.isWhitespace(nextChar))) {
                        nextChar = text.charAt(valueEnd);
                        valueEnd++;
                    }
                }
                // Continue matching right after the boundary
                anchor = valueEnd;
                // Minus one because the loop increment brings i back to the anchor.
                i = anchor - 1;
                currNode = root;
                value = null;

            } else {
                char currChar = text.charAt(i);
                // A NUL char would read the value slot (key 0) as a child, so it is treated as
                // having no child.
                final SparseArray<Object> child = currChar == '\0' ? null : (SparseArray<Object>) currNode.get(currChar);
                if (child != null) {
                    if ((child.size() > 0) && (child.get(0) != null)) {
                        value = child.get(0);
                        valueEnd = i + 1;
                    }
                    currNode = child;

                } else {
                    // At a dead end the code prefers the value at the current node, then the last
                    // value seen on this path, and otherwise shifts the anchor one char right and
                    // restarts from the root.
                    Object nodeValue = currNode.get(0);
                    if (nodeValue != null) {
                        return Optional.of(new Match<>(anchor, i, (T) nodeValue));
                    } else if (value != null) {
                        return Optional.of(new Match<>(anchor, valueEnd, (T) value));
                    } else {
                        if (anchor >= overallEnd - 1) {
                            return Optional.absent();
                        }

                        anchor++;
                        i = anchor - 1;
                        currNode = root;
                        value = null;
                    }
                }
            }
        }
        Object nodeValue = currNode.get(0);
        if (nodeValue != null) {
            return Optional.of(new Match<>(anchor, textLen, (T) nodeValue));
        } else if (value != null) {
            return Optional.of(new Match<>(anchor, valueEnd, (T) value));
        } else {
            return Optional.absent();
        }
    }

    public List<Match<T>> findAll(CharSequence text) {
        List<Match<T>> matches = new ArrayList<>();
        if (text != null) {
            int start = 0;
            int textLen = text.length();
            while (start < textLen) {
                Match<T> match;
                Optional<Match<T>> matchOpt = matchAt(text, start, textLen);
                if (matchOpt.isPresent()) {
                    match = matchOpt.get();
                    matches.add(match);
                    // The next scan starts where this match ended, so matches never overlap.
                    start = match.end;
                } else {
                    return matches;
                }
            }
        }
        return matches;
    }

    private boolean matchWholeWords = false;

    public void setWholeWordMatching(final boolean matchWholeWords) {
        this.matchWholeWords = matchWholeWords;
    }
}
