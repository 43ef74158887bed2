/*
 * Runs the app's background connection service, which links two devices over one of three
 * transports (Nearby, NSD sockets or Wi-Fi Direct) as host, client or both. Callers pick a
 * transport and role through startMode. That tears down the previous transport when it changes,
 * checks runtime permissions and resumes from onRequestPermissionsResult through the shared
 * request code 2. Events from every transport are turned into a status code (0 to 4) by
 * updateStatus and handleStatus, which also set the shared connected flag. Listener callbacks are
 * posted onto the bound activity's UI thread. sendMessage writes outgoing chart states to
 * whichever transport the state field marks as active.
 */
package com.belvotro.OptoCharts.help;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.fragment.app.f0_2;

import com.belvotro.OptoCharts.R;
import com.belvotro.OptoCharts.ToastHelper;

import f5.d_2;

import g6.a0_2;
import g6.b0_2;
import g6.g0_2;
import g6.h0_2;
import g6.k0_2;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kc.ChartState;

import mc.ClientHandler;
import mc.NsdListener;
import mc.P2pHelper;
import mc.PeerListener;
import mc.ServiceDiscoverer;
import mc.StatusRunnable;
import mc.StringSender;
import mc.TextSender;

import o6.c_2;
import o6.e;
import o6.g_2;
import o6.h_2;
import o6.i_2;
import o6.j_2;
import o6.k_2;
import o6.l_2;

import p5.o_2;

import w6.f_2;
import w6.v_2;
import w6.x;

/**
 * Holds one set of transport objects at a time; the state, mode and stopping fields decide which
 * callbacks act and whether a dropped Nearby link restarts itself.
 */
public class BackService extends Service {

    /**
     * Requested by startNearby with request code 2 before advertising or discovery may begin.
     */
    public static final String[] ADVERTISE_PERMISSIONS = {
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.CHANGE_WIFI_STATE",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    /**
     * Requested by startNsd with request code 2; the NSD host and client steps run only once it is
     * granted.
     */
    public static final String[] INTERNET_PERMISSIONS = new String[]{
            "android.permission.INTERNET"
    };
    /**
     * Requested on the Wi-Fi Direct path, from both startMode and the permission-result resume,
     * with the same request code 2.
     */
    public static final String[] WIFI_DIRECT_PERMISSIONS = {
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.CHANGE_WIFI_STATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.INTERNET"
    };
    /**
     * Applied to both the advertising options and the discovery options, so both sides use the
     * same setting.
     */
    public static final l_2 STRATEGY = l_2.o;
    /**
     * Set by sendMessage from the outgoing message type; only when true do sent-confirmations
     * reach the listener, from the NSD handler or the Nearby send task.
     */
    public boolean connectedAsHost = false;

    /**
     * Every call arrives on the activity's UI thread, apart from the two payload-delivery calls
     * made straight from the Nearby payload callback.
     */
    public interface ServiceListener {
        void onMessageReceived(ChartState message);
        void onMessage(String message);
        void onStatusChanged(int status);
        void onNotify(int notifyId);
    }
    
    /**
     * Needed for permission checks, dialogs and UI-thread posting; most start paths stop early or
     * skip the UI step while it is null.
     */
    public f.h_2 activity;
    /**
     * May be null; every use checks it, and UI-thread runnables check it again because it can be
     * cleared before they run.
     */
    public ServiceListener listener;
    public final LocalBinder binder = new LocalBinder();
    /**
     * Set from Build.MODEL in onCreate and sent as the local name when advertising or requesting a
     * Nearby connection.
     */
    public String deviceName;
    
    public int mode = 0; // 1 = host, 2 = client, 0 = both
    public int state = 1; // Current active transport: 1 = Nearby, 2 = NSD, 3 = Wi-Fi Direct
    public int requestedMode = 1; // Transport resumed after the permission request
    
    // Network Components
    public k0_2 nearbyClient;
    /**
     * Created only when the Wi-Fi Direct path resumes after a permission grant; closed and nulled
     * by stopAll and stopAndReset.
     */
    public P2pHelper p2pHelper = null;

    /**
     * Used only while state is 2; stopAndReset closes it and drops it, while stopAll closes it but
     * keeps the reference.
     */
    public StringSender socketClient;
    public ServiceDiscoverer serviceDiscoverer;
    
    public WifiP2pManager p2pManager;
    public WifiP2pManager.Channel p2pChannel;
    /**
     * Registered as a broadcast receiver while non-null, so each replacement and each stop
     * unregisters it first.
     */
    public TextSender p2pReceiver;
    
    /**
     * Rebuilt each time NSD or Wi-Fi Direct starts; the NSD handler reads the msgstatus, msg,
     * status and toast bundle keys.
     */
    public Handler messageHandler;

    /**
     * Exists only when the iscustom or isBox resource flag is set; it loops at zero volume, starts
     * on each start command and is released in onDestroy.
     */
    public MediaPlayer silentPlayer;
    
    // State Management
    public int status = 0;
    /**
     * Derived by updateStatus: true only for status 4, false for every other status code.
     */
    public boolean connected = false;
    /**
     * Set to true by both stop methods and cleared by each start path, so a Nearby disconnect
     * caused by a stop does not restart Nearby.
     */
    public boolean stopping = false;

    public final PayloadCallback payloadCallback = new PayloadCallback();
    public final EndpointDiscoveryCallback discoveryCallback = new EndpointDiscoveryCallback();
    public final ConnectionLifecycleCallback connectionCallback = new ConnectionLifecycleCallback();

    /**
     * Counts NSD host attempts with an unbound server socket; it is reset by startMode, by a
     * successful registration and by the server_started status.
     */
    public int retryCount = 0;
    /**
     * At most one pending retry exists, because every path that schedules or clears a retry
     * removes the old handler's callbacks first.
     */
    public Handler retryHandler;

    /**
     * Has no methods of its own; binding clients get this instance and the service's public fields
     * through it.
     */
    public final class LocalBinder extends Binder {

    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Every bind returns the same binder instance.
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // The looping silent player is only set up when one of the two resource flags is set; on
        // other builds silentPlayer stays null and the start and stop calls skip it.
        if (getResources().getBoolean(R.bool.iscustom) || getResources().getBoolean(R.bool.isBox)) {
            silentPlayer = MediaPlayer.create(this, R.raw.silent);
            silentPlayer.setLooping(true);
            silentPlayer.setVolume(0,0);
        }

        this.deviceName = Build.MODEL;

        // Connections client with its shared listener registry
        k0_2 client = new k0_2(this);
        g6.f_2 registry;
        // Locking on the registry class makes the check-then-insert atomic, so two services
        // created at once share one registry per key instead of each storing its own.
        synchronized (g6.f_2.class) {
            g6.e registryKey = new g6.e(client);
            p.j_2 registries = g6.f_2.d;
            if (!registries.containsKey(registryKey)) {
                registries.put(registryKey, new g6.f_2());
            }
            // After the insert above the key is always present, so this lookup does not return the
            // null default.
            registry = (g6.f_2) registries.getOrDefault(registryKey, null);
        }
        // The registry must be attached before startAdvertising, startDiscovery or the stop
        // methods run, since they all reach it through client.k.
        client.k = registry;
        nearbyClient = client;
    }

    @Override
    public final void onDestroy() {
        // The player is stopped and released before the transports are torn down, and it is nulled
        // so a later start command skips it.
        if (silentPlayer != null) {
            silentPlayer.stop();
            silentPlayer.release();
            silentPlayer = null;
        }
        stopAndReset();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (silentPlayer != null) {
            silentPlayer.start();
        }
        // START_STICKY asks Android to recreate the service after the system kills it.
        return START_STICKY;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Stops Nearby, NSD and Wi-Fi Direct activities if they are active
     * Calls updateStatus which notifies listener
     */
    public final void stopAll() {
        // Sets stopping before the Nearby teardown, so the disconnect callback it triggers sees
        // the flag and does not call startNearby again.
        if (nearbyClient != null) {
            stopping = true;
            nearbyClient.g();
            nearbyClient.k.c(nearbyClient, "advertising");
            nearbyClient.h();
        }
        // Closes the socket but keeps the socketClient and serviceDiscoverer objects, so a later
        // NSD start in the same transport can reuse the discoverer.
        if (socketClient != null) {
            socketClient.close();
        }

        if (serviceDiscoverer != null) {
            serviceDiscoverer.stopDiscovery();
            serviceDiscoverer.tearDown();
        }
        // The Wi-Fi Direct receiver is disconnected before it is unregistered, and it is nulled
        // even when it was already null, so no stale reference stays.
        if (p2pReceiver != null) {
            p2pReceiver.disconnect();
            unregisterReceiver(p2pReceiver);
        }
        p2pReceiver = null;
        if (p2pHelper != null) {
            p2pHelper.close();
        }
        p2pHelper = null;
        // Status 0 also sets connected to false inside updateStatus.
        updateStatus(0);
    }

    /**
     * Runs the same teardown as stopAll but also drops socketClient and serviceDiscoverer; the
     * start paths call it when switching transport, and onDestroy calls it.
     */
    public final void stopAndReset() {
        if (nearbyClient != null) {
            stopping = true;
            nearbyClient.g();
            nearbyClient.k.c(nearbyClient, "advertising");
            nearbyClient.h();
        }
        // Dropping the reference here forces startNsd to build a fresh discoverer, since its reuse
        // check tests for null.
        if (socketClient != null) {
            socketClient.close();
            socketClient = null;
        }
        if (serviceDiscoverer != null) {
            serviceDiscoverer.stopDiscovery();
            serviceDiscoverer.tearDown();
            serviceDiscoverer = null;
        }
        if (p2pReceiver != null) {
            p2pReceiver.disconnect();
            unregisterReceiver(p2pReceiver);
        }
        p2pReceiver = null;
        if (p2pHelper != null) {
            p2pHelper.close();
        }
        p2pHelper = null;
        updateStatus(0);
    }

    /**
     * Sends notify id 11 to the listener on the UI thread; the retry paths call it when a pending
     * retry is cancelled or the retry limit is reached.
     */
    public final void hideDialog() {
        if (listener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the listener may be cleared
                    // between posting and running.
                    if (listener != null) {
                        listener.onNotify(11);
                    }
                }
            });
        }
    }
    
    /**
     * initialize Wifi Direct connection
     * @return true if Wi-Fi Direct is available and initialized
     */
    public final boolean initWifiDirect() {
        // Check if Wi-Fi Direct is supported
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            Log.e("OptoRemote_Service", "Wi-Fi Direct is not supported by this device.");
            ToastHelper.showToast(this, "Wi-Fi Direct is not supported by this device.");
            return false;
        }

        // Check the Wi-Fi service and its Wi-Fi Direct support
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The checks run in order and stop at the first failure, each logging and toasting its own
        // reason before returning false.
        if (wifiManager == null) {
            Log.e("OptoRemote_Service", "Cannot get Wi-Fi system service.");
            ToastHelper.showToast(this, "Cannot get Wi-Fi system service.");
            return false;
        }
        if (!wifiManager.isP2pSupported()) {
            Log.e("OptoRemote_Service", "Wi-Fi Direct is not supported by the hardware or Wi-Fi is off.");
            ToastHelper.showToast(this, "Wi-Fi Direct is not supported by the hardware or Wi-Fi is off.");
            return false;
        }

        // On success p2pManager and p2pChannel are left set for the caller, which on the Wi-Fi
        // Direct paths initializes them again.
        p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) {
            Log.e("OptoRemote_Service", "Cannot get Wi-Fi Direct system service.");
            ToastHelper.showToast(this, "Cannot get Wi-Fi Direct system service.");
            return false;
        }
        // The channel is bound to the main looper and gets no channel listener.
        p2pChannel = p2pManager.initialize(this, getMainLooper(), null);
        if (p2pChannel == null) {
            Log.e("OptoRemote_Service", "Cannot initialize Wi-Fi Direct.");
            ToastHelper.showToast(this, "Cannot initialize Wi-Fi Direct.");
            return false;
        }
        return true;
    }

    /**
     * Start acting as host or client
     * @param newState The transport to use - 1 Nearby, 2 NSD, 3 Wi-Fi Direct
     * @param newMode The mode or "Role" of the device
     */
    public final void startMode(int newState, int newMode) {
        // Any pending NSD retry from a previous start is cancelled and its dialog hidden before a
        // new transport is chosen.
        retryCount = 0;
        if (retryHandler != null) {
            hideDialog();
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler = null;
        }
        // A newState other than 1, 2 or 3 does nothing.
        switch (newState) {
            case 1:
                startNearby(newMode);
                break;
            case 2:
                startNsd(newMode);
                break;
            case 3:
                if (initWifiDirect()) {
                    requestedMode = 3;
                    // Only a change of transport tears everything down; restarting Wi-Fi Direct
                    // with a new role keeps the existing objects until the receiver is replaced
                    // below.
                    if (state != 3) {
                        stopAndReset();
                    }
                    state = 3;
                    mode = newMode;
                    stopping = false;

                    if (activity != null) {

                        // Without an activity, only the state and mode are recorded; no permission
                        // check, receiver or peer discovery happens until a later call.
                        p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
                        p2pChannel = p2pManager.initialize(this, getMainLooper(), null);
                        // When permissions are missing, the flow continues in
                        // onRequestPermissionsResult, which sees requestedMode 3 and resumes the
                        // Wi-Fi Direct branch.
                        if (!hasPermissions(activity, WIFI_DIRECT_PERMISSIONS)) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                activity.requestPermissions(WIFI_DIRECT_PERMISSIONS, 2);
                            }
                        } else {
                            // Wi-Fi Direct messages go through a ClientHandler instead of the
                            // anonymous handler the NSD path builds.
                            messageHandler = new ClientHandler(this);
                            // An existing receiver must be unregistered before a new one is
                            // registered, or both would receive the P2P broadcasts.
                            if (p2pReceiver != null) {
                                p2pReceiver.disconnect();
                                unregisterReceiver(p2pReceiver);
                            }
                            // The last argument tells the receiver whether this device is the host
                            // (mode 1).
                            p2pReceiver = new TextSender(p2pManager, p2pChannel, this, mode == 1);
                            IntentFilter p2pIntentFilter = new IntentFilter();
                            p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
                            p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
                            p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                            p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
                            registerReceiver(p2pReceiver, p2pIntentFilter);
                            // Only the client role starts peer discovery; the host just waits for
                            // broadcasts through the receiver.
                            if (mode == 2) {
                                p2pManager.discoverPeers(p2pChannel, new PeerListener(this));
                            }
                        }
                    }
                }
                else {ToastHelper.showToast(this, "Can't be applied");}

                break;
        }
    }

    /**
     * Sets up the socket transport: a StringSender for the data link plus a ServiceDiscoverer that
     * either registers the host's port (mode 1) or browses for hosts (mode 2). Any other mode
     * builds both objects but starts neither step.
     */
    @SuppressLint("HardwareIds")
    public final void startNsd(int newMode) {
        requestedMode = 2;
        // Switching to NSD from another transport resets everything; staying on NSD with a new
        // role only stops the running parts.
        if (state != 2) {
            stopAndReset();
        }
        else if (mode != newMode) {
            stopAll();
        }
        // The old socket is closed even after stopAll, because it is about to be replaced by a new
        // StringSender.
        if (socketClient != null) {
            socketClient.close();
        }
        state = 2;

        // Runs on the thread that calls startNsd and turns socket events into listener calls:
        // messages go to onMessage and status strings go through handleStatus.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();

                int msgStatus = bundle.getInt("msgstatus");
                String message = bundle.getString("msg");
                String networkStatus = bundle.getString("status");
                String toastMessage = bundle.getString("toast");

                // Toasts carried in the bundle are shown only when the developer resource flag is
                // set.
                if (toastMessage != null && !toastMessage.isEmpty() && getResources().getBoolean(R.bool.developer)) {
                    ToastHelper.showToast(BackService.this, toastMessage);
                }

                if (message != null && !message.isEmpty()) {
                    if (listener != null) {
                        listener.onMessage(message);
                    }
                }

                if (networkStatus != null && !networkStatus.isEmpty()) {
                    handleStatus(networkStatus);
                }

                // A positive msgstatus marks a sent message, and it is reported only when the last
                // outgoing message made this device the host side.
                if (msgStatus > 0 && connectedAsHost) {
                    if (listener != null && activity != null) {
                        activity.runOnUiThread(new SentNotifier(BackService.this));
                    }
                }
            }
        };

        // The device's ANDROID_ID is handed to the StringSender together with the role flag.
        @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        socketClient = new StringSender(messageHandler, androidId, newMode == 1);
        // The discoverer is kept only when one exists and the role is unchanged; for example, a
        // host restarting as host reuses it, while host to client builds a new one.
        if (serviceDiscoverer == null || mode != newMode) {
            this.serviceDiscoverer = new ServiceDiscoverer(this);
        }
        mode = newMode;
        stopping = false;

        // Without an activity the socket and discoverer exist but nothing is registered or
        // discovered yet.
        if (activity == null) return;

        if (!hasPermissions(activity, INTERNET_PERMISSIONS)) {
            if (Build.VERSION.SDK_INT >= 23) {
                activity.requestPermissions(INTERNET_PERMISSIONS, 2);
            }
        }
        else {
            // Host: the NSD service is registered only once the server socket has a port
            // (serverPort > -1). Otherwise a StatusRunnable is posted after 1000 ms, but only
            // while retryCount is between 1 and 9. From 10 on the dialog is hidden instead.
            if (mode == 1) {
                retryCount++;
                if (socketClient.serverPort > -1) {
                    serviceDiscoverer.registerService(socketClient.serverPort);
                    retryCount = 0;
                    if (retryHandler != null) {
                        hideDialog();
                        retryHandler.removeCallbacksAndMessages(null);
                        retryHandler = null;
                    }
                } else {
                    Log.d("OptoRemote_Service", "ServerSocket isn't bound.");
                    ToastHelper.showInfo(this, "ServerSocket isn't bound.");
                    if (listener != null && activity != null) {
                        activity.runOnUiThread(new BindErrorNotifier(this));
                    }
                    if (retryHandler != null) {
                        retryHandler.removeCallbacksAndMessages(null);
                        retryHandler = null;
                    }
                    if (retryCount < 10 && retryCount > 0) {
                        retryHandler = new Handler();
                        retryHandler.postDelayed(new StatusRunnable(this), 1000);
                    }
                    else if (retryCount >= 10) {
                        hideDialog();
                    }
                }
            } else if (mode == 2) {
                // Any earlier discovery is stopped and a fresh NsdListener attached before
                // browsing starts, so only one discovery listener stays active.
                retryCount = 0;
                serviceDiscoverer.stopDiscovery();
                serviceDiscoverer.discoveryListener = new NsdListener(serviceDiscoverer);
                serviceDiscoverer.nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, serviceDiscoverer.discoveryListener);
                // Sends the status string that handleStatus maps to status 1 while the NSD
                // transport is active.
                serviceDiscoverer.sendStatus("discoveryforserver");
            }
        }
    }

    /**
     * Advertises (mode 1), discovers (mode 2) or does both (any other mode) over Nearby once
     * permissions are granted. The disconnect callback also calls it to restart after a dropped
     * link.
     */
    public final void startNearby(int newMode) {
        requestedMode = 1;
        // A reset happens when the transport changes or when the role changes from a set role; for
        // example, going from mode 0 to mode 1 on Nearby keeps the current session.
        if ((mode != newMode && mode != 0) || state != 1) {
            stopAndReset();
        }
        state = 1;
        mode = newMode;
        stopping = false;

        // Without an activity only the state, mode and stopping flag are updated.
        if (activity == null) return;

        if (!hasPermissions(activity, ADVERTISE_PERMISSIONS)) {
            if (Build.VERSION.SDK_INT >= 23) {
                activity.requestPermissions(ADVERTISE_PERMISSIONS, 2);
            }
        }
        else {
            if (mode == 1) {
                startAdvertising();
            } else if (mode == 2) {
                startDiscovery();
            } else {
                // For the combined role both operations start, and each one's success reports its
                // own status, so the last task to succeed decides between status 1 and 2.
                startAdvertising();
                startDiscovery();
            }
        }
    }

    /**
     * Returns false at the first permission that is not granted; an empty permission list returns
     * true.
     */
    public static boolean hasPermissions(f.h_2 context, String... permissions) {
        for (String permission : permissions) {
            if (b0.a_2.a(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only request code 2 is handled, and that code is used for all three transports;
     * requestedMode tells which start path to resume.
     */
    public final void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != 2) {
            return;
        }
        for (int grantResult : grantResults) {
            // A value of -1 is PackageManager.PERMISSION_DENIED; one denied permission aborts the
            // resume with a toast.
            if (grantResult == -1) {
                ToastHelper.showToast(this, "error: missing_permissions");
                return;
            }
        }
        // The stored mode is reused, so the transport restarts with the role that was asked for
        // before the permission prompt.
        if (requestedMode == 1) {
            startNearby(mode);
        }
        else if (requestedMode == 2) {
            startNsd(mode);
        }
        else if (requestedMode == 3) {
            // The mode is saved before initWifiDirect and restored afterwards, so the role
            // survives the teardown.
            int currentMode = mode;
            if (!initWifiDirect()) {
                ToastHelper.showToast(this, "Can't be applied");
            } else {
                requestedMode = 3;
                if (state != 3) {
                    stopAndReset();
                }
                state = 3;
                mode = currentMode;
                stopping = false;
                if (activity != null) {
                    p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
                    p2pChannel = p2pManager.initialize(this, getMainLooper(), null);
                    if (!hasPermissions(activity, WIFI_DIRECT_PERMISSIONS)) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            activity.requestPermissions(WIFI_DIRECT_PERMISSIONS, 2);
                        }
                    } else {
                        // This resume path creates a P2pHelper, whereas startMode creates a
                        // TextSender receiver when permissions are already granted.
                        p2pHelper = new P2pHelper(this, mode == 1);
                    }
                }
            }
        }
    }

    /**
     * Maps transport status strings to status codes, but only while NSD (state 2) or Wi-Fi Direct
     * (state 3) is active; for Nearby, and for unknown strings, only the log line runs.
     */
    public final void handleStatus(String receivedStatus) {
        if (receivedStatus.isEmpty()) return;
        Log.d("OptoRemote_Service", "receivedStatus: " + receivedStatus);

        // In NSD state, a lost server connection means "off" for a host (mode 1) but "listening"
        // for a client, which keeps discovering.
        if (state == 2) {
            switch (receivedStatus) {
                case "discoveryforserver": // discovery started
                case "disconnectedclient":
                    updateStatus(1);
                    break;
                case "disconnectedfromserver":
                    if (mode == 1) {
                        updateStatus(0);
                    } else {
                        updateStatus(1);
                    }
                    break;
                case "discoverystopped":
                    // A discovery stop that follows a successful connection must not reset the
                    // status to 0.
                    if (!connected) {
                        updateStatus(0);
                    }
                    break;
                case "connectingtoserver":
                case "clientconnecting":
                    updateStatus(3);
                    break;
                // The server socket being ready ends any pending bind retry from startNsd.
                case "server_started":
                    retryCount = 0;
                    if (retryHandler != null) {
                        hideDialog();
                        retryHandler.removeCallbacksAndMessages(null);
                        retryHandler = null;
                    }
                    updateStatus(1);
                    break;
                case "server_closed":
                    updateStatus(0);
                    break;
                case "connectedclient":
                    updateStatus(4);
                    ToastHelper.showInfo(this, "Connected");
                    break;
                case "connectedtoserver":
                    updateStatus(4);
                    Log.d("OptoRemote_Service", "Connected remote");
                    ToastHelper.showInfo(this, "Connected");
                    // Once connected as a client, discovery stops so no further foundserver events
                    // prompt the user.
                    serviceDiscoverer.stopDiscovery();
                    break;
                case "foundserver":
                    // The most recently found service is read from the discoverer; the status
                    // string itself does not carry it.
                    NsdServiceInfo candidate = serviceDiscoverer.foundService;

                    if (candidate == null) {
                        Log.d("OptoRemote_Service", "No service to connect to!");
                        ToastHelper.showToast(this, "No service to connect to!");
                    } else if ((serviceDiscoverer.connectedServiceName == null ? "" : serviceDiscoverer.connectedServiceName)
                            .equals(candidate.getServiceName())) {
                        // A service already chosen earlier is reconnected without asking, unless a
                        // connection is already up.
                        if (connected) return;
                        Log.d("OptoRemote_Service", "Connecting.");
                        ToastHelper.showInfo(this, "Connecting.");
                        updateStatus(3);
                        socketClient.connect(candidate.getHost(), candidate.getPort());
                    } else if (activity != null && !connected &&
                            (serviceDiscoverer.ignoredServices == null || candidate.getServiceName() == null ||
                                    !serviceDiscoverer.ignoredServices.contains("#" + candidate.getServiceName() + "#")) &&
                            (serviceDiscoverer.pendingServiceName == null || serviceDiscoverer.pendingServiceName.isEmpty() ||
                                    !serviceDiscoverer.pendingServiceName.equals(candidate.getServiceName()))) {
                            // The user is asked only when an activity exists, nothing is
                            // connected, the service was not declined before (names are stored
                            // wrapped in "#") and no dialog is already pending for the same
                            // service.
                            androidx.appcompat.app.b_2.a_2 dialogBuilder = new androidx.appcompat.app.b_2.a_2(activity);
                            // The fixed name prefix is removed for display, so a service named
                            // with that prefix followed by a device model shows only the model.
                            String message = "Connect to " + candidate.getServiceName().replace("OptoCharts ", "") + "?";
                            dialogBuilder.a.g = message;
                            dialogBuilder.f(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Clearing the pending name lets later discoveries prompt
                                    // again.
                                    serviceDiscoverer.pendingServiceName = "";
                                    Log.d("OptoRemote_Service", "Connecting.");
                                    ToastHelper.showInfo(BackService.this, "Connecting.");
                                    updateStatus(3);
                                    socketClient.connect(candidate.getHost(), candidate.getPort());
                                    // Remembering the chosen name lets later foundserver events
                                    // for it reconnect without a dialog.
                                    serviceDiscoverer.connectedServiceName = candidate.getServiceName();
                                }
                            });
                        dialogBuilder.d(R.string.no, new DialogInterface.OnClickListener() {
                            // The name is captured when the dialog is built, so declining ignores
                            // the service that was shown even if another service is found
                            // meanwhile.
                            final String name = candidate.getServiceName();
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                serviceDiscoverer.pendingServiceName = "";
                                serviceDiscoverer.ignoreService(name);
                            }
                        });
                        dialogBuilder.a.n = true;
                        // Cancelling the dialog has the same effect as declining: the service is
                        // ignored and the pending name cleared.
                        dialogBuilder.a.o = new DialogInterface.OnCancelListener() {
                            String name = candidate.getServiceName();
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                serviceDiscoverer.ignoreService(name);
                                serviceDiscoverer.pendingServiceName = "";
                            }
                        };
                        // Set before the dialog is posted, so repeated foundserver events for this
                        // service do not stack up dialogs while it is open.
                        serviceDiscoverer.pendingServiceName = candidate.getServiceName();
                        activity.runOnUiThread(new ShowDialogTask(dialogBuilder));
                    }
                    break;
            }
        } else if (state == 3) {
            switch (receivedStatus) {
                case "connectedclient":
                case "connectedtoserver":
                    updateStatus(4);
                    break;
                case "disconnectedfromserver":
                    updateStatus(1);
                    break;
                case "disconnectedclient":
                    updateStatus(1);
                    break;
                case "discoveryforserver":
                    updateStatus(2);
                    break;
                case "server_started":
                    updateStatus(1);
                    break;
                case "connectingtoserver":
                case "foundserver":
                case "clientconnecting":
                    updateStatus(3);
                    break;
                case "server_closed":
                case "discoverystopped":
                    updateStatus(0);
                    break;
            }

        }
    }


    /**
     * Sends a chart state over the active transport only; each transport branch also checks that
     * its own sender exists, so a missing sender means nothing is sent.
     */
    public final void sendMessage(ChartState message) {
        // Recorded before sending so the sent-confirmation paths can tell whether to notify the
        // listener.
        connectedAsHost = message.type == 3;
        if (state == 1) {
            o5.d_2 client = nearbyClient;
            if (client != null) {
                byte[] bytes = message.serialize().getBytes(StandardCharsets.UTF_8);
                if (bytes == null) {
                    throw new NullPointerException("Cannot create a Payload from null bytes.");
                }
                // Each payload gets a random id from the low 64 bits of a random UUID.
                long payloadId = UUID.randomUUID().getLeastSignificantBits();
                i_2 payload = new i_2(payloadId, 1, bytes, null, null);
                o_2.a_2 sendBuilder = new o_2.a_2<>();
                // The target is the endpointId saved when the Nearby connection succeeded.
                sendBuilder.a = new f0_2(client, endpointId, payload, 4);
                sendBuilder.d = 1228;
                // The listener is notified only after the send task succeeds, and only when this
                // message made the device the host side.
                client.f(1, sendBuilder.a()).h(new f_2() {
                    @Override
                    public final void c(Object result) {
                        if (listener != null && activity != null && connectedAsHost) {
                            activity.runOnUiThread(new SentNotifier(BackService.this));
                        }
                    }
                });
            }
        }

        // The NSD and Wi-Fi Direct paths send the serialized text and report confirmation, if any,
        // through their own handlers.
        if (state == 2 && socketClient != null) socketClient.send(message.serialize());

        if (state == 3 && p2pReceiver != null) {
            p2pReceiver.send(message.serialize());
        }
    }

    /**
     * Holds the last received payload text until the transfer update delivers it; a newer payload
     * overwrites an undelivered one.
     */
    public String pendingText;
    public ChartState pendingMessage;

    /**
     * Set only by the connection-result callback on success; sendMessage uses it as the Nearby
     * destination.
     */
    public String endpointId;

    /**
     * Splits Nearby delivery into two steps: a(...) stores the payload text, and b(...) hands it
     * to the listener when the transfer update reports m equal to 1.
     */
    private final class PayloadCallback extends j_2 {
        @Override
        public void a(i_2 payload) {

            // The bytes are decoded as UTF-8, matching how sendMessage encodes them.
            String text = new String(payload.c, StandardCharsets.UTF_8);
            pendingText = text;
        }

        @Override
        public void b(k_2 update) {
            // Updates with any other m value leave the pending data in place for a later update.
            if (update.m == 1) {
                if (pendingText != null || pendingMessage != null) {
                    // A pending ChartState takes precedence over pending text, and only one of the
                    // two is delivered per update.
                    if (pendingMessage != null) {
                        if (listener != null) listener.onMessageReceived(pendingMessage);
                    }
                    else if (pendingText != null) {
                        if (listener != null) listener.onMessage(pendingText);
                    }
                    // Both fields are cleared even when no listener is set, so each payload is
                    // delivered at most once.
                    pendingText = null;
                    pendingMessage = null;
                }
            }
        }
    }

    /**
     * On each discovered endpoint, requests a connection straight away using the local device
     * name, without filtering or asking the user.
     */
    private final class EndpointDiscoveryCallback extends h_2 {
        @Override
        public void a(String id) {
            k0_2 client = nearbyClient;
            String name = deviceName;
            // The connection lifecycle callback is registered as a listener first, so the
            // connection result reaches connectionCallback.
            p5.h_2 connectionHandle = client.d(new h0_2(client, connectionCallback), c_2.class.getName());
            client.j(id);
            o_2.a_2 requestBuilder = new o_2.a_2<>();
            requestBuilder.a = new r.c_2(client, name, id, connectionHandle, 5);
            requestBuilder.d = 1226;
            x requestTask = client.f(1, requestBuilder.a());
            g0_2 failureListener = new g0_2(client, id);
            requestTask.e(w6.k_2.a, failureListener);
            // Status 3 is reported as soon as the request is issued, before the other side
            // answers.
            updateStatus(3);
        }

        @Override
        public void b() {
        }
    }

    /**
     * Handles Nearby connection setup for both roles: it accepts every incoming connection,
     * records the endpoint on success and restarts Nearby after a disconnect unless a stop is in
     * progress.
     */
    private final class ConnectionLifecycleCallback extends c_2 {
        @Override
        public void b(String id, d_2 info) {
            o5.d_2 client = nearbyClient;
            String callbackName = j_2.class.getName();
            // The payload callback is registered when the connection is accepted, so payloads
            // arriving over this link reach PayloadCallback.
            p5.h_2 payloadHandle = client.d(payloadCallback, callbackName);
            o_2.a_2 acceptBuilder = new o_2.a_2<>();
            acceptBuilder.a = new f0_2(client, id, payloadHandle, 3);
            acceptBuilder.d = 1227;
            client.f(1, acceptBuilder.a());
            // Status stays at 3 until the connection result arrives in c(...).
            updateStatus(3);
        }

        @Override
        public void c(String id, e connectionResult) {
            // Only a successful result is handled; a failed result leaves the status at 3.
            if (connectionResult.a.x0()) {
                // The same two client calls used by the stop methods run here once the link is up.
                nearbyClient.h();
                nearbyClient.k.c(nearbyClient, "advertising");
                // Saved so sendMessage can address later payloads to this endpoint.
                endpointId = id;
                updateStatus(4);
            }
        }

        @Override
        public void d(String id) {
            // The stopping flag separates user stops from dropped links, which restart Nearby with
            // the current mode.
            updateStatus(0);
            if (!stopping) {
                startNearby(mode);
            }
        }
    }


    /**
     * Builds advertising options from STRATEGY and the medium settings, then registers advertising
     * under the "advertising" key; success reports status 1 and failure status 0.
     */
    public final void startAdvertising() {
        k0_2 client = nearbyClient;
        String name = deviceName;
        o6.a_2 options = new o6.a_2(0);
        options.l = STRATEGY;
        // Translate the requested mediums into the option flags
        int[] advertisingMediums = options.I;
        // When a medium list is present, all six flags start false and each listed medium turns
        // one on; medium 11 is accepted without setting a flag and unknown values are only logged.
        if (advertisingMediums != null && advertisingMediums.length > 0) {
            options.p = false;
            options.o = false;
            options.u = false;
            options.v = false;
            options.t = false;
            options.x = false;
            for (int index = 0; index < advertisingMediums.length; index++) {
                int medium = advertisingMediums[index];
                switch (medium) {
                    case 2:
                        options.o = true;
                        break;
                    case 9:
                        options.x = true;
                        break;
                    case 11:
                        break;
                    case 4:
                        options.p = true;
                        break;
                    case 5:
                        options.t = true;
                        break;
                    case 6:
                        options.v = true;
                        break;
                    case 7:
                        options.u = true;
                        break;
                    default:
                        Log.d("NearbyConnections", "Illegal advertising medium " + medium);
                        break;
                }
            }
        }
        // Only medium 9 in the second list sets G; any list without it leaves G false.
        int[] secondaryMediums = options.J;
        if (secondaryMediums != null && secondaryMediums.length > 0) {
            options.G = false;
            for (int index = 0; index < secondaryMediums.length; index++) {
                if (secondaryMediums[index] == 9) {
                    options.G = true;
                    break;
                }
            }
        }
        // L and r are kept consistent: with L 0 it is derived from r (true gives 1, false gives
        // 3); otherwise r becomes L != 3, so L 3 gives false and L 1 gives true.
        int typeSetting = options.L;
        if (typeSetting == 0) {
            options.L = options.r ? 1 : 3;
        } else {
            options.r = typeSetting != 3;
        }
        // With O 0, O becomes 2 only when F is false; with a non-zero O, F is set to whether O
        // equals 1.
        int flagSetting = options.O;
        if (flagSetting == 0) {
            if (!options.F) {
                options.O = 2;
            }
        } else {
            options.F = flagSetting == 1;
        }
        // The connection lifecycle callback is registered before advertising, so incoming requests
        // reach connectionCallback.
        p5.h_2 connectionHandle = client.d(new h0_2(client, connectionCallback), c_2.class.getName());
        // The "advertising" key is the one the stop methods and the connection-result callback
        // use.
        p5.h_2 advertisingHandle = client.k.a(client, new Object(), "advertising");
        g6.f_2 registry = client.k;
        p5.l_2.a_2 registration = new p5.l_2.a_2<>();
        registration.c = advertisingHandle;
        registration.a = new g6.z(client, name, connectionHandle, options);
        registration.b = x5.a_2.y;
        registration.d = 1266;
        // Both handlers below run when the registration task finishes, setting status 1 on success
        // and 0 on failure.
        x task = registry.b(client, registration.a());
        task.g(w6.k_2.a, new f_2() {
            @Override
            public final void c(Object result) {
                updateStatus(1);
            }
        });
        task.f(new w6.e() {
            @Override
            public final void d(Exception exception) {
                updateStatus(0);
            }
        });
    }

    /**
     * Builds discovery options with the same STRATEGY and registers discoveryCallback under the
     * "discovery" key; success reports status 2 and failure status 0.
     */
    public final void startDiscovery() {
        k0_2 client = nearbyClient;
        g_2 discoveryOptions = new g_2(0);
        discoveryOptions.l = STRATEGY;
        // Translate the requested mediums into the option flags
        int[] discoveryMediums = discoveryOptions.z;
        // Same medium translation as for advertising, but over five flags; there is no case for
        // medium 9.
        if (discoveryMediums != null && discoveryMediums.length > 0) {
            discoveryOptions.o = false;
            discoveryOptions.n = false;
            discoveryOptions.s = false;
            discoveryOptions.t = false;
            discoveryOptions.r = false;
            for (int index = 0; index < discoveryMediums.length; index++) {
                int medium = discoveryMediums[index];
                switch (medium) {
                    case 2:
                        discoveryOptions.n = true;
                        break;
                    case 11:
                        break;
                    case 4:
                        discoveryOptions.o = true;
                        break;
                    case 5:
                        discoveryOptions.r = true;
                        break;
                    case 6:
                        discoveryOptions.t = true;
                        break;
                    case 7:
                        discoveryOptions.s = true;
                        break;
                    default:
                        Log.d("NearbyConnections", "Illegal discovery medium " + medium);
                        break;
                }
            }
        }
        // discoveryCallback is registered under the "discovery" key, so found endpoints reach
        // EndpointDiscoveryCallback.
        p5.h_2 discoveryHandle = client.k.a(client, discoveryCallback, "discovery");
        g6.f_2 registry = client.k;
        p5.l_2.a_2 registration = new p5.l_2.a_2<>();
        registration.c = discoveryHandle;
        registration.a = new r.c_2(client, "com.belvotro.OptoCharts", discoveryHandle, discoveryOptions, 6);
        registration.b = e8.h_2.p;
        registration.d = 1267;
        // Its success and failure listeners are added before the status listeners, and all success
        // listeners run on the same main-thread executor.
        x task = registry.b(client, registration.a());
        a0_2 successListener = new a0_2(client, discoveryOptions);
        v_2 mainExecutor = w6.k_2.a;
        task.g(mainExecutor, successListener);
        task.e(mainExecutor, b0_2.a);
        task.g(mainExecutor, new f_2() {
            @Override
            public final void c(Object result) {
                updateStatus(2);
            }
        });
        task.f(new w6.e() {
            @Override
            public final void d(Exception exception) {
                updateStatus(0);
            }
        });
    }

    // 0 off, 1 advertising or listening, 2 discovering, 3 connecting, 4 connected
    public final void updateStatus(final int status) {
        Log.d("OptoRemote_Service", "updateStatus: " + status);
        // Listener delivery happens on the UI thread; without an activity only the field and the
        // connected flag change.
        if (listener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the listener can be cleared after posting.
                    if (listener != null) {
                        listener.onStatusChanged(status);
                    }
                }
            });
        }

        // The field is written on the calling thread, before the posted listener call runs.
        this.status = status;
        // Status 4 is the only code that sets connected; 0, 3 and any other value fall to the
        // default and clear it, like 1 and 2.
        switch (status) {
            default:
                connected = false;
                break;
            case 4:
                connected = true;
                break;
            case 1:
            case 2:
                connected = false;
                break;
        }
    }
}
