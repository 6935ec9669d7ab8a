/*
 * Builds and sends the Messenger messages exchanged with DownloadService. Client requests carry
 * the torrent hash in their data bundle and set replyTo to the client's Messenger, so the service
 * knows where to answer. Replies carry a code in arg1 and the state parcelable under "state". Many
 * public methods are plain aliases that forward to another, so they share its message. Remote
 * failures are printed and swallowed, so callers get no error.
 */
package ipc;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Messenger helpers between DownloadService and its clients. Client calls send a request with
 * replyTo set; service calls send a torrent's state ("state") to one client.
 */
public final class TorrentOps {
    /**
     * Each code is a distinct power of two, so the codes can be OR-ed into a mask.
     * SUBSCRIPTION_MASK below works out to 0x20|0x80|0x800|0x40000 = 0x408A0, which leaves out
     * MSG_GET_STATE, MSG_DELETE_TORRENT and MSG_CAN_PAUSE.
     */
    public static final int MSG_PAUSE_RESUME = 0x20;
    public static final int MSG_GET_STATE = 0x40;
    public static final int MSG_SEND_STATE = 0x80;
    public static final int MSG_DELETE_TORRENT = 0x100;
    public static final int MSG_CAN_PAUSE = 0x400;
    public static final int MSG_DOWNLOAD_COMPLETE = 0x800;
    public static final int MSG_SEEDS_CHANGED = 0x40000;
    /** The updates a subscribed client receives. */
    public static final int SUBSCRIPTION_MASK = MSG_PAUSE_RESUME | MSG_SEND_STATE | MSG_DOWNLOAD_COMPLETE
            | MSG_SEEDS_CHANGED;

    /**
     * Registers replyTo for the hash's updates, or every torrent's when hash is null. Version 2
     * clients get TorrentSnapshot states, older ones TorrentSummary states.
     */
    public static void subscribe(Messenger replyTo, Messenger service, int version, String hash) {
        // arg1 carries the client version and arg2 the mask of wanted updates; the hash, which may
        // be null, goes into the data bundle.
        Message msg = Message.obtain(null, MSG_GET_STATE, version, SUBSCRIPTION_MASK);
        send(replyTo, service, msg, hash);
    }

    public static void sendMessage(Messenger replyTo, Messenger service, int version, String hash) {
        subscribe(replyTo, service, version, hash);
    }

    public static void toggleStartPause(Messenger replyTo, Messenger service, String hash) {
        send(replyTo, service, Message.obtain(null, MSG_PAUSE_RESUME), hash);
    }

    public static void pauseResume(Messenger service, Messenger replyTo, String hash) {
        toggleStartPause(replyTo, service, hash);
    }

    /** Starts a completed torrent again once the "seeding" preference is on. */
    public static void startSeeding(Messenger replyTo, Messenger service, String hash) {
        toggleStartPause(replyTo, service, hash);
    }

    public static void setSeeding(Messenger replyTo, Messenger service, String hash) {
        startSeeding(replyTo, service, hash);
    }

    public static void cancelMove(Messenger replyTo, Messenger service, String hash) {
        // Sends MSG_CAN_PAUSE for the hash, with no further data.
        send(replyTo, service, Message.obtain(null, MSG_CAN_PAUSE), hash);
    }

    public static void removeTorrent(Messenger replyTo, Messenger service, String hash, boolean withFiles) {
        Message msg = Message.obtain(null, MSG_DELETE_TORRENT);
        // The flag goes into the same bundle the hash is added to next, so both travel in one
        // message.
        msg.getData().putBoolean("withFiles", withFiles);
        send(replyTo, service, msg, hash);
    }

    public static void deleteTorrent(Messenger replyTo, Messenger service, String hash, boolean withFiles) {
        removeTorrent(replyTo, service, hash, withFiles);
    }

    public static void send(Messenger replyTo, Messenger service, Message msg) {
        msg.replyTo = replyTo;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static void send(Messenger replyTo, Messenger service, Message msg, String hash) {
        // getData creates a bundle when the message has none, so this works on a freshly obtained
        // message.
        msg.getData().putString("hash", hash);
        send(replyTo, service, msg);
    }

    public static void sendState(Messenger client, Parcelable state) {
        reply(client, MSG_SEND_STATE, 0, state);
    }

    public static void sendLegacyState(Messenger client, Parcelable state) {
        // Sends exactly what sendState sends.
        sendState(client, state);
    }

    public static void sendStatus(Messenger client, Parcelable state, int code) {
        // Reports under MSG_PAUSE_RESUME, with the code in arg1.
        reply(client, MSG_PAUSE_RESUME, code, state);
    }

    public static void sendLegacyStatus(Messenger client, Parcelable state, int code) {
        sendStatus(client, state, code);
    }

    /** Tells a client that a torrent stopped; code is its stop or error code. */
    public static void sendSeeds(Messenger client, Parcelable state, int code) {
        reply(client, MSG_SEEDS_CHANGED, code, state);
    }

    public static void sendLegacySeeds(Messenger client, Parcelable state, int code) {
        sendSeeds(client, state, code);
    }

    private static void reply(Messenger client, int what, int code, Parcelable state) {
        // A torrent deleted meanwhile has no state left to send.
        if (client == null || state == null) {
            return;
        }
        // arg1 holds the code, which is 0 for sendState, and arg2 is always 0.
        Message msg = Message.obtain(null, what, code, 0);
        Bundle data = new Bundle();
        data.putParcelable("state", state);
        // setData replaces any bundle the message already had.
        msg.setData(data);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
