package tormelin.torrdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DownloadServiceReceiver extends BroadcastReceiver {
    public DownloadService service;

    public DownloadServiceReceiver(DownloadService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The work is posted to the service's handler, so it runs on that handler's thread rather
        // than inside onReceive.
        service.handler.post(new com.appodeal.ads.b_2(service, 5));
    }
}
