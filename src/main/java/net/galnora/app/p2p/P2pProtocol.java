package net.galnora.app.p2p;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Frames on a peer stream: a 4-byte big-endian length, then that many bytes of UTF-8 JSON.
 */
public final class P2pProtocol {
    /**
     * 16 MiB. The largest frames are BLOCKS replies to a GET_BLOCKS of up to 250 hashes, whole
     * blocks with their transactions; a length past this is refused before anything is allocated.
     */
    private static final int MAX_FRAME_BYTES = 16 * 1024 * 1024;

    private P2pProtocol() {}

    /** Flushes, since the session streams are buffered. */
    public static void writeFrame(DataOutputStream out, String frame) throws IOException {
        byte[] data = frame.getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    public static String readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_FRAME_BYTES) throw new IOException("frame_length_out_of_range " + length);
        byte[] data = new byte[length];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }
}
