/*
 * Base handler for replies from the remote asset pack service. Every callback first calls
 * release() on the manager's sessionService, or keepAliveService for keep-alive replies, and then
 * logs. Only onError completes the shared TaskCompletion. Subclasses override a reply, call super
 * first so the release happens, and then set the result.
 */
package app.assetpack;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.play.core.assetpacks.AssetPackException;

import java.util.ArrayList;

import core.AssetPackServiceCallback;
import tasks.TaskCompletion;

public class AssetPackCallback<T> extends AssetPackServiceCallback {
    public final AssetPackManager manager;
    public final TaskCompletion task;

    public AssetPackCallback(AssetPackManager manager, TaskCompletion task) {
        this.manager = manager;
        this.task = task;
    }

    @Override
    public void onError(Bundle bundle) {
        this.manager.sessionService.release();
        // A missing "error_code" key reads as 0 from the Bundle, so the task still fails, with an
        // AssetPackException built from 0.
        int errorCode = bundle.getInt("error_code");
        AssetPackManager.logger.c(6, "onError(%d)", new Object[]{errorCode});
        this.task.setException(new AssetPackException(errorCode));
    }

    @Override
    public void onGetChunkFileDescriptor(Bundle bundle, Bundle extras) throws RemoteException {
        this.manager.sessionService.release();
        AssetPackManager.logger.c(4, "onGetChunkFileDescriptor", new Object[0]);
    }

    @Override
    public void onKeepAlive(Bundle bundle, Bundle extras) {
        // Keep-alive replies release keepAliveService rather than sessionService, matching the
        // service that KeepAliveTask calls through.
        this.manager.keepAliveService.release();
        AssetPackManager.logger.c(4, "onKeepAlive(%b)", new Object[]{bundle.getBoolean("keep_alive")});
    }

    @Override
    public void onGetSessionStates(ArrayList bundles) {
        this.manager.sessionService.release();
        AssetPackManager.logger.c(4, "onGetSessionStates", new Object[0]);
    }
}
