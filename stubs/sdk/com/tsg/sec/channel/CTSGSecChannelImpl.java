package com.tsg.sec.channel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stands in for the secure-channel SDK: a plain TCP connection to the host. Each request is
 * one byte secTag, a 4-byte big-endian length and the data; each reply is a 4-byte length and
 * the data.
 */
public class CTSGSecChannelImpl {

    private static final int TIMEOUT_MS = 30000;

    private volatile Socket mSocket;

    CTSGSecChannelImpl() {
    }

    /** Starts the channel afresh: any connection still open is closed. */
    public int nfcInit(int mode) {
        disConnected();
        return 0;
    }

    /** Opens the connection to host:port, closing any earlier one. 0 on success, -1 otherwise. */
    public int nfcConnect(String host, int port) {
        disConnected();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            mSocket = socket;
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            close(socket);
            return -1;
        }
    }

    /** Sends the first len bytes of data under secTag and returns the host's reply, or null. */
    public byte[] nfcSendData(int secTag, byte[] data, int len) {
        Socket socket = mSocket;
        if (socket == null) {
            return null;
        }
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeByte(secTag);
            out.writeInt(len);
            out.write(data, 0, len);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return reply;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void disConnected() {
        Socket socket = mSocket;
        mSocket = null;
        close(socket);
    }

    private static void close(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
