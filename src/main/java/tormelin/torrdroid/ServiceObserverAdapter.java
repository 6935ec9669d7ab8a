package tormelin.torrdroid;

import androidx.lifecycle.Observer;

/**
 * Observer of the bound search service; target is the MainActivity that receives it.
 */
public final class ServiceObserverAdapter implements Observer {
    public final Object target;

    public ServiceObserverAdapter(Object target) {
        this.target = target;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        MainActivity mainActivity = (MainActivity) this.target;
        SearchService searchService = (SearchService) value;
        // Links both ways, so the activity holds the service and the service's listener is the
        // activity. The history page gets the same service.
        mainActivity.searchService = searchService;
        searchService.listener = mainActivity;
        ((HistoryFragment) mainActivity.pagerAdapter.getFragment(0)).service = searchService;
    }
}
