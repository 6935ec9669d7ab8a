/*
 * Turns a raw IBinder into the asset pack service interface through
 * AssetPackServiceStub.asInterface; the two shared instances differ only in kind.
 */
package app.assetpack;

import android.os.IBinder;

import core.AssetPackServiceStub;
import core.BinderConverter;

public final class BinderInterfaceFactory implements BinderConverter {
    public static final BinderInterfaceFactory binderFactory = new BinderInterfaceFactory(0);
    public static final BinderInterfaceFactory defaultFactory = new BinderInterfaceFactory();
    public final int kind;

    public BinderInterfaceFactory() {
        this.kind = 0;
    }

    /**
     * The int argument is ignored and only picks this overload, so binderFactory gets kind 1 and
     * defaultFactory kind 0.
     */
    public BinderInterfaceFactory(int n) {
        this.kind = 1;
    }

    @Override
    public final Object convert(IBinder iBinder) {
        // Both kinds produce the same service interface.
        return AssetPackServiceStub.asInterface(iBinder);
    }
}
