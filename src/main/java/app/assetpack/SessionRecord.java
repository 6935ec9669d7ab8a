/*
 * Extends SessionEvent with the session id and version id that StaleFileCleaner compares against
 * directory names.
 */
package app.assetpack;

public final class SessionRecord extends SessionEvent {
    public final int sessionId;
    public final long versionId;

    public SessionRecord(int id, int sessionId, long versionId, String packName) {
        super(id, packName);
        this.sessionId = sessionId;
        this.versionId = versionId;
    }
}
