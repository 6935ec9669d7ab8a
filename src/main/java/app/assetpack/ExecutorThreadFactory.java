/*
 * Names new threads for one of two executors, chosen by which constructor built the factory.
 */
package app.assetpack;

import java.util.concurrent.ThreadFactory;

public final class ExecutorThreadFactory implements ThreadFactory {
    /**
     * The int constructor sets kind 1, so backgroundFactory names its threads
     * AssetPackBackgroundExecutor and listenerFactory names them UpdateListenerExecutor.
     */
    public static final ExecutorThreadFactory backgroundFactory = new ExecutorThreadFactory(0);
    public static final ExecutorThreadFactory listenerFactory = new ExecutorThreadFactory();
    public final int kind;

    public ExecutorThreadFactory() {
        kind = 0;
    }

    // Any argument selects the background executor's thread name.
    public ExecutorThreadFactory(int i) {
        kind = 1;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        if (kind != 0) {
            return new Thread(runnable, "AssetPackBackgroundExecutor");
        }
        return new Thread(runnable, "UpdateListenerExecutor");
    }
}
