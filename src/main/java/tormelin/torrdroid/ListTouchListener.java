/*
 * Stops the parent from intercepting touches from the first event of a gesture until it ends with
 * ACTION_UP or ACTION_CANCEL, and then lets the parent intercept again.
 */
package tormelin.torrdroid;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets a list nested in a card scroll on its own: while it is touched, the enclosing list does
 * not take the gesture over.
 */
public final class ListTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        v.getParent().requestDisallowInterceptTouchEvent(
                action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        // Returning false leaves the event to the view's own handling.
        return false;
    }
}
