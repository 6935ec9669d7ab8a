/*
 * Keeps exactly one PageFragment of a ViewPager active at a time. Between onStart and onStop the
 * activity listens for page changes; on each change it deactivates the previous page, activates
 * the new one and reports its screen name to Firebase Analytics. Subclasses supply the pager, the
 * app bar, the initial page and the page lookup. A back press goes first to any page that wants to
 * handle it.
 */
package tormelin.torrdroid;

import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public abstract class PagerActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private int currentPage;

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null) {
            for(Fragment fragment : fragments) {
                // The first fragment that returns true ends the method, so the default back
                // behaviour is skipped.
                if(fragment instanceof PageFragment && ((PageFragment)fragment).consumesBackPress())
                    return;
            }
        }
        super.onBackPressed();
    }

    protected abstract int getInitialPage();
    public abstract ViewPager getViewPager();
    public abstract AppBarLayout getAppBar();

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onStart() {
        super.onStart();
        getViewPager().addOnPageChangeListener(this);
        // currentPage is set before the call, so onPageSelected sees an equal position and only
        // activates the initial page without deactivating another.
        currentPage = getInitialPage();
        onPageSelected(currentPage);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the listener here mirrors onStart, so a later restart does not register it
        // twice.
        getViewPager().removeOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int position) {
        if(currentPage != position)
            getPage(currentPage).setActive(false);

        PageFragment page = getPage(position);
        page.setActive(true);
        currentPage = position;
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this,page.getScreenName(),null);
    }

    protected abstract PageFragment getPage(int i);

    public static abstract class PageFragment extends Fragment {
        public boolean consumesBackPress() {
            return false;
        }

        public abstract void setActive(boolean active);

        public abstract String getScreenName();
    }
}
