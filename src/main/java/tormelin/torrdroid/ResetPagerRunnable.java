/*
 * Sets the main activity's view pager back to page 0 each time it runs, using the activity's
 * viewPager field.
 */
package tormelin.torrdroid;

public final class ResetPagerRunnable implements Runnable {
    public final MainActivity activity;

    public ResetPagerRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // reset the pager position
        activity.viewPager.setCurrentItem(0);
    }
}
