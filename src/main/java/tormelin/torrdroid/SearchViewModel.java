package tormelin.torrdroid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Collections;
import java.util.List;

/**
 * Holds the bound SearchService. It is set on connect and null after a disconnect.
 */
public final class SearchViewModel extends ViewModel {
  // live data for search service
  public MutableLiveData<SearchService> serviceLiveData = new MutableLiveData<>();
  // the saved searches (table data), newest first, loaded when the service connects
  public final MutableLiveData<List<ListItem>> items = new MutableLiveData<>();

  // connection to search service
  public ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // set live data to service
      SearchService service = ((SearchService.LocalBinder) binder).getService();
      List<ListItem> saved = TorrentStore.getInstance(service.getApplication()).queryRecords(null, null);
      Collections.reverse(saved);
      items.setValue(saved);
      serviceLiveData.setValue(service);
    }

    @Override public void onServiceDisconnected(ComponentName name)
    {
      serviceLiveData.setValue(null);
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
    // A service must be connected. The item leaves activeItems under the service lock, and then
    // its row, matched by id, is deleted from table data.
    SearchService service = serviceLiveData.getValue();
    synchronized (service) {
      service.activeItems.remove(item);
    }
    TorrentStore.getInstance(service.getApplication()).dbHelper.getWritableDatabase()
        .delete("data", "_ID =?", new String[]{String.valueOf(item.id)});
  }
}
