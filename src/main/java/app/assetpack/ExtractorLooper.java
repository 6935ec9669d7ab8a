/*
 * Holds the collaborators of the extraction loop, wired by ExtractorFactory kind 0, with the
 * listener kept lazy. handleError submits error-handling tasks for a failed session to the
 * processor.
 */
package app.assetpack;

import java.util.concurrent.atomic.AtomicBoolean;

import com.appodeal.ads.modules.libs.network.httpclients.verification.a_2;

import core.LazyValue;

public final class ExtractorLooper {
    public static final a_2 logger = new a_2("ExtractorLooper");
    /**
     * Starts false, and nothing in the methods here changes it.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final ExtractionProcessor processor;
    public final LazyValue<ExtractionListener> listener;
    public final SessionStore sessionStore;
    public final FileWriter fileWriter;
    public final FileCleaner fileCleaner;
    public final ExtractionChecker checker;
    public final ExtractionResources resources;
    public final ExtractionNotifier notifier;

    public ExtractorLooper(ExtractionProcessor processor, LazyValue<ExtractionListener> listener, SessionStore sessionStore, FileWriter fileWriter, FileCleaner fileCleaner, ExtractionChecker checker, ExtractionResources resources, ExtractionNotifier notifier) {
        this.processor = processor;
        this.listener = listener;
        this.sessionStore = sessionStore;
        this.fileWriter = fileWriter;
        this.fileCleaner = fileCleaner;
        this.checker = checker;
        this.resources = resources;
        this.notifier = notifier;
    }

    public void handleError(Exception exception, int sessionId) {
        try {
            // Two ErrorHandlingTask instances for the same session are submitted in this order:
            // first one built with the three-argument constructor, then one built with the
            // two-argument constructor.
            processor.execute(new ErrorHandlingTask(processor, sessionId, 0));
            processor.execute(new ErrorHandlingTask(processor, sessionId));
        } catch (ExtractionException e) {
            logger.c(6, "Error during error handling: %s", new Object[]{exception.getMessage()});
        }

    }
}
