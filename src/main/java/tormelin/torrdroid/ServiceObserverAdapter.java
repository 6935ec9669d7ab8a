package tormelin.torrdroid;

import androidx.lifecycle.Observer;

import io.bidmachine.AdProcessCallback;
import io.bidmachine.Executable;
import io.bidmachine.utils.BMError;

/**
 * Serves two roles. target is a MainActivity when used as an Observer and a BMError when used as
 * an Executable.
 */
public final class ServiceObserverAdapter implements Observer, Executable {
    public final Object target;

    public ServiceObserverAdapter(Object obj) {
        this.target = obj;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        MainActivity mainActivity = (MainActivity) this.target;
        SearchService searchService = (SearchService) obj;
        // Links both ways, so the activity holds the service and the service's listener is the
        // activity.
        mainActivity.searchService = searchService;
        searchService.listener = mainActivity;
    }

    @Override // io.bidmachine.Executable
    public final void execute(Object obj) {
        io.bidmachine.b_2.c_2.b((BMError) this.target, (AdProcessCallback) obj);
    }
}
