package tormelin.torrdroid;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Fragments and titles are parallel lists. addFragment appends to both, so index i of each belongs
 * to the same tab.
 */
public final class TabsAdapter extends androidx.fragment.app.e0_2 {
  public final ArrayList<Fragment> fragments = new ArrayList<>();
  public final ArrayList<String> titles = new ArrayList<>();

  public TabsAdapter(FragmentManager manager) {
    super(manager);
  }

  @Override
  public int b() {
    return fragments.size();
  }

  public void addFragment(Fragment fragment, String title) {
    fragments.add(fragment);
    titles.add(title);
  }

  public Fragment getFragment(int position) {
    return fragments.get(position);
  }
}
