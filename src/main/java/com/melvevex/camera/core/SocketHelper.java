package com.melvevex.camera.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TCP client reading on a worker thread of its own. Listeners are called on that thread; each
 * read is handed over as one message, as the camera writes each message at once.
 */
public class SocketHelper {
    public interface SocketListener {
        void onConnected();

        void onConnectFail();

        void onDisconnect();

        void onReadData(String data);
    }

    private final String mHost;
    private final int mPort;
    private final int mTimeout;
    private final Socket mSocket = new Socket();
    private final List<SocketListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mReleased;

    /**
     * @param timeout connect timeout in ms
     */
    public SocketHelper(String host, int port, int timeout) {
        mHost = host;
        mPort = port;
        mTimeout = timeout;
    }

    public void addSocketListener(SocketListener listener) {
        mListeners.add(listener);
    }

    /**
     * Connects and reads until the peer closes or release() is called.
     */
    public void startSocket(final boolean keepAlive) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mSocket.setKeepAlive(keepAlive);
                    mSocket.connect(new InetSocketAddress(mHost, mPort), mTimeout);
                } catch (IOException e) {
                    if (!mReleased) for (SocketListener l : mListeners) l.onConnectFail();
                    return;
                }
                for (SocketListener l : mListeners) l.onConnected();
                try {
                    InputStream in = mSocket.getInputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        String data = new String(buf, 0, n, StandardCharsets.UTF_8);
                        for (SocketListener l : mListeners) l.onReadData(data);
                    }
                } catch (IOException ignored) {
                }
                if (!mReleased) for (SocketListener l : mListeners) l.onDisconnect();
            }
        }, "SocketHelper-" + mPort).start();
    }

    /** Closes the socket; no listener is called after this. */
    public void release() {
        mReleased = true;
        mListeners.clear();
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
    }
}
