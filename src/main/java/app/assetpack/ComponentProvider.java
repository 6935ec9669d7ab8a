/*
 * Creates a fresh component on every get(), and the constructor overload, through kind, picks its
 * type: a single-thread executor on the listener or background thread factory, a StateHolder, or a
 * SessionStateMap.
 */
package app.assetpack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import core.Checks;
import core.InstanceProvider;
import util.Marker;

public final class ComponentProvider implements InstanceProvider {
    public final int kind;

    public ComponentProvider() {
        this.kind = 0;
    }

    /**
     * The argument values of this constructor and the two later ones are ignored; only the
     * overload chosen matters.
     */
    public ComponentProvider(int i) {
        this.kind = 1;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0: {
                // Each call builds a new executor, so a caller that wants one shared executor must
                // cache the result.
                ExecutorService service = Executors.newSingleThreadExecutor(ExecutorThreadFactory.listenerFactory);
                Checks.checkNotNull(service);
                return service;
            }
            case 1: {
                ExecutorService service = Executors.newSingleThreadExecutor(ExecutorThreadFactory.backgroundFactory);
                Checks.checkNotNull(service);
                return service;
            }
            case 2:
                return new StateHolder();
            default:
                return new SessionStateMap();
        }
    }

    public ComponentProvider(Object obj) {
        this.kind = 2;
    }

    public ComponentProvider(Marker obj) {
        this.kind = 3;
    }
}
