/*
 * Arranges RecyclerView items in lines of at most two views: a view whose layout width is
 * MATCH_PARENT fills a line alone, while any other view is measured at half the usable width and
 * paired with the next item if that item's width is WRAP_CONTENT. fill drives each pass: it first
 * drops at most one line from the edge opposite the fill direction, then repeatedly asks
 * LayoutState.createLine for a line and places it with layoutLine, moving a shared offset until
 * space or items run out. LayoutState holds the lines in on-screen order plus a cursor (direction,
 * offset, nextIndex), which full layout resets and scrolling recomputes before each fill.
 * SavedState carries the first line's index and top across restoration, and a full layout can also
 * find the old first item again by its stable id.
 */
package com.garrobex.common.ui.recycler;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

public class FlowLayoutManager extends RecyclerView.LayoutManager {

    /** marks an unset index */
    private static final int UNDEFINED = -1;

    /**
     * The one cursor shared by layout, scrolling and recycling; its lines list is read at both
     * ends alongside the first and last child, so the two must stay in step.
     */
    private final LayoutState layoutState = new LayoutState();
    /**
     * Set on restore and consumed by the next b1, which then clears it; while set, h1 hands back a
     * copy instead of reading the current lines.
     */
    private SavedState pendingState;
    /**
     * The exact width specs and halfWidth are rebuilt by updateMeasureSpecs at the start of every
     * b1; halfWidth rounds down, so a usable width of 301 gives 150.
     */
    private int exactHalfWidthSpec;
    private int exactFullWidthSpec;
    private int halfWidth;
    /**
     * Held only between K0 and M0; while null, item-id lookups return NO_POSITION and NO_ID.
     */
    private RecyclerView recyclerView;

    /**
     * Each pass through the loop builds and places one whole line, so the last line may run past
     * the edge that hasSpaceFor checks; updateFlags then refreshes reachedStart and reachedEnd for
     * the next scroll.
     */
    private void fill(RecyclerView.Recycler recycler, LayoutState state) {
        recycleChildren(recycler, state);
        while (state.hasSpaceFor(state.offset) && layoutState.hasMoreToLayout()) {
            Line line = state.createLine(recycler);
            // Going up, Line.addView puts the first view in the end slot, so an unpaired line
            // would leave startView null, and layoutLine places line.startView; moving it across
            // keeps that call valid, e.g. end 5 with start unset becomes start 5 with end unset.
            line.collapseToEnd();
            layoutLine(line, state);
        }
        state.updateFlags();
    }

    private View findLastChild() {
        return J(K() - 1);
    }

    private View findFirstChild() {
        return J(0);
    }

    /**
     * Margin-inclusive edges used by scroll clamping in C1 and by prepareForScroll to set the next
     * fill offset.
     */
    private int getBottomWithMargin(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return Q(view) + lp.bottomMargin;
    }

    private int getDecoratedBottomWithMargin(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return Q(view) + lp.bottomMargin;
    }

    private int getTopWithMargin(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return W(view) - lp.topMargin;
    }

    private int getDecoratedTopWithMargin(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return W(view) - lp.topMargin;
    }

    private int getLayoutStateLastIndex() {
        return layoutState.getLastLineIndex();
    }

    private int getUsableWidth() {
        return r0() - h0() - i0();
    }

    private int getUsableHeight() {
        return Y() - j0() - g0();
    }

    /**
     * Both width and height come from the line's first view only, so a paired second view gets the
     * same box size and the same top and bottom; going down the line takes offset to
     * offset+height, going up offset-height to offset, e.g. offset 300, height 120, DIR_UP gives
     * top 180, bottom 300, and offset then becomes 180.
     */
    private void layoutLine(Line line, LayoutState state) {
        View topView = line.startView == null ? line.endView : line.startView;
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) topView.getLayoutParams();
        final int width = (U(topView) + lp.leftMargin + lp.rightMargin);
        final int height = (T(topView) + lp.topMargin + lp.bottomMargin);

        final int pl = h0();
        final int top = state.offset + (state.direction == LayoutState.DIR_DOWN
            ? 0 : -height);
        final int bottom = state.offset + (state.direction == LayoutState.DIR_DOWN
            ? height : 0);

        D0(line.startView, pl, top, pl + width, bottom);
        if (line.isSpanning()) {
            // The second view's left edge is half of r0(), not halfWidth, and padding is not added
            // to it.
            D0(line.endView, r0() / 2, top, r0() / 2 + width, bottom);
        }

        state.offset += (height * state.direction);
    }

    /**
     * insets is always empty here, so only the horizontal margins narrow the width spec; the
     * height spec already has the vertical margins taken off.
     */
    private void measureChild(View child, int widthSpec, int heightSpec) {
        Rect insets = new Rect();
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        child.measure(getChildMeasureSpec(widthSpec, lp.leftMargin + insets.left, lp.rightMargin + insets.right),
            getChildMeasureSpec(heightSpec, insets.top, insets.bottom));
    }

    private void measureChildInLine(View view, RecyclerView.LayoutParams lp) {
        // make sure that the height is maximum, which is normally done by LayoutManager
        final int heightSpec = RecyclerView.LayoutManager.M(Y(),
            j0() + g0() + lp.topMargin + lp.bottomMargin, lp.height, k());

        // Only MATCH_PARENT gets the full-width spec; WRAP_CONTENT and fixed widths alike are
        // measured at exactly half the usable width.
        if (lp.width == RecyclerView.LayoutParams.MATCH_PARENT) {
            measureChild(view, exactFullWidthSpec, heightSpec);
        } else {
            measureChild(view, exactHalfWidthSpec, heightSpec);
        }
    }

    /**
     * Removes at most the last line per call; the index check keeps a line built by initWithView,
     * whose two slots hold the same view, from being removed twice, and a null end slot is
     * skipped.
     */
    private void recycleFromEnd(RecyclerView.Recycler recycler, LayoutState state) {
        View child = J(K() - 1);
        Line line = state.lines.getLast();
        if (W(child) > Y()) {
            // remove whole line
            View toRemove = line.startView;

            if (toRemove != null) {
                x(toRemove);
                recycler.B(line.startView);
            }

            toRemove = line.endView;
            if (toRemove != null && line.startIndex != line.endIndex) {
                x(toRemove);
                recycler.B(line.endView);
            }

            state.lines.removeLast();
        }
    }

    /**
     * Mirror of recycleFromEnd for the first line; only that one line is dropped per call, and
     * fill calls this before adding lines at the bottom.
     */
    private void recycleFromStart(RecyclerView.Recycler recycler, LayoutState state) {
        View child = findFirstChild();
        Line line = state.lines.getFirst();
        if (Q(child) < 0) {
            // remove whole line
            View toRemove = line.startView;

            if (toRemove != null) {
                x(toRemove);
                recycler.B(line.startView);
            }

            toRemove = line.endView;
            if (toRemove != null && line.startIndex != line.endIndex) {
                x(toRemove);
                recycler.B(line.endView);
            }

            state.lines.removeFirst();
        }
    }

    /**
     * Recycles on the side opposite the fill direction, so going down it looks at the first line,
     * otherwise at the last.
     */
    private void recycleChildren(RecyclerView.Recycler recycler, LayoutState state) {
        if (K() == 0) {
            return;
        }
        if (state.direction == LayoutState.DIR_DOWN) {
            recycleFromStart(recycler, state);
        } else {
            recycleFromEnd(recycler, state);
        }
    }

    private void updateMeasureSpecs() {
        halfWidth = getUsableWidth() / 2;
        exactFullWidthSpec = MeasureSpec.makeMeasureSpec(
            getUsableWidth(), MeasureSpec.EXACTLY);
        exactHalfWidthSpec = MeasureSpec.makeMeasureSpec(
            halfWidth, MeasureSpec.EXACTLY);
    }

    /**
     * Takes the margins off an AT_MOST or EXACTLY size and keeps the mode; with both margins zero,
     * or any other mode, the spec is returned as is. Example: AT_MOST 500 with 16 and 16 gives
     * AT_MOST 468.
     */
    private
    @SuppressWarnings({"ResourceType"})
    int getChildMeasureSpec(int spec, int outerMin, int outerMax) {
        if (outerMin == 0 && outerMax == 0) {
            return spec;
        } else if ((MeasureSpec.getMode(spec) != MeasureSpec.AT_MOST)
            && (MeasureSpec.getMode(spec) != MeasureSpec.EXACTLY)) {
            return spec;
        } else {
            return MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(spec) - outerMin - outerMax,
                MeasureSpec.getMode(spec));
        }
    }

    /**
     * consumed is the opposite of dy, clamped at the ends. Down with reachedEnd: Y() 1000, g0() 0,
     * last bottom 1030, dy 50 gives max(-50, -30) = -30, so 30 is returned; if that bottom is
     * already above Y(), nothing scrolls. Up with reachedStart: first top -10, j0() 0, dy -40
     * gives min(40, 10) = 10, returning -10. prepareForScroll then rebuilds the cursor from the
     * moved children before fill runs.
     */
    @Override
    public int C1(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // No children or no lines means nothing to move, and prepareForScroll would need both.
        if (K() == 0 || layoutState.lines.size() == 0 || dy == 0) {
            return 0;
        }
        int consumed;
        final View topView = findFirstChild();
        final View bottomView = findLastChild();
        if (dy > 0) {
            consumed = layoutState.reachedEnd
                ? Math.max(-dy, Y() - g0() - getBottomWithMargin(bottomView))
                : -dy;
            if (layoutState.reachedEnd && getBottomWithMargin(bottomView) < Y()) {
                consumed = 0;
            }
        } else {
            consumed = layoutState.reachedStart
                ? Math.min(-dy, -getDecoratedTopWithMargin(topView) + j0()) : -dy;
        }
        H0(consumed);
        // update offset and views positions based on consumed
        layoutState.prepareForScroll(dy);
        fill(recycler, layoutState);
        // we have applied translation to layout along with margins
        return -consumed;
    }

    /**
     * The box passed in includes margins and the view is placed inside it, e.g. left 0, right 200
     * and side margins of 8 give 8 to 192.
     */
    @Override
    public void D0(View child, int left, int top, int right, int bottom) {
        // lay out the view inside its margins
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        C0(child, left + lp.leftMargin, top + lp.topMargin, right - lp.rightMargin,
            bottom - lp.bottomMargin);
    }

    @Override
    public RecyclerView.LayoutParams E() {
        // WRAP_CONTENT width by default, so items take the half-width pairing path unless they ask
        // for MATCH_PARENT.
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void I0(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        n1();
    }

    @Override
    public void K0(RecyclerView view) {
        super.K0(view);

        recyclerView = view;
    }

    @Override
    public void M0(RecyclerView view, RecyclerView.Recycler recycler) {
        recyclerView = null;
    }

    @Override
    public void b1(RecyclerView.Recycler recycler, RecyclerView.State state) {
        updateMeasureSpecs();

        if (a0() == 0) {
            v(recycler);
            return;
        }

        v(recycler);

        final int orientation = layoutState.getFirstLineIndex();
        final long itemId = getChildItemId(layoutState.getFirstView());
        final int offset = layoutState.getFirstLineTop();
        final boolean defaultLayout = orientation == 0 && offset == 0;

        layoutState.reset();
        if (pendingState != null && pendingState.position != RecyclerView.NO_POSITION) {
            layoutState.nextIndex = pendingState.position;
            layoutState.offset = pendingState.offset;
        } else if (defaultLayout || itemId == RecyclerView.NO_ID) {
            layoutState.nextIndex = orientation < a0() ? orientation : 0;
            layoutState.offset = orientation < a0() ? offset : 0;
        } else {
            int pos = findPositionForItemId(itemId);
            layoutState.nextIndex = pos == RecyclerView.NO_POSITION ? 0 : pos;
            layoutState.offset = pos == RecyclerView.NO_POSITION ? 0 : offset;
        }
        pendingState = null;
        fill(recycler, layoutState);
    }

    /**
     * A linear scan that returns the first position whose id matches, only when itemAdapter.q() is
     * true; otherwise, or when detached or with no adapter, NO_POSITION.
     */
    public int findPositionForItemId(long itemId) {
        if (recyclerView != null) {
            RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
            if (itemAdapter != null) {
                if (itemAdapter.q()) {
                    for (int i = 0; i < itemAdapter.m(); i++) {
                        long id = itemAdapter.n(i);
                        if (id == itemId) {
                            return i;
                        }
                    }
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public long getChildItemId(View child) {
        if (recyclerView != null) {
            return recyclerView.h0(child);
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public boolean k() {
        return true;
    }

    @Override
    public void g1(Parcelable state) {
        if (state instanceof SavedState) {
            pendingState = (SavedState) state;
            x1();
        }
    }

    /**
     * A restore not yet applied by a layout pass is handed back as a copy so it is not lost; with
     * no children the position is set to NO_POSITION, which b1 then ignores.
     */
    @Override
    public Parcelable h1() {
        if (pendingState != null) {
            return new SavedState(pendingState);
        }

        SavedState state = new SavedState();
        if (K() > 0) {
            state.position = layoutState.getFirstLineIndex();
            state.offset = layoutState.getFirstLineTop();
        } else {
            state.reset();
        }
        return state;
    }

    /**
     * Span from the top of the first child to the bottom of the last, capped at getUsableHeight().
     */
    @Override
    public int s(RecyclerView.State state) {
        if (K() == 0) {
            return 0;
        }
        final int linesCount = getDecoratedBottomWithMargin(findLastChild())
            - getTopWithMargin(findFirstChild());
        return Math.min(getUsableHeight(), linesCount);
    }

    /**
     * start is the smaller k0 value of the first and last child, at least 0, multiplied by the
     * mean height per step, plus how far the first top sits above j0(). Example: content 600 over
     * k0 values 10 and 15 gives 6 steps of 100, so 1000, plus 30 if j0() is 0 and the first top is
     * -30.
     */
    @Override
    public int t(RecyclerView.State state) {
        if (K() == 0) {
            return 0;
        }

        final View firstLine = findFirstChild();
        final View lastLine = findLastChild();
        if (K() == 0 || state.b() == 0) {
            return 0;
        }
        if (firstLine == null || lastLine == null) {
            return 0;
        }
        int start = Math.max(0, Math.min(k0(firstLine), k0(lastLine)));
        final int contentHeight = Math.abs(getDecoratedBottomWithMargin(lastLine)
            - getTopWithMargin(firstLine));
        final int viewsRange = Math.abs(
            k0(firstLine) - k0(lastLine)) + 1;
        return Math.round(
            start * ((float) contentHeight / viewsRange) + (j0() - getTopWithMargin(firstLine)));
    }

    /**
     * Mean height per step between the first and last child times state.b(), e.g. 100 per step and
     * 40 gives 4000.
     */
    @Override
    public int u(RecyclerView.State state) {
        if (K() == 0) {
            return 0;
        }

        final View startView = findFirstChild();
        final View endView = findLastChild();
        if (K() == 0 || state.b() == 0) {
            return 0;
        }
        if (startView == null || endView == null) {
            return 0;
        }
        // estimate based on the height/number of items in view
        return (int) (((float) (getDecoratedBottomWithMargin(endView)
            - getTopWithMargin(startView))
            / (Math.abs(k0(startView) - k0(endView)) + 1))
            * state.b());
    }

    @Override
    public void W0(RecyclerView view) {

    }

    /**
     * Holds only position and offset; reset clears position alone, since b1 checks position to
     * decide whether to use the saved offset.
     */
    private static class SavedState implements Parcelable {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private int offset;
        private int position;

        public SavedState() {

        }

        private void reset() {
            position = RecyclerView.NO_POSITION;
        }

        /**
         * Written as position then offset, the same order the Parcel constructor reads them back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(position);
            dest.writeInt(offset);
        }

        public SavedState(Parcel source) {
            position = source.readInt();
            offset = source.readInt();
        }

        public SavedState(SavedState other) {
            position = other.position;
            offset = other.offset;
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * One row of at most two views. When both slots hold different views, startIndex is the
     * smaller adapter index: going down the start is filled first and the sibling is nextIndex+1,
     * going up the end is filled first and the sibling is nextIndex-1.
     */
    private class Line {

        public View startView;

        public View endView;

        /** negative if invalid */
        public int startIndex = UNDEFINED;

        /** negative if invalid */
        public int endIndex = UNDEFINED;

        public void initWithView(int index, View view) {
            startIndex = index;
            endIndex = index;

            startView = view;
            endView = view;
        }

        /**
         * Fills the first free slot in the order of travel; once both slots are set, further calls
         * change nothing.
         */
        public void addView(int index, View view, int layoutDirection) {
            if (layoutDirection == LayoutState.DIR_DOWN) {
                // order going down
                if (startIndex == UNDEFINED) {
                    startIndex = index;
                    startView = view;
                } else if (endIndex == UNDEFINED) {
                    endIndex = index;
                    endView = view;
                }
            } else {
                // order going up
                if (endIndex == UNDEFINED) {
                    endIndex = index;
                    endView = view;
                } else if (startIndex == UNDEFINED) {
                    startIndex = index;
                    startView = view;
                }
            }
        }

        /**
         * An unset slot falls back to the other one, so an unpaired line reports the same index
         * first and last.
         */
        public int getFirstIndex() {
            return startIndex == UNDEFINED ? endIndex : startIndex;
        }

        public int getLastIndex() {
            return endIndex == UNDEFINED ? startIndex : endIndex;
        }

        /**
         * True only for a pair of different indices: initWithView(3) gives startIndex equal to
         * endIndex and a collapsed single line has endIndex unset, so neither counts, while 3 and
         * 4 do.
         */
        public boolean isSpanning() {
            return !isSingleView() && (endIndex != UNDEFINED);
        }

        public boolean isSingleView() {
            return startIndex == endIndex && !isEmpty();
        }

        public boolean isEmpty() {
            return startIndex == UNDEFINED && endIndex == UNDEFINED;
        }

        public void collapseToEnd() {
            // if only the end slot is set, move that view into the start slot
            if (startIndex == UNDEFINED) {
                startIndex = endIndex;
                startView = endView;
                endIndex = UNDEFINED;
                endView = null;
            }
        }
    }

    /**
     * direction is one of the three constants and is used as a multiplier, so offsets move by
     * height times direction and indices by plus or minus one.
     */
    private class LayoutState {

        static final int DIR_UP = -1;
        static final int DIR_NO_SCROLL = 0;
        static final int DIR_DOWN = 1;

        public LinkedList<Line> lines = new LinkedList<>();

        public boolean reachedStart;

        public boolean reachedEnd;
        private int direction = DIR_NO_SCROLL;
        public int offset;
        private int nextIndex;

        private void addViewToLayout(View view) {
            if (direction == DIR_DOWN) {
                c(view);
            } else {
                d(view, 0);
            }
        }

        /**
         * The sibling is fetched and attached before its width is checked; only WRAP_CONTENT is
         * accepted, anything else is handed to w and the first view stays alone. nextIndex is
         * moved here only on success, so going down from 4 it becomes 5, and createLine's own step
         * then makes it 6.
         */
        private boolean tryAddChild(Line line, RecyclerView.Recycler recycler) {
            // fetch the next view as a candidate for the second slot of the line
            View sibling = recycler.o(nextIndex + direction);
            if (direction == DIR_DOWN) {
                c(sibling);
            } else {
                d(sibling, 0);
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) sibling.getLayoutParams();
            if (lp.width == RecyclerView.LayoutParams.WRAP_CONTENT) {
                measureChildInLine(sibling, lp);
                line.addView(nextIndex += direction, sibling, direction);
                return true;
            }
            w(sibling, recycler);
            return false;
        }

        /**
         * With no lines the last index reads as UNDEFINED, so reachedEnd is false unless a0() is 0
         * or less.
         */
        public void updateFlags() {
            reachedStart = getFirstLineIndex() == 0;
            reachedEnd = getLayoutStateLastIndex() >= a0() - 1;
        }

        public int getFirstLineIndex() {
            return lines.isEmpty() ? 0 : lines.getFirst().startIndex;
        }

        /**
         * Top edge of the first line's start view including its top margin, 0 when there are no
         * lines; saved state and b1 use it as the offset to restore.
         */
        public int getFirstLineTop() {
            if (!lines.isEmpty()) {
                View top = lines.getFirst().startView;
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) top.getLayoutParams();
                return top.getTop() - lp.topMargin;
            }
            return 0;
        }

        public View getFirstView() {
            return lines.isEmpty() ? null : lines.getFirst().startView;
        }

        public int getLastLineIndex() {
            return lines.isEmpty() ? UNDEFINED : lines.getLast().getLastIndex();
        }

        public boolean hasMoreToLayout() {
            return direction == DIR_DOWN ? nextIndex <= a0() - 1 : nextIndex >= 0;
        }

        /**
         * The parameter shadows the field; going down space ends once offset reaches Y() minus
         * g0(), going up once offset is 0 or less.
         */
        public boolean hasSpaceFor(int offset) {
            final int height = Y();
            final int bottomPadding = g0();
            return direction == DIR_DOWN ? offset < height - bottomPadding : offset > 0;
        }

        public Line createLine(RecyclerView.Recycler recycler) {
            Line line = new Line();
            View view = recycler.o(nextIndex);
            addViewToLayout(view);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

            measureChildInLine(view, lp);
            if (lp.width == RecyclerView.LayoutParams.MATCH_PARENT) {
                // full-span view
                line.initWithView(nextIndex, view);
            } else {
                line.addView(nextIndex, view, direction);
                // There is no neighbour to pair with at the last item going down or at item 0
                // going up.
                final boolean tryToTakeSibling = direction == DIR_DOWN ?
                    nextIndex < a0() - 1 : nextIndex > 0;
                boolean addedSecondView = false;
                if (tryToTakeSibling) {
                    addedSecondView = tryAddChild(line, recycler);
                }
                // An unpaired half-width view gets MATCH_PARENT written into its own layout params
                // and is measured again. The original width is put back afterwards, so a reused
                // view keeps its own width.
                final boolean followedBySpanning = !tryToTakeSibling || !addedSecondView;
                if (followedBySpanning) {
                    final int originalWidth = lp.width;
                    lp.width = RecyclerView.LayoutParams.MATCH_PARENT;
                    measureChildInLine(view, lp);
                    lp.width = originalWidth;
                }
            }
            // Steps past the line's last fetched view; lines built going up are pushed on the
            // front so the list stays in top-to-bottom order.
            nextIndex += direction;
            if (direction == DIR_DOWN) {
                lines.add(line);
            } else {
                lines.push(line);
            }

            return line;
        }

        public void reset() {
            lines.clear();
            offset = 0;
            direction = DIR_DOWN;
            nextIndex = 0;
        }

        /**
         * Flags are refreshed from the lines as they stand, then the cursor starts at the outer
         * edge of the last or first child, one index past the line there, e.g. a last line holding
         * 8 and 9 gives nextIndex 10.
         */
        public void prepareForScroll(int dy) {
            updateFlags();
            if (dy > 0) {
                direction = DIR_DOWN;

                offset = getBottomWithMargin(findLastChild());
                nextIndex = lines.getLast().getLastIndex() + 1;
            } else {
                direction = DIR_UP;

                offset = getDecoratedTopWithMargin(findFirstChild());
                nextIndex = lines.getFirst().getFirstIndex() - 1;
            }
        }
    }
}
