/*
 * Runs one peer connection of the torrent client over a SocketChannel. run connects if needed,
 * exchanges the handshake and sends the bitfield and optional extension handshake; it then starts
 * a listener thread for readMessages and stays in writeMessages itself. Other threads queue
 * outgoing messages in pendingWrites and wake the writer when it is idle. Requested blocks are
 * tracked in requestedPieces, one bit per block at pieceIndex * blocksPerPiece + blockIndex, which
 * is shared by the reader, requestPieces and abortPiece. disconnect is guarded by stopped, so its
 * cleanup runs once.
 */
package tormelin.torrdroid;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ErrorLogger;
import unnamed.MessageFactory;
import unnamed.Piece;
import unnamed.TorrentClient;
import unnamed.TorrentSession;

public class PeerHandler implements Runnable {
    /**
     * True while writeMessages waits; the queue methods check it to decide whether wakeWriter is
     * needed.
     */
    volatile boolean writerIdle;
    public volatile float downloadRate;
    volatile float uploadRate;
    Selector selector;
    AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Keys are small header buffers. ByteBuffer equality follows the remaining bytes, so a freshly
     * built header with the same content replaces or removes the queued message, which is how
     * cancelRequest and abortPiece find entries. Values are flipped by writeMessages and must be
     * queued with their position at the end of the data.
     */
    ConcurrentMap<ByteBuffer, ByteBuffer> pendingWrites = new ConcurrentHashMap<>();
    public volatile ArrayList<Piece> tasks = new ArrayList<>();
    public volatile BitSet requestedPieces = new BitSet(); //shared between reader and writer that use tasks and requestedpieces
    /**
     * Sample counters for the running averages of downloadRate and uploadRate; both cycle through
     * 1 to 4.
     */
    private long downloadSamples = 1;
    private int uploadSamples = 1;
    /**
     * downloadLock serialises requestPieces; taskLock guards changes to tasks.
     */
    final Object downloadLock = new Object(), taskLock = new Object();
    public TorrentSession torrent;
    byte[] infoHash;
    byte[] peerId;
    public TorrentClient client;
    InetSocketAddress address;
    public SocketChannel channel;

    public PeerHandler(TorrentSession torrent, byte[] infoHash, byte[] peerId, TorrentClient client, SocketChannel channel) {
        this.torrent = torrent;
        this.infoHash = infoHash;
        this.peerId = peerId;
        this.client = client;
        this.address = torrent.address;
        this.channel = channel;
    }

    //free piece tasks and clear peer from swarm list
    public void disconnect(boolean duplicate) {
        synchronized (address) {
            // The check sits inside the lock, so when run and the reader thread both call
            // disconnect, only the first one does the cleanup.
            if (stopped.get())
                return;
            torrent.setHandler(null);
            torrent.onDisconnect();
            stopped.set(true);
            // cancelRequests needs blocksPerPiece and pieceCount from torrentInfo, so it is
            // skipped while no torrent info is known.
            if (client.torrentInfo != null)
                cancelRequests();
            if (selector != null && selector.isOpen())
                selector.wakeup();
            try {
                if (channel != null && channel.isOpen())
                    channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            client.onPeerDisconnected();
        }
    }

    public void addTask(Piece task) {
        synchronized (taskLock) {
            // Null tasks and tasks already in the list are ignored.
            if (task != null && !tasks.contains(task))
                tasks.add(task);
        }
    }

    public void removeTask(Piece task) {
        synchronized (taskLock) {
            tasks.remove(task);
        }
    }

    public ArrayList getTasks() {
        synchronized (taskLock) {
            // Returns the live list, not a copy; the lock only covers reading the field, so
            // callers that iterate must copy it first.
            return tasks;
        }
    }

    //free non-started pieces
    public void releaseTasks() {
        //tasks may have changed in the mean time
        for (Piece piece : new ArrayList<>(getTasks())) {
            // The loop walks a copy, because removeTask changes tasks while it runs.
            if (piece != null) {
                removeTask(piece);
                piece.unassign(this);
            }
        }
        client.peerManager.signal(2, this);
    }

    public void cancelRequests() {
        // The example uses blocksPerPiece 16: bit 35 gives piece 35 / 16 = 2, and the search then
        // jumps to bit 48.
        int piecelength = client.torrentInfo.blocksPerPiece;
        BitSet requests = requestedPieces;
        int upperBound = 0;
        //clean up these pieces in Pieceman
        int requestBit = requests.nextSetBit(upperBound);
        while (requestBit != -1) {
            int piece = requestBit / piecelength;
            if (piece >= client.torrentInfo.pieceCount)
                break; //invalid bitset
            client.pieces.get(piece).releaseRequests(torrent);
            // releaseRequests covers a whole piece, so the remaining bits of that piece are
            // skipped.
            upperBound = (piece + 1) * piecelength;
            requestBit = requests.nextSetBit(upperBound);
        }
        requests.clear();
        // Queued writes and tasks are dropped too, so unsent requests and pieces to this peer are
        // discarded.
        pendingWrites.clear();
        tasks.clear();
    }

    //individual connection thread
    public void run() {
        try {
            selector = Selector.open();
            requestedPieces.clear();
            // An incoming connection arrives with a channel; otherwise this opens an outbound
            // non-blocking connection.
            if (channel == null) {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                channel.socket().setReuseAddress(true);
                channel.connect(address);
                channel.register(selector, SelectionKey.OP_CONNECT);
                if (selector.select(86000) > 0)
                    selector.close();
                channel.finishConnect();
            }

            if (!channel.isConnected())
                throw new ChokedException("unable to connect to Peer " + address);

            // Handshake
            if (!torrent.handshakeDone.get()) { //skip if the handshake was already done
                Handshake m = new Handshake(peerId);
                ByteBuffer msg = m.toByteBuffer();
                // A write may send only part of the buffer, so it is repeated until all bytes are
                // out.
                while (msg.hasRemaining())
                    channel.write(msg);
                // Blocking mode makes the following reads wait for the peer's reply instead of
                // returning 0.
                channel.configureBlocking(true);
                ByteBuffer lengthBfr = ByteBuffer.allocate(1);
                int readbytes = channel.read(lengthBfr);
                if (readbytes < 1)
                    throw new Handshake.HandshakeException(" handshake length was not read successfully for peer " + address + ",length =" + readbytes);
                byte pSSFlen = lengthBfr.get(0);
                if (pSSFlen < 0 || pSSFlen > 256) //a longer length would be weird
                    throw new Handshake.HandshakeException("bad length value = " + pSSFlen);
                // With pSSFlen 19 the buffer holds 68 bytes. The length byte is put first so
                // verify finds it at index 0, which leaves 67 bytes to read.
                ByteBuffer hsMsg = ByteBuffer.allocate(49 + pSSFlen); //49 constant bytes for fields
                hsMsg.put((byte) pSSFlen);
                int reqBytes = hsMsg.remaining();
                int bytesRead = 0;
                while (hsMsg.hasRemaining()) {
                    int n = channel.read(hsMsg);
                    // End of stream ends the loop early; the shortfall is then caught by the
                    // comparison below.
                    if (n < 0)
                        break;
                    bytesRead += n;
                }
                if (bytesRead != reqBytes)
                    throw new Handshake.HandshakeException("handshake length (" + bytesRead + ") does not match for peer" + address);
                hsMsg.flip();
                // The received hash is compared with the peerId field given to the constructor.
                if (!Handshake.verify(hsMsg.array(), peerId)) {
                    throw new Handshake.HandshakeException("Handshake invalid, remaining number of peers is " + client.peers.size());
                } else {
                    torrent.handshakeDone.set(true);
                    // The reserved bytes start at pSSFlen + 1. Byte 5 with bit 0x10 signals the
                    // extension protocol, and the lowest bit of byte 7 signals DHT.
                    int res = hsMsg.get(pSSFlen + 1 + 7); //last reserved byte
                    if ((hsMsg.get(pSSFlen + 1 + 5) & 0x10) != 0)
                        torrent.extensionProtocol = true; //enable ut_metadata
                    torrent.dhtEnabled = (res & 1) != 0; //enable DHT
                }
            }

            //now your connection is legal to start
            if (client.torrentInfo != null)
                sendBitfield();

            if (TorrentClient.extensionsEnabled && TorrentClient.metadataExchangeEnabled && torrent.extensionProtocol)
                sendExtHandshake();//send ut_metadata

            // Reading runs on its own thread while this thread writes; both use the same channel.
            Thread listener = new Thread(new Runnable() {
                @Override
                public void run() {
                    readMessages();
                }
            });
            listener.setName("MessageListener " + address);
            listener.start();
            writeMessages();
        } catch (IOException | Handshake.HandshakeException | ChokedException | AssertionError e) {
            e.printStackTrace();
            if (e instanceof AssertionError)
                ErrorLogger.report(e);
            // On any setup or writer failure the peer is removed before the disconnect below.
            client.removePeer(torrent);
        } finally {
            try {
                if (channel != null && channel.isOpen())
                    channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the writer loop returns or setup fails.
        disconnect(false);
    }

    public int requestState() {
        // 0 means no block requests are outstanding and 1 means some are.
        return requestedPieces.isEmpty() ? 0 : 1;
    }

    public int getCurrentPiece() {
        // Gives the piece of the lowest requested bit; with blocksPerPiece 16, bit 35 gives piece
        // 2.
        return requestedPieces.isEmpty() ? -1 : requestedPieces.nextSetBit(0) / client.torrentInfo.blocksPerPiece;
    }


    public void readMessages() {
        ByteBuffer lengthbuffer, idbuffer, block;
        int piecelength = 0;
        // Without torrent info piecelength stays 0, and a piece message then ends the loop.
        if (client.torrentInfo != null)
            piecelength = client.torrentInfo.blocksPerPiece;
        try {
            lengthbuffer = ByteBuffer.allocate(5);
            idbuffer = ByteBuffer.allocate(8);
            // The capacity bounds the body length; a longer message ends the loop.
            block = ByteBuffer.allocate(16434);
            // A fresh selector is opened and the channel made non-blocking, which registering with
            // a selector requires.
            if (selector != null && selector.isOpen())
                selector.close();
            selector = Selector.open();
            channel.configureBlocking(false);
            SelectionKey key = channel.register(selector, SelectionKey.OP_READ);

            boolean endgameMode = false;
            while (!stopped.get() && !client.stopped.get()) {
                lengthbuffer.clear();
                // If nothing is readable for 90 seconds, the loop ends and the peer is
                // disconnected.
                if (selector.select(90000L) == 0) //time out
                    break;
                // The key is removed from the selected set so the next select can report it again.
                selector.selectedKeys().remove(key);
                //read length prefix
                int lengthread = 0;
                // A limit of 4 stops the reads at the length prefix, so the id byte is read
                // separately after the keep-alive check.
                lengthbuffer.limit(4);
                // Non-blocking reads may return 0 or a partial count, so the loop repeats until
                // all 4 bytes have arrived.
                while (lengthread < 4)
                    lengthread += readOrThrow(lengthbuffer);
                int length = lengthbuffer.getInt(0);
                if (length == 0) //keep-alive
                    continue;
                //read id of msg
                lengthbuffer.limit(5);
                while (lengthbuffer.hasRemaining())
                    readOrThrow(lengthbuffer);
                byte id = lengthbuffer.get(4);
                // Ids 0 to 3 carry no body here, so nothing beyond the id byte is read for them.
                if (id < 4 && id >= 0) { //choke, unchoke, interested, not interested
                    torrent.onStateMessage(id);
                    if (id == 0 && piecelength != 0) //choked
                        cancelRequests();
                    continue;
                }
                // Id bytes above 127 read as negative and end the connection.
                if (id < 0)
                    break;
                // The body length excludes the id byte; for a piece message it includes the 8-byte
                // index and offset header.
                int bodyLength = length - 1;
                if (bodyLength > block.capacity() || bodyLength < 0)
                    break;
                block.limit(bodyLength);
                int readByteCounter = 0;
                boolean shouldReleaseTasks;
                double now;
                //piece
                if (id == 7) {
                    if (piecelength == 0)
                        break;
                    //block header
                    while (readByteCounter != 8) {
                        // readByteCounter includes these 8 header bytes, so the later loops read
                        // until the whole body has arrived.
                        readByteCounter += readOrThrow(idbuffer);
                    }
                    // clear only resets the position for the next message; the absolute getInt
                    // reads below still see the header.
                    idbuffer.clear();
                    int pieceId = idbuffer.getInt(0);
                    int offset = idbuffer.getInt(4);
                    // Offsets must be whole blocks: offset 32768 gives block 2, while offset 1000
                    // ends the loop.
                    if (offset < 0 || offset % 16384 != 0)
                        break; //misaligned block
                    int blockIndex = offset / 16384;
                    if (pieceId < 0 || pieceId >= client.torrentInfo.pieceCount || blockIndex >= piecelength)
                        break; //block outside of torrent
                    // Clearing the last outstanding bit leaves the set empty, which triggers
                    // releaseTasks after the message.
                    requestedPieces.clear(blockIndex + pieceId * piecelength);
                    shouldReleaseTasks = requestedPieces.isEmpty();
                    endgameMode = client.endgame;
                    // Copying the 8 header bytes first leaves exactly the data length in
                    // block.remaining(), which is then checked against the expected block size.
                    block.put(idbuffer.array()); //put header into block
                    Piece piece = client.pieces.get(pieceId);
                    if (blockIndex >= piece.blockCount)
                        break; //block outside of piece
                    if (block.remaining() != piece.getBlockSize(blockIndex))
                        break; //misformed, reject message
                    now = System.nanoTime();
                    // In endgame mode or for a block already held, the data is still read in full
                    // to keep the stream aligned, but it is not written.
                    if (!endgameMode && !piece.hasBlock(blockIndex)) {
                        while (readByteCounter != bodyLength) {
                            int read = readOrThrow(block);
                            readByteCounter += read;
                            client.addDownloaded(read);
                        }
                        // Position 8 skips the header, so writeBlock receives only the block data.
                        block.position(8);
                        piece.writeBlock(offset, block);
                    } else {
                        while (readByteCounter != bodyLength) //discard
                            readByteCounter += readOrThrow(block);
                    }
                } else {
                    now = System.nanoTime();
                    while (readByteCounter != bodyLength)
                        readByteCounter += readOrThrow(block);
                    shouldReleaseTasks = false;
                }
                double elapsed = System.nanoTime() - now;
                // Guards against a zero or NaN interval by using 1 nanosecond.
                if (!(elapsed > 0))
                    elapsed = 1;
                // For example, 16384 bytes in 2,000,000 ns give 16384 / 0.002 = 8,192,000 bytes
                // per second.
                float downloadRate = (float) (readByteCounter / (elapsed / 1000000000));
                // Running mean: with downloadSamples 2, an old rate of 100 and a new sample of 200
                // give 150; with downloadSamples 1 the sample replaces the rate entirely.
                this.downloadRate += 1f / downloadSamples * (downloadRate - this.downloadRate);
                downloadSamples++;
                if (downloadSamples == 5) //measure last blocks
                    downloadSamples = 1;
                if (endgameMode || id != 7)
                    client.peerManager.handleMessage(torrent, id, block, downloadRate, null);
                block.clear();
                //release tasks for non-started pieces and clear torrentSession List
                if (shouldReleaseTasks)
                    releaseTasks();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after the loop ends or a read fails.
        disconnect(false);
        try {
            if (selector != null)
                selector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** One read from the channel; a peer that closed the connection ends it with an IOException. */
    private int readOrThrow(ByteBuffer buffer) throws IOException {
        int n = channel.read(buffer);
        if (n < 0)
            throw new IOException("peer closed connection");
        return n;
    }

    /**
     * Queues one REQUEST per needed block, but only when nothing is outstanding and the handler is
     * not stopped; it returns the number queued. For piece 3 with blocksPerPiece 16, block 2 sets
     * bit 50 with offset 32768.
     */
    public int requestPieces(Piece task, BitSet neededBlocks, boolean newPiece) {
        synchronized (downloadLock) {
            if (requestedPieces.isEmpty() && !stopped.get()) {
                if (neededBlocks.length() == 0) //nothing to request
                    return 0;
                int index = task.index;
                double start = System.nanoTime();
                int rU = client.torrentInfo.blocksPerPiece * index;
                int count = 0;
                //now request all available blocks from the peer
                for (int i = neededBlocks.nextSetBit(0); i != -1; i = neededBlocks.nextSetBit(i + 1)) {
                    // The key (6, index, offset) identifies the queued request, so abortPiece can
                    // remove it before it is sent.
                    ByteBuffer header = ByteBuffer.allocate(12); //4(msg type) + 4(index) + 4 (offset)
                    int blockHeight = 16384 * i;
                    int blockSize = (task.getBlockSize(i));
                    header.putInt(6).putInt(index).putInt(blockHeight);
                    header.flip();
                    ByteBuffer body = MessageFactory.REQUEST.encode(index, blockHeight, blockSize);
                    pendingWrites.put(header, body);
                    requestedPieces.set(rU + i);
                    count++;
                    // Waking the writer after 5 requests lets sending start while the rest are
                    // still being queued.
                    if (count == 5 && writerIdle)
                        wakeWriter();
                }
                if (writerIdle)
                    wakeWriter();
                return count;
            }
            return 0;
        }
    }

    public void queueWrites(HashMap<ByteBuffer, ByteBuffer> writes) {
        pendingWrites.putAll(writes);
        if (writerIdle)
            wakeWriter();
    }

    public void queueWrite(ByteBuffer header, ByteBuffer message) {
        pendingWrites.put(header, message);
        if (writerIdle)
            wakeWriter();
    }

    public void writeMessages() {
        // The writer holds this monitor for the whole loop; wait releases it, so the synchronized
        // wakeWriter can notify.
        synchronized (this) {
            try {
                while (true) {
                    if (stopped.get() || client.stopped.get())
                        break;
                    writerIdle = false;
                    // Iterating the concurrent map may miss entries added meanwhile; the size
                    // check below picks them up without waiting.
                    Iterator<ByteBuffer> writes = pendingWrites.values().iterator();
                    while (writes.hasNext()) {
                        double start = System.nanoTime();
                        ByteBuffer message = writes.next();
                        // flip assumes the body was queued with its position at the end of the
                        // data.
                        message.flip();
                        while (message.hasRemaining())
                            channel.write(message);
                        // Byte 4 is the message id that follows the 4-byte length prefix.
                        if (message.get(4) == 7) { //is PIECE message
                            double weight = message.capacity() * 1E9;
                            float uploadRate = (float) (weight / (System.nanoTime() - start));
                            // 13 = 4 length bytes + 1 id byte + 8 index and offset bytes, so only
                            // the block data is counted.
                            client.addUploaded(message.capacity() - 13); //only byte body
                            this.uploadRate += 1f / uploadSamples * (uploadRate - this.uploadRate);
                            uploadSamples++;
                            if (uploadSamples >= 5)
                                uploadSamples = 1;
                        }
                        writes.remove();
                    }
                    if (pendingWrites.size() > 0)
                        continue;
                    writerIdle = true;
                    wait(90000L);
                    // wakeWriter clears writerIdle, so a value that is still true means the wait
                    // timed out.
                    if (writerIdle) { //no wakeup in the meantime, send keep-alive
                        ByteBuffer keepalive = ByteBuffer.allocate(4);
                        // The absolute putInt leaves the position at 0, so all 4 bytes are
                        // written.
                        keepalive.putInt(0, 0);
                        channel.write(keepalive);
                    }
                }
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendExtHandshake() {
        try {
            // Bencoded dictionary mapping ut_metadata to 1; metadata_size is added only when
            // metadata data is available.
            String handshakeDictionary = (client.metadata != null && client.metadata.data != null) ?
                    String.format("d1:md11:ut_metadatai1ee13:metadata_sizei%dee", client.metadata.data.length) : String.format("d1:md11:ut_metadatai1eee");
            byte info[] = handshakeDictionary.getBytes("ISO-8859-1");
            // 6 = 4 length bytes + 1 message id + 1 extension id; the length prefix counts
            // everything after itself.
            ByteBuffer buffer = ByteBuffer.allocate(info.length + 6);
            buffer.putInt(buffer.capacity() - 4); //header
            buffer.put((byte) 20); //idextendedMessage
            buffer.put((byte) 0); //exteded handshake
            buffer.put(info);
            buffer.flip();
            channel.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendBitfield() throws IOException {
        BitSet ourPieces = client.getOwnedPieces();
        // With no pieces owned, no bitfield is sent.
        if (ourPieces.isEmpty()) //nothing to announce
            return;
        ByteBuffer msg = MessageFactory.BITFIELD.encodeBitfield(ourPieces, client.torrentInfo.pieceCount);
        msg.flip();
        channel.write(msg);
    }

    public synchronized void wakeWriter() {
        writerIdle = false;
        notify();
    }

    public boolean equals(Object other) {
        return other instanceof PeerHandler && torrent.equals(((PeerHandler) other).torrent);
    }

    public int hashCode() {
        return address.hashCode();
    }

    public String toString() {
        return address.toString();
    }

    //drops a queued piece message that hasnt been sent yet
    public void cancelRequest(int pieceIndex, int offset) {
        ByteBuffer headerBuffer = ByteBuffer.allocate(12);
        // The key (7, index, offset) matches the one sendPiece queued, so only a piece message
        // that has not been sent yet is removed.
        headerBuffer.putInt(7).putInt(pieceIndex).putInt(offset);
        headerBuffer.flip();
        pendingWrites.remove(headerBuffer);
    }

    public void sendPiece(int i, int offset, byte[] block) {
        // Pieces are queued only while we are not choking the peer and the peer is interested.
        if (torrent.choking.get() || !torrent.interested.get() || stopped.get())
            return;
        ByteBuffer header = ByteBuffer.allocate(12); //4(msg type) + 4(index) + 4 (offset), header to identify block
        header.putInt(7).putInt(i).putInt(offset);
        header.flip();
        ByteBuffer body = MessageFactory.PIECE.encodePiece(i, offset, block);
        pendingWrites.put(header, body);
        if (writerIdle)
            wakeWriter();
    }

    public void sendHave(int i) {
        if (stopped.get())
            return;
        ByteBuffer header = ByteBuffer.allocate(8);
        header.putInt(4).putInt(i);
        header.flip();
        ByteBuffer body = MessageFactory.HAVE.encodeHave(i);
        // putIfAbsent keeps a single queued have message per piece index.
        pendingWrites.putIfAbsent(header, body);
        if (writerIdle)
            wakeWriter();
    }

    //cancels requests send to others and tasks running themselfs
    public void abortPiece(Piece p) {
        // Covers this piece's bits; for index 2 with blocksPerPiece 16 that is bits 32 to 47.
        int pieceStart = p.index * client.torrentInfo.blocksPerPiece;
        int pieceEnd = client.torrentInfo.blocksPerPiece + pieceStart;
        for (int k = 0; k < p.blockCount; k++) {
            ByteBuffer header = ByteBuffer.allocate(12); //4(msg type) + 4(index) + 4 (offset), header to identify block
            // Removes the requests for this piece that are still queued and unsent.
            header.putInt(6).putInt(p.index).putInt((k) * 16384);
            header.flip();
            pendingWrites.remove(header);
        }
        int i = requestedPieces.nextSetBit(pieceStart);
        while (i != -1 && i < pieceEnd) {
            int blockIndex = i - pieceStart;
            // Blocks already received need no cancel message.
            if (!p.hasBlock(blockIndex)) { //block not received yet
                int blockHeight = 16384 * blockIndex;
                int blockSize = (p.getBlockSize(blockIndex));
                ByteBuffer bufferForCancel = MessageFactory.CANCEL.encode(p.index, blockHeight, blockSize);
                ByteBuffer header = ByteBuffer.allocate(12); //4(msg type) + 4(index) + 4 (offset), header to identify block
                header.putInt(8).putInt(p.index).putInt((blockHeight));
                header.flip();
                pendingWrites.put(header, bufferForCancel);
                requestedPieces.clear(i);
            }
            i = requestedPieces.nextSetBit(i + 1);
        }
        if (writerIdle)
            wakeWriter();
        removeTask(p);
        // Once nothing is outstanding, the remaining tasks are released as in readMessages.
        if (requestedPieces.isEmpty())
            releaseTasks();
    }

    public void queuePieceBlock(int offset, ByteBuffer block) {
        ByteBuffer header = ByteBuffer.allocate(4); //header to identify block
        header.putInt(offset / 2);
        header.flip();
        pendingWrites.put(header, block);
        if (writerIdle)
            wakeWriter();
    }

    public static class ChokedException extends Exception {
        static String defaultMessage = "the peer has choked us";

        public ChokedException() {
            super(defaultMessage);
        }

        public ChokedException(String message) {
            super(message);
        }
    }
}
