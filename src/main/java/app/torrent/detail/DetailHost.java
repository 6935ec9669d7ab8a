/*
 * Callbacks the detail fragments use to report changes to their activity.
 */
package app.torrent.detail;

public interface DetailHost {
    void onSelectionChanged();

    void onSettingChanged();

    void onTorrentChanged();
}
