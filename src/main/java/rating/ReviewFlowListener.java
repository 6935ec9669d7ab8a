/*
 * Handles the result of a review-info request made with the given ReviewManager.
 */
package rating;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

/**
 * Launches a granted in-app review flow and stores when the user was last asked.
 */
public final class ReviewFlowListener implements OnCompleteListener<ReviewInfo> {
    public final Activity activity;
    public final ReviewManager reviewManager;
    public final SharedPreferences prefs;

    public ReviewFlowListener(Activity activity, ReviewManager reviewManager, SharedPreferences prefs) {
        this.activity = activity;
        this.reviewManager = reviewManager;
        this.prefs = prefs;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        // A failed request shows nothing and leaves the stored time as it was.
        if (task.isSuccessful()) {
            reviewManager.launchReviewFlow(activity, task.getResult());
            // The time is saved when the launch is requested, not when the user finishes, so it
            // marks the ask itself.
            prefs.edit().putLong("lastAskedForRating", System.currentTimeMillis()).apply();
        }
    }
}
