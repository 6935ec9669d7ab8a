/*
 * Implementers receive one ListItem per queued watch through onSearchQueued.
 */
package sites;

import tormelin.torrdroid.ListItem;

/**
 * Takes a saved keyword watch into the search queue.
 */
public interface SearchQueue {
	void onSearchQueued(ListItem item);
}
