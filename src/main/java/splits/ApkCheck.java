/*
 * One AtomicReference is shared by every ApkChecker it is handed to, so the answer is computed
 * once per process.
 */
package splits;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The outcome of the missing-split check, kept for the life of the process (null until checked).
 */
public final class ApkCheck {

    public static final AtomicReference<Boolean> status = new AtomicReference<>(null);
}
