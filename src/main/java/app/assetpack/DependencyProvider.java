/*
 * Builds one collaborator per get() from a single delegate provider. The constructor overload sets
 * kind, which picks FileCleaner, ChunkStreamOpener, ContextHolder or FileWriter.
 */
package app.assetpack;

import core.InstanceProvider;
import core.LazyProviders;

public final class DependencyProvider implements InstanceProvider {
    public final int kind;
    public final InstanceProvider delegate;

    public DependencyProvider(InstanceProvider<AssetPackStorage> delegate) {
        this.kind = 0;
        this.delegate = delegate;
    }

    public DependencyProvider(InstanceProvider delegate, int tag) {
        this.kind = 1;
        this.delegate = delegate;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                // Kinds 0, 2 and 3 call the delegate right away. Kind 1 wraps it lazily, so the
                // delegate is only asked when ChunkStreamOpener needs it.
                return new FileCleaner((AssetPackStorage) this.delegate.get());
            case 1:
                return new ChunkStreamOpener(LazyProviders.lazyOf(this.delegate));
            case 2:
                // The cast holds because only the ContextProvider constructor sets kind 2.
                return new ContextHolder(((ContextProvider) this.delegate).get());
            default:
                return new FileWriter((AssetPackStorage) this.delegate.get());
        }
    }

    public DependencyProvider(ContextProvider delegate) {
        this.kind = 2;
        this.delegate = delegate;
    }

    public DependencyProvider(InstanceProvider delegate, Object obj) {
        this.kind = 3;
        this.delegate = delegate;
    }
}
