/*
 * Ties the pack storage, a lazily supplied service and executor, and a shared lock to the app's
 * foreground state. A foreground change is recorded in the lock, which then updates its receiver
 * registration. When the app turns foreground and no receiver was registered beforehand, a startup
 * task runs on the executor to sync packs with the service.
 */
package app.assetpack;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import core.Lazy;

public final class AssetPackManager {
    public static final com.appodeal.ads.modules.libs.network.httpclients.verification.a_2 TAG = new com.appodeal.ads.modules.libs.network.httpclients.verification.a_2("AssetPackManager");
    public final Lazy<Executor> executorSource;
    public final PackLock lock;
    public final AssetPackStorage storage;
    public final Lazy<AssetPackService> stateSource;

    public AssetPackManager(AssetPackStorage assetPackStorage, Lazy stateSource, PackLock packLock, Lazy executorSource) {
        new Handler(Looper.getMainLooper());
        this.storage = assetPackStorage;
        this.stateSource = stateSource;
        this.lock = packLock;
        this.executorSource = executorSource;
    }

    public final void setForeground(boolean foreground) {
        PackLock packLock = this.lock;
        // The registration is read before the update, so the startup task runs only on a change
        // from unregistered to foreground, not on repeated foreground calls.
        boolean wasRegistered = false;
        synchronized (packLock) {
            if (packLock.registeredReceiver != null) {
                wasRegistered = true;
            }
        }
        PackLock packLock2 = this.lock;
        synchronized (packLock2) {
            packLock2.foreground = foreground;
            packLock2.updateRegistration();
        }
        if (foreground && !wasRegistered) {
            this.executorSource.get().execute(new StartupTask(this));
        }
    }
}
