/*
 * Provider for the extraction pipeline with two modes. Kind 0 builds an ExtractorLooper from eight
 * providers. Kind 1 builds a DownloadItem, which itself takes an ExtractorLooper from one of them.
 * Each get() resolves its providers at that moment, except those wrapped by LazyProviders.lazyOf,
 * which are passed on unresolved. Field names do not match what get() casts them to, so use the
 * constructor parameter types and the casts in get() to see which provider holds what.
 */
package app.assetpack;

import core.InstanceProvider;
import core.LazyProviders;

public final class ExtractorFactory implements InstanceProvider {
    public final int kind;
    public final InstanceProvider processorProvider;
    public final InstanceProvider listenerProvider;
    public final InstanceProvider writerProvider;
    public final InstanceProvider cleanerProvider;
    public final InstanceProvider validatorProvider;
    public final InstanceProvider notifierProvider;
    public final InstanceProvider handlerProvider;
    public final InstanceProvider fileProvider;

    /**
     * Here writerProvider supplies the SessionStore, cleanerProvider the FileWriter,
     * validatorProvider the FileCleaner, notifierProvider the ExtractionChecker, handlerProvider
     * the ExtractionResources and fileProvider the ExtractionNotifier.
     */
    public ExtractorFactory(InstanceProvider<ExtractionProcessor> processorProvider, InstanceProvider<ExtractionListener> listenerProvider, InstanceProvider<SessionStore> writerProvider, InstanceProvider<FileWriter> cleanerProvider, InstanceProvider<FileCleaner> validatorProvider, InstanceProvider<ExtractionChecker> notifierProvider, InstanceProvider<ExtractionResources> handlerProvider, InstanceProvider<ExtractionNotifier> fileProvider) {
        this.kind = 0;
        this.processorProvider = processorProvider;
        this.listenerProvider = listenerProvider;
        this.writerProvider = writerProvider;
        this.cleanerProvider = cleanerProvider;
        this.validatorProvider = validatorProvider;
        this.notifierProvider = notifierProvider;
        this.handlerProvider = handlerProvider;
        this.fileProvider = fileProvider;
    }

    /**
     * The parameters come in a different order from the fields. The trailing int only selects this
     * overload, which sets kind 1.
     */
    public ExtractorFactory(InstanceProvider processorProvider, InstanceProvider handlerProvider, InstanceProvider fileProvider, InstanceProvider listenerProvider, InstanceProvider validatorProvider, InstanceProvider notifierProvider, InstanceProvider writerProvider, InstanceProvider cleanerProvider, int tag) {
        this.kind = 1;
        this.processorProvider = processorProvider;
        this.handlerProvider = handlerProvider;
        this.fileProvider = fileProvider;
        this.listenerProvider = listenerProvider;
        this.validatorProvider = validatorProvider;
        this.notifierProvider = notifierProvider;
        this.writerProvider = writerProvider;
        this.cleanerProvider = cleanerProvider;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return new ExtractorLooper((ExtractionProcessor) processorProvider.get(), LazyProviders.lazyOf(listenerProvider), (SessionStore) writerProvider.get(), (FileWriter) cleanerProvider.get(), (FileCleaner) validatorProvider.get(), (ExtractionChecker) notifierProvider.get(), (ExtractionResources) handlerProvider.get(), (ExtractionNotifier) fileProvider.get());
            default:
                // processorProvider must be a ContextProvider for this cast to hold.
                // handlerProvider yields the ExtractionProcessor and fileProvider the
                // ExtractorLooper.
                return new DownloadItem(((ContextProvider) processorProvider).get(), (ExtractionProcessor) handlerProvider.get(), (ExtractorLooper) fileProvider.get(), LazyProviders.lazyOf(listenerProvider), (SessionStateMap) validatorProvider.get(), (StateHolder) notifierProvider.get(), LazyProviders.lazyOf(writerProvider), LazyProviders.lazyOf(cleanerProvider));
        }
    }

}
