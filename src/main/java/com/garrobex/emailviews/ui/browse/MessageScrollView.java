package com.garrobex.emailviews.ui.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.garrobex.widget.actiondrawer.RelativeLayoutBottomDrawer;

import app.compose.FlingVelocityTracker;
import app.log.Logger;

/**
 * A ScrollView that shares its touch stream with an inner scrollable view and shows or hides
 * a floating toolbar while it scrolls.
 */
public class MessageScrollView extends ScrollView
{
    /**
     * While true, onInterceptTouchEvent claims every event. Only an ACTION_DOWN with no fling in
     * progress clears it.
     */
    private boolean intercepting;

    /**
     * Set when the superclass asked to intercept but this view declined, leaving the child in the
     * stream.
     */
    private boolean wantsToSteal;
    private float lastTouchY;
    private InnerScrollable innerScrollable;

    // the toolbar that moves when this list scrolls
    private RelativeLayoutBottomDrawer floatingToolbar;
    // current state of the toolbar (showing or hidden)
    private boolean toolbarVisible = true;
    private static enum ScrollDirection {Still, Up, Down}

    private ScrollDirection scrollDirection = ScrollDirection.Still;
    private final int scrollThreshold = 30;
    private int lastScrollY = 0;

    private final FlingVelocityTracker scrollTracker;
    private final int touchSlop;

    public MessageScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        scrollTracker = new FlingVelocityTracker(context);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // keep intercepting while a fling is still moving, otherwise clear the flags
                lastTouchY = ev.getY();
                // A non-null velocity means the last fling is still moving. A touch then goes to
                // this view to stop it instead of reaching the child.
                boolean touchIsFling = scrollTracker.getVelocity() != null;
                if (touchIsFling) {
                    Logger.debug("MsgScroller", "dispatchTouchEvent, down & moving (intercept == true)");
                    intercepting = true;
                } else {
                    Logger.debug("MsgScroller", "dispatchTouchEvent, clearing flags");
                    wantsToSteal = intercepting = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // start intercepting once the move passes the touch slop
                float y = ev.getY();
                float dy = Math.abs(y - lastTouchY);
                // dy is truncated before comparing, so with a slop of 8, a move of 8.9 does not
                // count. lastTouchY advances only when the slop is crossed.
                if ((int) dy > touchSlop) {
                    Logger.debug("MsgScroller", "dispatchTouchEvent.MOVE, (intercept == true)");
                    lastTouchY = y;
                    intercepting = true;
                }
                break;
        }

        if (innerScrollable != null) {
            // The inner view is notified before the superclass dispatch decides on interception.
            innerScrollable.onTouchDispatched();
        }
        boolean handled = super.dispatchTouchEvent(ev);
        Logger.debug("MsgScroller", "dispatchTouchEvent, handled=%s ev=%s", handled, ev);

        // steal flag means super.onInterceptTouchEvent
        // wanted to steal the touch stream.
        if (wantsToSteal) {
            // if inner thing will accept the stream, pass-to-child
            boolean passToChild = innerScrollable != null && innerScrollable.canPassTouchToChild();
            // With pass-to-child, the event reaches the child through normal dispatch and this
            // view's onTouchEvent directly, so both scroll.
            if (passToChild) {
                Logger.debug("MsgScroller", "dispatchTouchEvent pass-to-child, ev=%s", ev);
                this.onTouchEvent(ev);
            } else { // otherwise this view keeps intercepting from here on
                intercepting = true;
                wantsToSteal = false;
            }
        }

        return handled;
    }

    public int getOffset() {
        return computeVerticalScrollOffset();
    }

    public int getRange() {
        return computeVerticalScrollRange();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (intercepting) {
            Logger.debug("MsgScroller", "IN onIntercept, NOW stealing. ev=%s", ev);
            return true;
        }

        // Declining here keeps the child receiving events. dispatchTouchEvent feeds this view by
        // hand instead.
        if (wantsToSteal) {
            Logger.debug("MsgScroller", "IN onIntercept, already stealing. ev=%s", ev);
            return false;
        }

        wantsToSteal = super.onInterceptTouchEvent(ev);

        // steal the stream while a fling is still moving
        boolean vel = scrollTracker.getVelocity() != null;
        if (vel) {
            Logger.debug("MsgScroller", "OUT onIntercept, MOVEMENT SO STEAL ev=%s", ev.getAction());
            return true;
        }

        Logger.debug("MsgScroller", "OUT onIntercept, want-to-steal=%s ev=%s", wantsToSteal, ev);
        return false;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);
        ScrollDirection direction;

        scrollTracker.addSample(t);

        if (t == oldT)
            direction = ScrollDirection.Still;
        else if (t < oldT) // scrolling up
            direction = ScrollDirection.Up;
        else // scrolling down
            direction = ScrollDirection.Down;

        boolean directionChanged = (direction != scrollDirection);

        // innerScrollable and floatingToolbar are used unchecked, so both setters must run before
        // the first scroll.
        if (direction == ScrollDirection.Still || innerScrollable.isAtEdge()) {

            // nothing to do without vertical movement or while the inner view is at its edge
        } else if (!directionChanged) {

            // if we are scrolling the same direction
            //  and we have scrolled past our allotted scroll region
            if (Math.abs(lastScrollY - t) >= scrollThreshold) {
                // lastScrollY changes only when the direction reverses. Example: reversing
                // downward at 500 hides the toolbar once t reaches 530, and later calls see
                // toolbarVisible false and do nothing.
                boolean showToolbar = (t < lastScrollY && !toolbarVisible);
                boolean hideToolbar = (t > lastScrollY && toolbarVisible);

                if (showToolbar) {
                    toolbarVisible = true;
                    floatingToolbar.show();

                } else if (hideToolbar) {
                    toolbarVisible = false;
                    floatingToolbar.hide();
                }
            }
        } else {
            // A Still event never gets here, so a pause does not reset the reference point.
            scrollDirection = direction;
            lastScrollY = t;
        }
    }

    public void setFloatingToolbar(RelativeLayoutBottomDrawer floatingToolbar) {
        this.floatingToolbar = floatingToolbar;
    }

    public interface InnerScrollable
    {
        boolean canPassTouchToChild();
        void onTouchDispatched();
        boolean isAtEdge();
    }

    public void setInnerScrollableView(InnerScrollable v)
    {
        innerScrollable = v;
    }
}
