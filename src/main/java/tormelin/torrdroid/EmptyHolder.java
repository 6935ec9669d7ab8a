/*
 * Declares no fields or methods, so it carries no state or behaviour.
 */
package tormelin.torrdroid;

public final class EmptyHolder {
}
