package com.garrobex.widget.viewCarousel;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells the direction of the last touchpad fling: 1 up, 2 down, 3 left, 4 right, 0 none.
 * ViewCarousel goes to the next page on 3 and to the previous page on 4.
 */
class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    private int direction;

    int getDirection() {
        return direction;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        direction = 0;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityX) >= Math.abs(velocityY)) {
            direction = velocityX < 0 ? 3 : 4;
        } else {
            direction = velocityY < 0 ? 1 : 2;
        }
        return true;
    }
}
