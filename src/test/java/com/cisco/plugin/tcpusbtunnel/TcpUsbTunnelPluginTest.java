/*
 * Drives the tunnel plugin through a Cordova web view built on a Robolectric activity, calling
 * each action by name and reading the message it sends back. The tests reach a running tunnel in a
 * fixed order: attach the accessory, call "listen" so the plugin asks for USB permission,
 * broadcast the answer so the service is started, then run that service on a worker thread until
 * "port" reports a nonzero port. Clients then write over loopback TCP to that port and expect the
 * same bytes back from the accessory side. All fields are rebuilt before each test.
 */
package com.cisco.plugin.tcpusbtunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Random;

/**
 * The plugin as a Cordova app loads it. The USB accessory is Robolectric's stand-in,
 * backed by a FIFO that echoes what the tunnel writes to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpUsbTunnelPluginTest {
    /**
     * The accessory every attach and permission answer uses; the test for other accessories
     * changes only its first field and its serial.
     */
    private final UsbAccessory iNode = new UsbAccessory("Cisco", "iNode", null, null, null, "1");
    private Application app;
    private CordovaWebViewImpl webView;
    private CordovaPlugin plugin;

    @Before
    public void loadPlugin() throws Exception {
        // TcpUsbTunnel keeps a static instance, which would outlive this test's app
        Field instance = TcpUsbTunnel.class.getDeclaredField("instance");
        // getDeclaredField with setAccessible lets the test clear the field whatever its access;
        // the null target works because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaPreferences prefs = new CordovaPreferences();
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs));
        webView.init(new CordovaInterfaceImpl(activity), Collections.singletonList(
                new PluginEntry("TcpUsbTunnel", TcpUsbTunnelPlugin.class.getName(), false)), prefs);
        // From here on an app built for Android 14, whose receivers must say whether other apps may reach them
        app.getApplicationInfo().targetSdkVersion = 34;
        // Set after webView.init, so the flag applies to receivers registered by later calls such
        // as "listen", which must then pass an export flag or Robolectric throws.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // Looked up by the same name the PluginEntry above registered.
        plugin = webView.getPluginManager().getPlugin("TcpUsbTunnel");
    }

    /** The answer the plugin sends back, or null when it does not handle the action. */
    private String exec(String action) throws Exception {
        // One-element array lets the anonymous callback hand the message out; messages are JSON,
        // so a string arrives quoted as "\"Success\"" while a number arrives as "0".
        final String[] answer = new String[1];
        boolean handled = plugin.execute(action, new JSONArray(), new CallbackContext("1", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer[0] = result.getMessage();
            }
        });
        // A false return from execute yields null, which is how the unknown-action test tells
        // handled from unhandled.
        return handled ? answer[0] : null;
    }

    private void attach(UsbAccessory accessory) {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(accessory);
    }

    private boolean askedPermission() {
        // FLAG_NO_CREATE returns only an existing PendingIntent, so this is non-null only if a
        // matching broadcast with request code 0 was already made by the plugin.
        return PendingIntent.getBroadcast(app, 0, new Intent(TcpUsbTunnelActions.ACTION_USB_PERMISSION)
                .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null;
    }

    /** Plays the system's permission dialog. */
    private void answerPermission(boolean granted) {
        app.sendBroadcast(new Intent(TcpUsbTunnelActions.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_ACCESSORY, iNode)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Idling the main looper delivers the broadcast, so the plugin's receiver has acted before
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Listens, grants, runs the service that the grant starts and waits for its port.
     * The accessory echoes, or with {@code echo} false answers end of stream as a detached one does.
     */
    private int startTunnel(boolean echo) throws Exception {
        File device = new File(RuntimeEnvironment.getTempDirectory().create("usb-accessory").toFile(),
                "usb-accessory-file");
        // A FIFO blocks reads until bytes are written, giving the echo; an empty file created by
        // touch reads end of stream at once. Both need these commands on the host.
        assertEquals(0, new ProcessBuilder(echo ? "mkfifo" : "touch", device.getPath()).start().waitFor());
        attach(iNode);
        exec("listen");
        answerPermission(true);
        final Intent intent = shadowOf(app).getNextStartedService();
        final TcpUsbTunnelService service = Robolectric.buildIntentService(TcpUsbTunnelService.class, intent)
                .create().get();
        // onHandleIntent blocks for as long as the tunnel runs, so it gets its own daemon thread,
        // which does not keep the JVM alive after the test.
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.setDaemon(true);
        worker.start();
        // Polls up to 1000 times at 10 ms, about 10 seconds; idling lets work posted to the main
        // looper land. If the port never arrives, parseInt returns 0 and callers' checks fail.
        for (int i = 0; i < 1000 && "0".equals(exec("port")); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return Integer.parseInt(exec("port"));
    }

    /** With {@code reset}, the client then drops the connection with a reset rather than closing it. */
    private static void assertEchoed(int port, byte[] data, boolean reset) throws Exception {
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A lost echo fails the read after 10 seconds instead of hanging the test.
            client.setSoTimeout(10000);
            // Linger on with a zero timeout makes close send a reset; off keeps an ordinary close.
            client.setSoLinger(reset, 0);
            client.getOutputStream().write(data);
            byte[] back = new byte[data.length];
            // readFully waits for exactly data.length bytes, so a short echo times out rather than
            // passing.
            new DataInputStream(client.getInputStream()).readFully(back);
            assertArrayEquals(data, back);
        }
    }

    @Test
    public void listenAsksPermissionForAnINodeOnly() throws Exception {
        assertEquals("\"Success\"", exec("listen"));
        // Same model, different first field and serial: the plugin must not ask permission for it.
        attach(new UsbAccessory("Acme", "iNode", null, null, null, "2"));
        assertEquals("\"Success\"", exec("listen"));
        assertFalse(askedPermission());
        attach(iNode);
        assertEquals("\"Success\"", exec("listen"));
        assertTrue(askedPermission());
    }

    @Test
    public void permissionStartsTheServiceOnlyWhenGranted() throws Exception {
        attach(iNode);
        exec("listen");
        // A denial must start nothing; the grant that follows must start the service with the
        // accessory attached.
        answerPermission(false);
        assertNull(shadowOf(app).getNextStartedService());
        answerPermission(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TcpUsbTunnelService.class.getName(), started.getComponent().getClassName());
        assertEquals(TcpUsbTunnelActions.ACTION_START, started.getAction());
        assertEquals(iNode, started.getParcelableExtra(UsbManager.EXTRA_ACCESSORY));
    }

    @Test
    public void tunnelCarriesBytesBothWaysForClientAfterClient() throws Exception {
        // Before any tunnel runs the port reads as 0.
        assertEquals("0", exec("port"));
        int port = startTunnel(true);
        assertTrue(port > 0);
        assertEchoed(port, "first client".getBytes("UTF-8"), false);
        // The third client shows the tunnel still serves after the second one's reset.
        assertEchoed(port, "second client".getBytes("UTF-8"), true);
        assertEchoed(port, "third client".getBytes("UTF-8"), false);
    }

    @Test
    public void detachedAccessoryEndsTheUsbReader() throws Exception {
        startTunnel(false);
        // Gives the reader time to hit end of stream; exactly one log entry shows it stops after
        // the first failed read rather than retrying.
        Thread.sleep(500);
        int ends = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TcpUsbTunnelService"))
            if (item.msg.startsWith("Error reading data from USB")) ends++;
        assertEquals(1, ends);
    }

    @Test
    public void isConnectedOnceThePortArrives() throws Exception {
        assertEquals("0", exec("isConnected"));
        startTunnel(true);
        assertEquals("1", exec("isConnected"));
    }

    @Test
    public void writeOfSixteenKilobytesOrMoreComesBackWhole() throws Exception {
        // 20000 bytes is more than 16384, and the fixed seed makes the data the same on every run.
        byte[] data = new byte[20000];
        new Random(1).nextBytes(data);
        assertEchoed(startTunnel(true), data, false);
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        assertNull(exec("stop"));
    }
}
