package com.melvevex.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.melvevex.camera.core.CameraInfoModel;
import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.callback.OnConnectionCameraListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.Closeable;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import standin.LYCameraServer;

/** Shared test set-up: stand-in cameras on loopback, the phone's Wi-Fi, waiting for camera replies. */
public final class TestCameras {
    /** Loopback addresses of the stand-ins; -Dcamera.ly.host / -Dcamera.amba.host pick others (parallel runs). */
    public static final String LY_HOST = System.getProperty("camera.ly.host", "127.0.1.254");
    public static final String AMBA_HOST = System.getProperty("camera.amba.host", "127.0.42.1");

    static {
        System.setProperty("camera.ly.host", LY_HOST);
        System.setProperty("camera.amba.host", AMBA_HOST);
    }

    private static LYCameraServer ly;

    private TestCameras() {
    }

    /**
     * The LY stand-in, started once per Robolectric sandbox and reset (power-cycled) per call. Also
     * releases a camera left by an earlier test and lets the shutter sounds play.
     */
    public static synchronized LYCameraServer ly() {
        SJCamManager.release();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        if (ly == null) ly = own("ly", () -> LYCameraServer.start(LY_HOST));
        ly.reset();
        return ly;
    }

    /**
     * Starts a stand-in server after closing the one a former sandbox (another class loader) left
     * under the same key, so each sandbox talks to a server of its own classes.
     */
    public static <T extends Closeable> T own(String key, Callable<T> start) {
        Object old = System.getProperties().get("standin." + key);
        try {
            if (old instanceof Closeable) ((Closeable) old).close();
            T server = start.call();
            System.getProperties().put("standin." + key, server);
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Wi-Fi on with {@code ip} as the DHCP gateway (the camera), or off when ip is null. */
    public static void wifi(String ip) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(ip != null);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ip == null ? 0 : ipToInt(ip);
        dhcp.ipAddress = ipToInt("127.0.0.1");
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    /** Connects to the camera on the Wi-Fi as ConnectFragment does; returns the model it reports. */
    public static String connect() {
        Context app = RuntimeEnvironment.getApplication();
        SJCamManager.initCamera(app);
        String[] model = new String[1];
        SJCamManager.getCamera().connection(app, new OnConnectionCameraListener() {
            @Override
            public void onConnectionToCameraSuccess(CameraInfoModel info) {
                model[0] = info.getCameraModel();
            }

            @Override
            public void onCannectionToCameraError() {
            }
        });
        waitUntil("connection", () -> model[0] != null);
        return model[0];
    }

    /** "a.b.c.d" as Android's little-endian int (a in the lowest byte). */
    public static int ipToInt(String ip) {
        String[] p = ip.split("\\.");
        int v = 0;
        for (int i = 3; i >= 0; i--) v = (v << 8) | Integer.parseInt(p[i]);
        return v;
    }

    /** Runs the main looper (advancing its clock with real time) until cond holds, up to 8 s. */
    public static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 8000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(20);
        }
    }

    /** Runs the main looper for ms of its clock, sleeping as long, so worker threads progress too. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
