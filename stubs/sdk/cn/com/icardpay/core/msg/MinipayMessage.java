package cn.com.icardpay.core.msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the message SDK's host message. A format of our own, every length 2 bytes big
 * endian:
 * host message = version 1 byte, end status 1 byte, conclusion length + bytes, command count
 * 1 byte, then per command tip length + tip bytes, command length + command bytes. Bytes after
 * the last command (the zero padding of 3DES) are ignored.
 * encodeResult = version 1 byte, result count 1 byte, then per command run its response length
 * + response bytes and its 2 status bytes.
 */
public class MinipayMessage {

    private final int mVersion;
    private int mEndStatus;
    private byte[] mConclusion = new byte[0];
    private final List<MetaCommand> mCommands = new ArrayList<MetaCommand>();
    private final ByteArrayOutputStream mResults = new ByteArrayOutputStream();
    private int mResultCount;
    private int mNext;
    private boolean mPending;

    public MinipayMessage(int version) {
        mVersion = version;
    }

    public void decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int version = in.readUnsignedByte();
            if (version != mVersion) {
                throw new IOException("message version " + version + ", expected " + mVersion);
            }
            mEndStatus = in.readUnsignedByte();
            mConclusion = readField(in);
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                byte[] tip = readField(in);
                mCommands.add(new MetaCommand(tip, readField(in), false));
            }
        } catch (EOFException e) {
            throw new IOException("message cut short", e);
        }
    }

    /**
     * Records resp/status as the result of the command handed out before (none on the first
     * call) and hands out the next one, or a finished one.
     */
    public MetaCommand getNextCommand(byte[] resp, byte[] status) throws IOException {
        if (mPending) {
            mPending = false;
            byte[] body = resp == null ? new byte[0] : resp;
            DataOutputStream out = new DataOutputStream(mResults);
            out.writeShort(body.length);
            out.write(body);
            out.write(status, 0, 2);
            mResultCount++;
        }
        if (mNext >= mCommands.size()) {
            return new MetaCommand();
        }
        mPending = true;
        return mCommands.get(mNext++);
    }

    public byte[] getConclusion() {
        return mConclusion;
    }

    public int getEndStatus() {
        return mEndStatus;
    }

    public byte[] encodeResult() {
        byte[] results = mResults.toByteArray();
        byte[] encoded = new byte[2 + results.length];
        encoded[0] = (byte) mVersion;
        encoded[1] = (byte) mResultCount;
        System.arraycopy(results, 0, encoded, 2, results.length);
        return encoded;
    }

    private static byte[] readField(DataInputStream in) throws IOException {
        byte[] field = new byte[in.readUnsignedShort()];
        in.readFully(field);
        return field;
    }
}
