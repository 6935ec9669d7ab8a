/*
 * Runnable that forwards one intent, together with the notifier's context, to the notifier's
 * listener registry, so the dispatch runs on whatever executor the task is posted to.
 */
package app.assetpack;

import android.content.Intent;

public final class IntentDispatchTask implements Runnable {
    public final Intent intent;
    public final PackStateNotifier notifier;

    public IntentDispatchTask(PackStateNotifier packStateNotifier, Intent intent) {
        this.notifier = packStateNotifier;
        this.intent = intent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PackStateNotifier packStateNotifier = this.notifier;
        Intent intent = this.intent;
        packStateNotifier.listenerRegistry.dispatch(packStateNotifier.context, intent);
    }
}
