package consent;

/**
 * The consent state handed to the usage counter (analytics.Analytics).
 */
public final class ConsentManager {
}
