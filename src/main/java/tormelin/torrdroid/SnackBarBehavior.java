/*
 * Moves a FloatingActionMenu up so that a Snackbar in the same CoordinatorLayout does not cover it
 * while the Snackbar is shown or animating.
 */
package tormelin.torrdroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;

public class SnackBarBehavior extends CoordinatorLayout.Behavior<FloatingActionMenu> {

    public SnackBarBehavior() {}

    public SnackBarBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final FloatingActionMenu child,
                                   final View dependency) {
        // Only Snackbar layouts cause onDependentViewChanged to run for the menu.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent, final FloatingActionMenu child,
                                    final View dependency) {
        // The offset is the Snackbar's translation minus its height, capped at 0 so the menu never
        // moves down. With height 144 and translation 0 the menu rises by 144, and at translation
        // 200 it stays in place.
        final float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
