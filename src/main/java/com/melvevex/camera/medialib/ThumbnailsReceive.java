package com.melvevex.camera.medialib;

import com.melvevex.camera.core.SJCamera;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * 缩略图接收器，通过 socket 接收数据
 */
public class ThumbnailsReceive {

    public static final String TAG = "ThumbnailsReceive>>>>>>";

    private ReceiveCallBack mCallBack;

    interface ReceiveCallBack {
        void onReceiveCallBack();
    }

    /**
     * 是否接收图片
     */
    public boolean isReceiveStart = false;
    /**
     * 图片接收端
     */
    private Socket client = null;
    /**
     * 远程端 IP 地址
     */
    public static String apIP = SJCamera.AMBAHOST;

    /**
     * 开启接收
     */

    public boolean startReceive(String savePath, ReceiveCallBack receiveCallBack) {
        // The flag is set before the thread starts, so the read loop runs.
        isReceiveStart = true;
        mCallBack = receiveCallBack;
        streamThread(savePath);
        return true;
    }

    /**
     * 停止接收
     */

    public boolean stopReceive() {
        // Clearing the flag ends the loop after the current read. Closing the socket interrupts a
        // blocked read with a SocketException. With no socket open, the callback fires here
        // directly, so the caller is still notified.
        isReceiveStart = false;// 首先停止线程
        try {
            if (client != null) {
                client.close();
                client = null;
            } else {
                if (mCallBack != null) {
                    mCallBack.onReceiveCallBack();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            if (mCallBack != null) {
                mCallBack.onReceiveCallBack();
            }
        }
        return true;
    }

    /**
     * 获取Socket
     */

    public boolean socketCreate() {
        try {
            // Connects to apIP on port 8787. On failure client stays null, and receiveData reports
            // through the callback.
            client = new Socket(apIP, 8787);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 接收文件数据
     */

    public String receiveData(String cacheFile) {
        // This receive's own socket and callback: a later startReceive replaces both fields, and
        // this receive must neither close that one's socket nor report through its callback.
        final Socket socket = client;
        final ReceiveCallBack callBack = mCallBack;
        DataInputStream dataInputStream = null;
        try {
            if (socket == null) {
                if (callBack != null) {
                    callBack.onReceiveCallBack();
                }
                return null;
            }
            dataInputStream = new DataInputStream(socket.getInputStream());
            try {
                // Sets a 20 s read timeout. A timeout is an IOException but not a SocketException,
                // so the outer handler catches it and reports it through the callback.
                socket.setSoTimeout(20000);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    socket.close();
                    if (client == socket) {
                        client = null;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                socket.close();
                if (client == socket) {
                    client = null;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }
        // Data is copied in 1 KB chunks, and each chunk is flushed immediately.
        byte[] dataByte = new byte[1024];
        int dataLength;
        FileOutputStream fileOutputStream = null;
        File file = new File(cacheFile);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onReceiveCallBack();
            }
            return null;
        }
        try {
            while (isReceiveStart) {
                try {
                    dataLength = dataInputStream.read(dataByte, 0, dataByte.length);
                    try {
                        fileOutputStream.write(dataByte, 0, dataLength);
                        fileOutputStream.flush();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        //读到结尾时长度为 -1
                        if (callBack != null) {
                            callBack.onReceiveCallBack();
                        }
                        break;
                    }
                    // A closed socket ends the loop only when a callback is set.
                    if (socket.isClosed() && callBack != null) {
                        callBack.onReceiveCallBack();
                        break;
                    }
                } catch (SocketException e) {
                    if (callBack != null) {
                        callBack.onReceiveCallBack();
                    }
                    break;
                }
            }
        } catch (IOException e) {
            // A read timeout: the transfer stalled.
            e.printStackTrace();
            if (callBack != null) {
                callBack.onReceiveCallBack();
            }
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                socket.close();
                if (client == socket) {
                    client = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 开启线程去接收get视频数据
     */

    public boolean streamThread(final String savePath) {
        // Each start gets its own thread. client is a single shared field, so a new receive
        // replaces the previous socket there (stopReceive closes the newest one); each thread keeps
        // and closes its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                socketCreate();
                receiveData(savePath);
            }
        }).start();
        return true;
    }
}
