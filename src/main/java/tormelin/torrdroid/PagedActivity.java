/*
 * Tracks the view pager's selected page between onStart and onStop. Each selection tells the
 * previous page that it was deselected and reports the new page's screen name to Firebase
 * Analytics. The back key is passed to every page fragment before the activity handles it.
 */
package tormelin.torrdroid;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import base.BaseActivity;

/*
 * Activity hosting a view pager; PageFragment is the parent class of the pager's fragments.
 */
public abstract class PagedActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Index of the page last passed to onPageSelected; it starts from getCurrentPageIndex in
     * onStart.
     */
    public int currentPage;

    /**
     * The hook methods do nothing by default, so pages override only the ones they need.
     */
    public static abstract class PageFragment extends Fragment {
        public void onDeselected() {
        }

        public void onBackPressed() {
        }

        public abstract String getScreenName();
    }

    public abstract AppBarLayout getAppBarLayout();

    public abstract ViewPager getViewPager();

    // return the index of the preferred page to open on activity start
    public abstract int getCurrentPageIndex();

    // Returns the corresponding page.
    public abstract PageFragment getPage(int position);

    @Override
    public final void onPageSelected(final int newPosition) {
        // For example, moving from page 0 to page 2 calls onDeselected on page 0; reselecting the
        // same page skips that call.
        if(currentPage != newPosition) {
            getPage(currentPage).onDeselected();
        }
        final PageFragment page = getPage(newPosition);
        currentPage = newPosition;
        FirebaseAnalytics.getInstance(this)
                .setCurrentScreen(this, page.getScreenName(), null);
    }

    @Override
    public void onBackPressed() {
        for(Fragment fragment : getSupportFragmentManager().getFragments()) {
            if(fragment instanceof PageFragment) {
                ((PageFragment)fragment).onBackPressed();
            }
        }
        super.onBackPressed();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public final void onPageScrollStateChanged(int state) {}

    @Override
    public final void onStart() {
        super.onStart();
        getViewPager().addOnPageChangeListener(this);
        // Assigning currentPage first makes this first call skip onDeselected, because the old and
        // new indexes match.
        onPageSelected(currentPage = getCurrentPageIndex());
    }

    @Override
    public final void onStop() {
        super.onStop();
        getViewPager().removeOnPageChangeListener(this);
    }
}
