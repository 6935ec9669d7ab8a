/*
 * Builds one BaseComponent from the context component and wires providers around it, each wrapped
 * by Memoizer.memoize. The state provider is built first, because the data provider is composed
 * from it and from an index-0 adapter.
 */
package torrent;

import app.ContextComponent;
import di.ProviderAdapter;
import inject.Memoizer;
import inject.ValueProvider;

public final class TorrentModule {

    public BaseComponent baseComponent;

    public ValueProvider<TorrentState> stateProvider;

    public ValueProvider<TorrentData> dataProvider;

    public TorrentModule(ContextComponent contextComponent) {
        baseComponent = new BaseComponent(contextComponent);
        ValueProvider baseProvider = Memoizer.memoize(new ProviderAdapter(baseComponent));
        stateProvider = Memoizer.memoize(new TorrentStateFactory(baseComponent, baseProvider));
        ValueProvider indexedProvider = Memoizer.memoize(new ProviderAdapter(baseComponent, 0));
        // Combines the state provider, the index-0 adapter and the component, then wraps the
        // result in another adapter to form dataProvider.
        ValueProvider combinedProvider = Memoizer.memoize(new DataFactory(stateProvider, indexedProvider, baseComponent));
        dataProvider = Memoizer.memoize(new ProviderAdapter(combinedProvider));
    }

}
