/*
 * Runnable that tells the notifier a pack's module finished for a given session, for posting to an
 * executor.
 */
package app.assetpack;

import com.google.android.play.core.common.LocalTestingException;

public final class ModuleCompletedTask implements Runnable {
    public final PackStateNotifier notifier;
    public final String packName;
    public final int sessionId;

    public ModuleCompletedTask(PackStateNotifier packStateNotifier, int i, String str) {
        this.notifier = packStateNotifier;
        this.sessionId = i;
        this.packName = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PackStateNotifier packStateNotifier = this.notifier;
        int i = this.sessionId;
        String str = this.packName;
        // A LocalTestingException is caught here so it does not escape run on the executor's
        // thread; other exceptions still propagate.
        try {
            packStateNotifier.notifyModuleCompleted(i, str);
        } catch (LocalTestingException e) {
            PackStateNotifier.logger.c(5, "notifyModuleCompleted failed", new Object[]{e});
        }
    }
}
