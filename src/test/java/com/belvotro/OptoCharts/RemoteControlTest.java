/*
 * Drives the TV host and the phone remote end to end under Robolectric, over real sockets on
 * loopback. Most tests build a TV-side BackService that reports to the Tv listener, and a phone
 * side that is either a RemoteNCActivity bound to its own BackService or a bare BackService. The
 * test then takes the TV's registered record from ShadowNsdManager, fires the newest discovery and
 * resolve listeners with it, and answers the connect dialog. The sockets run on their own threads,
 * so await pumps the main looper until listener fields or activity fields reach the expected
 * state, and fails after 30 s. tearDown stops every service made through service(), so each test
 * starts with no open sockets or registrations left from an earlier one.
 */
package com.belvotro.OptoCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.belvotro.optochartsplus.BtMessage;
import com.belvotro.optochartsplus.RemoteActivity;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartCell;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.help.ChatConnection;
import com.belvotro.optochartsplus.help.WifiDirectReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The remote over NSD + TCP on loopback: a TV-side BackService hosts, the phone (RemoteNCActivity with its own
 * BackService) connects. The test plays NsdManager's part for discovery and resolving.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    /** The TV side's listener, where the chart screen would be. */
    static class Tv implements BackService.StatusListener {
        /**
         * Every text the TV side received, in arrival order; tests compare it with the decimal
         * commands the phone sends.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * The last status reported. The asserts treat 1 as hosting and waiting, 4 as connected and
         * 0 as stopped.
         */
        int status;

        public void onStatus(int s) { status = s; }
        public void onProgress(int p) { }
        public void onText(String t) { texts.add(t); }
        public void onMessage(BtMessage m) { }
    }

    /**
     * Every BackService made by service(), kept so that tearDown can stop it even when a test
     * fails partway through.
     */
    final List<BackService> services = new ArrayList<>();
    final Tv tv = new Tv();
    BackService tvService;
    ActivityController<RemoteNCActivity> phoneController;
    RemoteNCActivity phone;

    @Before
    public void setUp() {
        // A fixed ANDROID_ID, which tvHostsOnLoopbackAndRegistersItsService expects back as the
        // registered ServerID attribute.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Granted before any service starts, so a runtime permission check in the services passes
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
    }

    @After
    public void tearDown() {
        for (BackService s : services) s.stopAll();
    }

    BackService service(String model) {
        // The model is set before the service is created. tvRecord and the debug test look up the
        // registration as "OptoCharts " followed by the model set here.
        ShadowBuild.setModel(model);
        BackService s = Robolectric.setupService(BackService.class);
        services.add(s);
        return s;
    }

    AppCompatActivity hostActivity() {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() creates the activity, because an AppCompatActivity needs
        // an AppCompat theme when it is created.
        c.get().setTheme(R.style.AppTheme);
        return c.setup().get();
    }

    void hostTv(int transport) {
        tvService = service("TV");
        tvService.attach(hostActivity(), tv);
        // In these tests transport 2 is NSD + TCP and 1 is nearby; the second argument is 1 on a
        // hosting side and 2 on a joining side. The idle lets the registration run.
        tvService.startConnection(transport, 1);
        idle();
    }

    void startPhone() {
        BackService s = service("Phone");
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), BackService.class);
        // Maps the activity's bindService intent for BackService to the binder of s, so the
        // activity and the test share the same phone-side service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(RuntimeEnvironment.getApplication(), BackService.class), s.onBind(bind));
        phoneController = Robolectric.buildActivity(RemoteNCActivity.class).setup();
        phone = phoneController.get();
        idle();
    }

    /** Taps the connect button and picks a method from the list. */
    void chooseMethod(int item) {
        phone.findViewById(R.id.connect_to_server).performClick();
        android.app.AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the dialog that gets clicked is the method list and not an
        // older dialog.
        assertEquals(phone.getString(R.string.select_method), shadowOf(methods).getTitle().toString());
        shadowOf(methods).clickOnItem(item);
        idle();
    }

    static NsdManager nsd() {
        return RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
    }

    /** What the TV registered, resolved to loopback as a device's NsdManager would. */
    static NsdServiceInfo tvRecord() {
        NsdServiceInfo key = new NsdServiceInfo();
        // Name and type must equal what the TV registered, because the shadow finds the
        // registration listener by this info.
        key.setServiceName("OptoCharts TV");
        key.setServiceType("_http._tcp.");
        ShadowNsdManager shadow = shadowOf(nsd());
        // Goes from the key to the TV's registration listener, then to the NsdServiceInfo it
        // registered, which holds the real port and the attributes.
        NsdServiceInfo registered = shadow.getRegisteredServiceInfo(shadow.getRegistrationListener(key));
        assertNotNull(registered);
        return registered;
    }

    /** Plays NsdManager: the last started discovery finds the service and its resolve succeeds. */
    static void findAndResolve(NsdServiceInfo record) {
        // Only the newest discovery listener is fed, the one added by the latest start; older ones
        // in the list are left alone.
        List<NsdManager.DiscoveryListener> discoveries = shadowOf(nsd()).getDiscoveryListeners("_http._tcp.");
        // A found record holds only name and type, as discovery gives them; host and port come
        // later through resolve.
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(record.getServiceName());
        found.setServiceType("_http._tcp.");
        discoveries.get(discoveries.size() - 1).onServiceFound(found);
        List<NsdManager.ResolveListener> resolves = shadowOf(nsd()).getResolveListeners(found);
        // Pointing the registered record at loopback makes the resolved host this JVM, where the
        // TV's socket is listening.
        record.setHost(InetAddress.getLoopbackAddress());
        resolves.get(resolves.size() - 1).onServiceResolved(record);
        idle();
    }

    static AlertDialog connectQuestion() {
        // Cast to the AppCompat AlertDialog used for the connect question; the assert fails if the
        // latest dialog was already dismissed.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        return ask;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the sockets work on their own threads). */
    static void await(BooleanSupplier done) {
        // 30 s deadline. Each round polls the looper for up to 50 ms so posts from the socket
        // threads are picked up, then runs everything that is due.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(50);
            idle();
        }
    }

    void connectPhone() {
        hostTv(2);
        startPhone();
        chooseMethod(2);
        findAndResolve(tvRecord());
        connectQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Waits for both sides: the TV listener at 4 and the activity's connected flag.
        await(() -> tv.status == 4 && phone.connected);
    }

    static String readLine(Socket s) throws Exception {
        // A timeout turns a peer that never sends a full line into a SocketTimeoutException and a
        // failed test, instead of a hang.
        s.setSoTimeout(30000);
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }

    String status() {
        return ((TextView) phone.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void tvHostsOnLoopbackAndRegistersItsService() throws Exception {
        hostTv(2);

        NsdServiceInfo record = tvRecord();
        // The attributes hold bytes; decoded, ServerID is the ANDROID_ID set in setUp.
        assertEquals("a1b2c3", new String(record.getAttributes().get("ServerID")));
        assertEquals(1, tv.status);
        // the port is bound before it is registered, so a client can connect at once
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), record.getPort())) {
            assertTrue(s.isConnected());
        }
    }

    @Test
    public void phoneConnectsThroughNsdAndBothSidesReachStatus4() {
        hostTv(2);
        startPhone();
        assertTrue(status().startsWith(phone.getString(R.string.not_connected)));

        chooseMethod(2);
        // Choosing NSD puts the phone's service at 1, waiting for a resolved service before any
        // socket opens.
        assertEquals(1, phone.service.getStatus());
        assertEquals(phone.getString(R.string.waiting_connection), status());
        findAndResolve(tvRecord());
        AlertDialog ask = connectQuestion();
        assertEquals("Connect to TV?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> tv.status == 4 && phone.connected);
        assertEquals(4, phone.service.getStatus());
        // Once connected, the status line is empty.
        assertEquals("", status());
    }

    @Test
    public void aDeclinedServiceIsNotOfferedAgain() {
        hostTv(2);
        startPhone();
        chooseMethod(2);
        findAndResolve(tvRecord());
        // Declining leaves the phone at status 1. The second findAndResolve below offers the same
        // record again.
        connectQuestion().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        findAndResolve(tvRecord());
        // The latest dialog is still the declined one, now hidden, so a false isShowing means no
        // new question came up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Still 1: the declined record did not start a connection.
        assertEquals(1, phone.service.getStatus());
    }

    @Test
    public void buttonKeyAndGestureArriveAsDecimalCommands() {
        connectPhone();

        phone.findViewById(R.id.remote_sleep).performClick();
        phone.findViewById(R.id.remote_up).performClick();
        phone.findViewById(R.id.remote_1).performClick();
        // The gesture goes from x 500 to 200 at one height within 40 ms, a leftward swipe. It
        // arrives as 63, after the three buttons' 65, 69 and 11.
        long t = SystemClock.uptimeMillis();
        phone.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
        phone.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 350, 300, 0));
        phone.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 300, 0));

        // Waits for at least four texts; the exact list compare then also rules out a fifth
        // command.
        await(() -> tv.texts.size() >= 4);
        assertEquals(List.of("65", "69", "11", "63"), tv.texts);
    }

    @Test
    public void aPicturePickedOnThePhoneArrivesAsAnImageMessage() throws Exception {
        connectPhone();
        // as on a device, the public Pictures folder lies in the external storage that provider_paths names;
        // FileProvider keeps the roots of an earlier test's folders in a static cache
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider's private static sCache is cleared through reflection, so the roots for
        // this test's storage folders are read again.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        phone.findViewById(R.id.remote_5).performClick();
        // The picture button starts a chooser for a result; the intent is kept so the result can
        // be delivered to it later.
        Intent chooser = shadowOf(phone).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // the picker covers the remote; back with a picture, the remote binds again and sends it
        phoneController.pause().stop();
        phoneController.restart();
        // The result is delivered between restart and resume, as Android delivers it, with a 4 x 3
        // bitmap in the data extra.
        shadowOf(phone).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        phoneController.resume();
        idle();
        // left again within the 500 ms before sending: no service, nothing sent, sent on the next return
        phoneController.pause().stop();
        // 500 ms pass while the remote is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        phoneController.restart();
        phoneController.resume();
        idle();
        // The second 500 ms after the return let the delayed send run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Waits for the TV's first text and for the phone's progress dialog to close.
        await(() -> !tv.texts.isEmpty() && !phone.progressDialog.isShowing());
        // The first text is parsed back into a BtMessage; its type and its 4 x 3 size show that
        // the bitmap came through whole.
        BtMessage image = new BtMessage(tv.texts.get(0));
        assertEquals(BtMessage.TYPE_IMAGE, image.getType());
        assertEquals(4, image.getBitmap().getWidth());
        assertEquals(3, image.getBitmap().getHeight());
    }

    @Test
    public void aChartStateFromTheTvRedrawsThePhonesMirror() {
        connectPhone();
        // E chart from row 2, imperial labels, two rows of 3 and 2 letters
        BtMessage state = new BtMessage(2, 11, 31, 51, 41, 3, 2, false, false, false, false, false);
        ArrayList<ChartCell> cells = new ArrayList<>();
        // Five cells, three in row 1 and two in row 2, as the state's row sizes say; each carries
        // 90, which the phone applies as the first image's rotation.
        for (int[] rc : new int[][]{{1, 1}, {1, 2}, {1, 3}, {2, 1}, {2, 2}}) cells.add(new ChartCell(rc[0], rc[1], 0, 90, 0));
        state.setEntries(cells);
        tvService.sendMessage(state);

        // chartType 11 shows that the state was applied; each of the five cells then has its own
        // image view.
        await(() -> phone.chartType == 11);
        assertEquals(5, phone.imageViews.size());
        assertEquals(90f, phone.imageViews.get(0).getRotation(), 0f);
        // Labels start at row 2, so the two rows show entries 2 and 3 of imperialSnellenLabels.
        assertEquals(ChartData.imperialSnellenLabels[2], phone.textViews.get(0).getText().toString());
        assertEquals(ChartData.imperialSnellenLabels[3], phone.textViews.get(1).getText().toString());

        // text that is no chart state is not drawn
        tvService.sendText("hello");
        // Plain text makes the phone show the incompatible_version toast.
        await(() -> ShadowToast.showedToast(phone.getString(R.string.incompatible_version)));
    }

    @Test
    public void disconnectFromEitherSideAndASecondPhoneConnects() {
        connectPhone();
        // the phone leaves: it is off, the TV waits for the next phone
        phone.findViewById(R.id.connect_to_server).performClick();
        connectQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, phone.service.getStatus());
        assertTrue(status().startsWith(phone.getString(R.string.not_connected)));
        // The TV drops back to 1 with its registration still in place, which is why tvRecord finds
        // it again below.
        await(() -> tv.status == 1);

        Tv second = new Tv();
        BackService secondPhone = service("Phone2");
        secondPhone.attach(hostActivity(), second);
        // The second phone is a bare BackService with its own listener and no activity, joining
        // over NSD + TCP.
        secondPhone.startConnection(2, 2);
        findAndResolve(tvRecord());
        connectQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        await(() -> tv.status == 4 && second.status == 4);
        // The second phone's "67" reaching the TV shows that the new connection carries data.
        secondPhone.sendText("67");
        await(() -> tv.texts.contains("67"));

        // the TV leaves: it is off, the phone is told
        tvService.stopAll();
        // stopAll reports 0 to the TV listener at once; the phone only sees the loss later, so its
        // status needs await.
        assertEquals(0, tv.status);
        await(() -> second.status == 1);
    }

    @Test
    public void aWifiDirectTeardownFreesTheTvsPortAndEndsThePhonesConnection() throws Exception {
        // the device's P2P service, which does not run here: its teardown calls do nothing
        WifiP2pManager p2p = new WifiP2pManager(null) {
            public void removeGroup(Channel c, ActionListener l) { }
            public void clearLocalServices(Channel c, ActionListener l) { }
            public void stopPeerDiscovery(Channel c, ActionListener l) { }
        };
        BackService tvSide = service("TV");
        // The same fixed DEFAULT_PORT is used twice: the first receiver is torn down before any
        // client connects, the second after one has connected.
        WifiDirectReceiver waiting = new WifiDirectReceiver(p2p, null, tvSide, true, null);
        waiting.startSockets();
        waiting.disconnect(); // before a phone came: the next start can listen again
        // Binding DEFAULT_PORT here and closing it shows that the first receiver's disconnect
        // released the port; a listener still open would make this throw BindException.
        new ServerSocket(WifiDirectReceiver.DEFAULT_PORT).close();

        WifiDirectReceiver receiver = new WifiDirectReceiver(p2p, null, tvSide, true, null);
        receiver.startSockets();
        try (Socket phoneSocket = new Socket(InetAddress.getLoopbackAddress(), WifiDirectReceiver.DEFAULT_PORT)) {
            InputStream in = phoneSocket.getInputStream();
            // Sends "1" again on every round until a byte reaches the phone, since a send made
            // before the receiver has accepted the phone reaches nobody.
            await(() -> {
                receiver.sendText("1");
                try {
                    return in.available() > 0;
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            });
            receiver.disconnect(); // with a phone connected: the phone's stream ends
            phoneSocket.setSoTimeout(30000);
            // Reads to end of stream; if the stream does not end, the 30 s timeout throws and
            // fails the test.
            while (in.read() != -1) {
            }
        }
    }

    @Test
    public void nearbyStartsAndFindsNobody() {
        hostTv(1);
        startPhone();
        chooseMethod(1);

        // With no peer nearby, the TV stays at 1 and the phone at 2, searching.
        assertEquals(1, tv.status);
        assertEquals(2, phone.service.getStatus());
        assertEquals(phone.getString(R.string.searching_connection), status());
        phone.findViewById(R.id.remote_sleep).performClick();
        // A command given before any connection shows not_ready instead of being sent.
        assertEquals(phone.getString(R.string.not_ready), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClientConnectingToAnotherAddressOpensANewSocket() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Two listeners on free loopback ports with a backlog of 1; each accept gives up after 30
        // s.
        try (ServerSocket first = new ServerSocket(0, 1, loopback); ServerSocket second = new ServerSocket(0, 1, loopback)) {
            first.setSoTimeout(30000);
            second.setSoTimeout(30000);
            ChatConnection client = new ChatConnection("p1", new Handler(Looper.getMainLooper()), false);
            try {
                client.connect(loopback, first.getLocalPort());
                try (Socket a = first.accept()) {
                    // Each new connection first sends a line that ends in #start_connection#END.
                    assertTrue(readLine(a).endsWith("#start_connection#END"));
                    // Connecting to a second port while the first socket is still open must reach
                    // the second listener, so the client cannot go on using its old socket.
                    client.connect(loopback, second.getLocalPort());
                    try (Socket b = second.accept()) {
                        assertTrue(readLine(b).endsWith("#start_connection#END"));
                    }
                }
            } finally {
                // In finally, so the client's socket is shut even when an assert fails.
                client.disconnect();
            }
        }
    }

    @Test
    public void debugRemoteConnectsAndShowsItsStatus() throws Exception {
        ShadowBuild.setModel("Debug");
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        remote.findViewById(R.id.connect_to_server).performClick();
        // With nothing resolved yet, a click only shows a toast.
        assertEquals("No service to connect to!", ShadowToast.getTextOfLatestToast());

        // a long press advertises this device at once with its bound port
        remote.findViewById(R.id.connect_to_server).performLongClick();
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName("OptoCharts Debug");
        key.setServiceType("_http._tcp.");
        // A port above 0 means a bound port was advertised.
        assertTrue(shadowOf(nsd()).getRegisteredServiceInfo(shadowOf(nsd()).getRegistrationListener(key)).getPort() > 0);

        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(30000);
            // A record named like the TV but pointing at this test's listener; findAndResolve then
            // sets its host to loopback.
            NsdServiceInfo record = new NsdServiceInfo();
            record.setServiceName("OptoCharts TV");
            record.setPort(peer.getLocalPort());
            findAndResolve(record);
            remote.findViewById(R.id.connect_to_server).performClick();
            // With a resolved service, the click opens the connection and confirms with a toast.
            assertEquals("Connecting.", ShadowToast.getTextOfLatestToast());
            try (Socket s = peer.accept()) {
                remote.findViewById(R.id.remote_soundtog).performClick();
                // The sound toggle goes out as a line ending in #67#END, the same 67 that the
                // second phone sends as text in another test.
                assertTrue(readLine(s).endsWith("#67#END"));
            }
        }
    }
}
