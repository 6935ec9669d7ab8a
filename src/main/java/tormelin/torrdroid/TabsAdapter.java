/*
 * Pager adapter backed by two parallel lists: addFragment appends a fragment and its tab title
 * together, so index i in each list describes the same page. The page count is the fragment list's
 * size, and getItem and getFragment both return the stored instance.
 */
package tormelin.torrdroid;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public final class TabsAdapter extends FragmentPagerAdapter {
  public final ArrayList<Fragment> fragments = new ArrayList<>();
  public final ArrayList<String> titles = new ArrayList<>();

  public TabsAdapter(FragmentManager manager) {
    super(manager);
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

  public void addFragment(Fragment fragment, String title) {
    fragments.add(fragment);
    titles.add(title);
  }

  public Fragment getFragment(int position) {
    return fragments.get(position);
  }
}
