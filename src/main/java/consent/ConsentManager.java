package consent;

/**
 * The consent state handed to the usage counter (z9.Analytics).
 */
public final class ConsentManager {
}
