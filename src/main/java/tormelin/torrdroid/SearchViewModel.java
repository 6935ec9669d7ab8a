package tormelin.torrdroid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds the bound SearchService. It is set on connect and null after a disconnect.
 */
public final class SearchViewModel extends ViewModel {
  // live data for search service
  public MutableLiveData<SearchService> serviceLiveData = new MutableLiveData<>();

  // connection to search service
  public ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // set live data to service
      serviceLiveData.i(((SearchService.LocalBinder) binder).getService());
    }

    @Override public void onServiceDisconnected(ComponentName name)
    {
      serviceLiveData.i(null);
    }
  };

  /**
   * Remove record from database and service
   *
   * @param item removed item
   */
  public void deleteSearch(ListItem item)
  {
    // remove from service
    Object value = serviceLiveData.e;
    // A value equal to LiveData.k counts as no service, so a service must be connected. The item
    // leaves activeItems under the service lock, and then its row, matched by id, is deleted from
    // table data.
    SearchService service = (SearchService) (value == LiveData.k ? null : value);
    synchronized (service) {
      service.activeItems.remove(item);
    }
    TorrentStore.getInstance(service.getApplication()).dbHelper.getWritableDatabase()
        .delete("data", "_ID =?", new String[]{String.valueOf(item.id)});
  }
}
