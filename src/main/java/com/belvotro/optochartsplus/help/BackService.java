/*
 * Runs a bound, sticky background service that keeps one link to a remote device over one of three
 * transports and relays text and state to whichever Activity is attached. An Activity binds
 * through LocalBinder, calls attach to register itself and its StatusListener, then calls
 * startConnection, which dispatches to the Nearby, socket or Wi-Fi Direct start method. Each start
 * method tears down a different previous transport, records transport and role, checks permissions
 * against the attached Activity and then advertises, discovers or waits. Status events from Nearby
 * callbacks, socket handlers and Wi-Fi Direct callbacks all end in updateStatus, which stores the
 * shared status and connected flags and posts the value to the listener on the UI thread. sendText
 * and sendMessage pick their path from the same transport field.
 */
package com.belvotro.optochartsplus.help;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.belvotro.OptoCharts.help.ShowDialogTask;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.AppUtils;
import com.belvotro.optochartsplus.BtMessage;

import java.nio.charset.StandardCharsets;

/**
 * Background communication service.
 *
 * Keeps the connection to the remote device (Nearby, sockets or Wi-Fi Direct) and relays
 * messages and status changes to the attached Activity.
 *
 * Status values: 0 disconnected, 1 advertising / waiting, 2 discovering, 3 connecting, 4 connected.
 * Transports: 1 Nearby, 2 sockets, 3 Wi-Fi Direct.
 */
public class BackService extends Service {

    /**
     * Checked before Nearby starts; if any one is missing, all are requested together with request
     * code 2 and the start stops until onRequestPermissionsResult runs it again.
     */
    private static final String[] BLUETOOTH_PERMISSIONS = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Checked before socket mode starts; a missing grant requests it with code 2 and ends
     * startSocketMode early.
     */
    private static final String[] INTERNET_PERMISSIONS = {
            Manifest.permission.INTERNET
    };

    /**
     * Checked by both Wi-Fi Direct start methods only after the manager and channel are created,
     * so a failed check still leaves those fields set.
     */
    private static final String[] WIFI_DIRECT_PERMISSIONS = {
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.INTERNET
    };

    /**
     * Set by sendMessage to whether the last outgoing message was an image; while true, a Nearby
     * send success or a socket handler message with msgstatus above 0 reports progress 100.
     */
    boolean isServer = false;
    /**
     * Created only on custom or box builds; it loops a silent clip at zero volume, is started in
     * onStartCommand and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;

    /** Callback interface implemented by the Activity currently acting as UI. */
    public interface StatusListener {
        /** Called with the new connection status. */
        void onStatus(int status);

        /** Called when the service wants the Activity to display progress. */
        void onProgress(int progress);

        /** Called when a text message is received from the remote device. */
        void onText(String content);

        /** Called when a protocol message (BtMessage) is received from the remote device. */
        void onMessage(BtMessage message);
    }

    /** Nearby Connections service ID used to scope discovery/advertising. */
    private static final String SERVICE_ID = "com.belvotro.OptoCharts";
    /**
     * The same strategy is passed to both the advertising and the discovery options.
     */
    private static final Strategy strategy = Strategy.P2P_STAR;

    /** Binder returned to Activities that bind to this service. */
    public class LocalBinder extends Binder {
        /**
         * Returns the live service instance, so a bound Activity calls its methods directly.
         */
        public BackService getService() {
            return BackService.this;
        }
    }
    // Nearby: the last received payload is forwarded once its transfer update reports status 1.
    private String pendingPayload;
    /**
     * Read and cleared in onPayloadTransferUpdate, where it takes priority over pendingPayload.
     */
    private BtMessage pendingMessage;

    /** Attached UI listener (the currently active Activity). */
    private StatusListener listener;

    /** Attached Activity, used as a Context for UI and permission requests. */
    private AppCompatActivity activity;

    /** Name of the local Nearby endpoint (the device model). */
    private String localName;
    /** Endpoint ID of the connected remote device (set after connection). */
    private String remoteEndpointId;
    /** Name of the remote device (set when a connection is initiated). */
    private String remoteEndpointName;

    /**
     * Replaced on every socket or Wi-Fi Direct start and handed to the ChatConnection or
     * WifiDirectReceiver created in that same start.
     */
    private Handler messageHandler;
    /**
     * Set by initWifiDirect and again in the Wi-Fi Direct start methods; scheduleCheckPeers reads
     * it later.
     */
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel wifiP2pChannel;
    /**
     * Registered as a broadcast receiver while non-null; each teardown path and each new
     * startWifiDirect disconnects and unregisters it before the field is cleared or replaced.
     */
    private WifiDirectReceiver wifiDirectReceiver;

    // Non-Nearby transport state.
    NsdHelper nsdHelper;
    /**
     * Owns the socket link for transport 2; replaced on each startSocketMode and set to null only
     * by stopAll.
     */
    ChatConnection socketConnection;
    CountDownTimer retryTimer;
    private LocalBinder binder = new LocalBinder();

    // Nearby Connections client
    private ConnectionsClient nearbyClient;

    /**
     * Role chosen by the caller: 1 waits for a peer, 2 searches for one, and startNearby treats
     * any other value as both. 0 is the starting value.
     */
    int role = 0;
    /**
     * Each start method compares this with the requested transport to decide whether stopAll must
     * run first; both send methods branch on it.
     */
    int transport = 1;
    /**
     * Set at the start of each start method so onRequestPermissionsResult knows which transport to
     * restart after a grant; for 3 it restarts through startWifiDirectHelper.
     */
    int pendingTransport = 1;

    /**
     * Last value passed to updateStatus; returned by getStatus and attach.
     */
    int status = 0;
    /**
     * Derived in updateStatus and true only while status is 4; socket discovery reads it to skip
     * servers found while already connected.
     */
    boolean connected = false;
    /**
     * Set only by updateStatus: true while status is 1 or 2, false for every other value.
     */
    boolean awaitingRestart = false;
    /**
     * Raised by stopAll and resetConnections before they stop Nearby, so onDisconnected does not
     * restart it; every start method lowers it again.
     */
    boolean ignoreEvents = false;

    /**
     * Incremented by attach and decremented by detach, so it counts attaches not yet matched by a
     * detach.
     */
    int attachCount = 0;

    /**
     * Delivery takes two steps: onPayloadReceived only decodes and stores the bytes, and the text
     * goes to the UI when a transfer update reports SUCCESS. A second payload arriving before that
     * update overwrites the first, so only the newer one is delivered.
     */
    private final PayloadCallback payloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String current, Payload payload) {
            // Bytes are read as UTF-8, the same encoding both send methods use when they build the
            // payload.
            pendingPayload = new String(payload.asBytes(), StandardCharsets.UTF_8);
        }

        @Override
        public void onPayloadTransferUpdate(String current, PayloadTransferUpdate update) {
            if (update.getStatus() == PayloadTransferUpdate.Status.SUCCESS) {
                if (pendingPayload != null || pendingMessage != null) {
                    if (pendingMessage != null) {
                        forwardMessage(pendingMessage);
                    } else if (pendingPayload != null) {
                        forwardText(pendingPayload);
                    }

                    // Both slots are cleared after delivery so a later SUCCESS update for another
                    // transfer does not deliver the same text twice.
                    pendingPayload = null;
                    pendingMessage = null;
                }
            }
        }
    };

    /** Nearby: discovery — requests a connection to each endpoint that is found. */
    private final EndpointDiscoveryCallback endpointCallback =
            new EndpointDiscoveryCallback() {
                @Override
                public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                    // A connection is requested to every endpoint found, with no filtering;
                    // onConnectionInitiated in the lifecycle callback then accepts it.
                    nearbyClient.requestConnection(localName, endpointId,
                            connectionLifecycleCallback);
                    updateStatus(3);
                }
                @Override
                public void onEndpointLost(String endpoint) { }
            };

    /** Nearby: manages the connection handshake (initiation, result, disconnection). */
    private final ConnectionLifecycleCallback connectionLifecycleCallback =
            new ConnectionLifecycleCallback() {
                @Override
                public void onConnectionInitiated(String endpointId, ConnectionInfo result) {
                    // Connections are accepted automatically without asking the user; incoming
                    // payloads go to payloadCallback.
                    nearbyClient.acceptConnection(endpointId, payloadCallback);
                    remoteEndpointName = result.getEndpointName();
                    updateStatus(3);
                }
                @Override
                public void onConnectionResult(String endpoint, ConnectionResolution result) {
                    // Only a successful result changes state here; on failure status stays where
                    // it was.
                    if (result.getStatus().isSuccess()) {
                        // Discovery and advertising end once connected; remoteEndpointId becomes
                        // the target of every Nearby send.
                        nearbyClient.stopDiscovery();
                        nearbyClient.stopAdvertising();
                        remoteEndpointId = endpoint;
                        updateStatus(4);
                    }
                }
                @Override
                public void onDisconnected(String endpoint) {
                    // After a disconnect Nearby restarts with the same role, unless ignoreEvents
                    // shows the service itself is stopping it.
                    updateStatus(0);
                    if (!ignoreEvents) {
                        startNearby(role);
                    }
                }
            };

    /** Retry state for non-Nearby transports. */
    int retryCount = 0;
    /**
     * Posts delayed server-bind retries; non-null means a retry may be queued, and each place that
     * clears it also reports onProgress 11 to the UI.
     */
    Handler retryHandler;
    /**
     * Set when a Wi-Fi Direct server receives ping_test.
     */
    boolean pingReceived = false;

    /** Wi-Fi Direct logic helper (used as an alternative to WifiDirectReceiver). */
    WifiDirectHelper wifiHelper = null;

    /** Returns the current connection status. */
    public int getStatus() {
        return status;
    }

    /**
     * Replaces any previously attached Activity and listener, and returns the current status so
     * the caller can show it at once; later changes arrive through the listener.
     */
    public int attach(AppCompatActivity activity, BackService.StatusListener listener) {
        this.activity = activity;
        this.listener = listener;
        int status = getStatus();
        attachCount++;
        return status;
    }

    /** Cancels pending retries and starts the given transport with the given role. */
    public void startConnection(int newTransport, int manualRole) {
        // A queued bind retry is removed before the new start, so it cannot later restart socket
        // mode with role 1.
        retryCount = 0;
        if (retryHandler != null) {
            notifyStop();
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler = null;
        }

        // Unknown transport values return without changing any state.
        switch (newTransport) {
            case 1:
                startNearby(manualRole);
                return;
            case 2:
                startSocketMode(manualRole);
                return;
            case 3:
                startWifiDirect(manualRole);
                return;
            default:
                return;
        }
    }

    /**
     * Returns false at the first permission not granted; an empty list counts as all granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Starts the socket transport: role 1 opens a server socket and publishes it through
     * NsdHelper, role 2 browses for servers. Results arrive through messageHandler and then
     * onStatusReceived.
     */
    public void startSocketMode(int manualRole) {
        pendingTransport = 2;
        // Coming from another transport tears everything down; staying on sockets with a new role
        // only resets connections, keeping the helper objects.
        if (transport != 2) {
            stopAll();
        } else if (role != manualRole) {
            resetConnections();
        }

        // The previous connection is disconnected even when neither teardown above ran, as in a
        // restart with the same role.
        if (socketConnection != null) {
            socketConnection.disconnect();
        }

        transport = 2;

        // Created with the no-argument constructor, so it runs on the looper of the thread calling
        // this method. Each message may carry a toast, text, a status string and an int status,
        // handled independently in that order.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // getInt returns 0 when msgstatus is absent, so only messages that set it above 0
                // count as progress.
                int intStatus = msg.getData().getInt("msgstatus");
                String receivedMsg = msg.getData().getString("msg");
                String receivedStatus = msg.getData().getString("status");
                String receivedToast = msg.getData().getString("toast");

                if (receivedToast != null && !receivedToast.isEmpty()) {
                    // Toasts from the connection are shown only when the developer boolean
                    // resource is true.
                    if (getResources().getBoolean(R.bool.developer)) {
                        showToast(receivedToast);
                    }
                }

                if (receivedMsg != null && !receivedMsg.isEmpty()) {
                    forwardText(receivedMsg);
                }

                if (receivedStatus != null && !receivedStatus.isEmpty()) {
                    onStatusReceived(receivedStatus);
                }

                if (intStatus > 0) {
                    if (isServer) {
                        notifyProgress();
                    }
                }
            }
        };

        // The device's ANDROID_ID is passed to ChatConnection; the boolean argument is true only
        // for role 1.
        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        socketConnection = new ChatConnection(android_id, messageHandler, manualRole == 1);

        // Initialize NsdHelper
        if (nsdHelper == null || role != manualRole) {
            nsdHelper = new NsdHelper(BackService.this);
            nsdHelper.initResolveListener();
        }

        role = manualRole;
        ignoreEvents = false;

        // With no Activity the transport and role are recorded but nothing starts, because
        // permissions are checked and requested through the Activity.
        if (activity == null) {
            return;
        }

        if(!hasPermissions(activity, INTERNET_PERMISSIONS)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(INTERNET_PERMISSIONS, 2);
            }
            return;
        }

        // retryCount rises before the port check, so scheduleRetry always sees at least 1.
        // Example: startConnection sets 0, the first failed bind makes it 1 and queues a retry in
        // 1 second; each retry adds 1, and the failure that makes it 10 stops retrying.
        if (role == 1) {
            retryCount++;
            int port = socketConnection.getPort();
            // A port above -1 is taken as a bound server socket: it is registered for discovery
            // and any retry state is cleared.
            if (port > -1) {
                nsdHelper.registerService(port);
                retryCount = 0;
                if (retryHandler != null) {
                    notifyStop();
                    retryHandler.removeCallbacksAndMessages(null);
                    retryHandler = null;
                }
            } else {
                Log.d("OptoRemote_Service", "ServerSocket isn't bound.");
                AppUtils.showDebugToast(this, "ServerSocket isn't bound.");
                scheduleRetry();
            }
        }

        else if (role == 2){
            // Clients do not use the retry path; what discovery finds arrives later as status
            // strings such as foundserver.
            retryCount = 0;
            nsdHelper.startDiscovery();
        }
    }

    /** Nearby: starts discovering endpoints that advertise the service. */
    private void startDiscovery() {
        // Status becomes 2 only once discovery has actually started; a failure sets it to 0.
        nearbyClient
                .startDiscovery(SERVICE_ID, endpointCallback,
                        new DiscoveryOptions.Builder()
                                .setStrategy(strategy)
                                .build())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        updateStatus(2);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        updateStatus(0);
                    }
                });
    }

    /** Nearby: starts advertising the service under the local name. */
    private void startAdvertising() {
        // localName, the device model, is the endpoint name that discovering devices receive.
        nearbyClient
                .startAdvertising(localName, SERVICE_ID, connectionLifecycleCallback,
                        new AdvertisingOptions.Builder()
                                .setStrategy(strategy)
                                .build())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        updateStatus(1);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        updateStatus(0);
                    }
                });
    }

    /** Starts Nearby: role 1 advertises, role 2 discovers, any other role does both. */
    public void startNearby(int manualRole) {
        pendingTransport = 1;

        // Full teardown happens when leaving another transport or switching between two non-zero
        // roles; starting from role 0 keeps existing Nearby state.
        if ((role != manualRole && role != 0) || transport != 1) {
            stopAll();
        }

        // Transport and role are stored before the Activity and permission checks so
        // onRequestPermissionsResult can restart with the same role.
        transport = 1;
        role = manualRole;
        ignoreEvents = false;

        //No activity to work with.
        if (activity == null) {
            return;
        }

        if(!hasPermissions(activity, BLUETOOTH_PERMISSIONS)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(BLUETOOTH_PERMISSIONS, 2);
            }

            return;
        }

        if (role == 1) {
            startAdvertising();
            return;
        }

        if (role != 2) {
            startAdvertising();
        }
        startDiscovery();
    }

    /** Sends a message to the remote device over the active transport. */
    public void sendMessage(BtMessage message) {
        // isServer reflects only the most recent message; the Nearby success listener reads it
        // whenever that send completes.
        isServer = (message.getType() == BtMessage.TYPE_IMAGE);

        if (transport == 1 && nearbyClient != null) {
            // Sends the encoded message as UTF-8 bytes to remoteEndpointId, which is assigned only
            // after a successful Nearby connection.
            nearbyClient.sendPayload(
                    remoteEndpointId,
                    Payload.fromBytes(
                            message.encode().getBytes(StandardCharsets.UTF_8)
                    )
            ).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (isServer) {
                        notifyProgress();
                    }
                }
            });
        }

        // Socket and Wi-Fi Direct sends take the encoded string; when the connection object is
        // null the message is dropped without notice.
        if (transport == 2) {
            if (socketConnection != null) {
                socketConnection.sendChatMessage(message.encode());
            }
        }

        if (transport == 3) {
            if (wifiDirectReceiver != null) {
                wifiDirectReceiver.sendText(message.encode());
            }
        }
    }

    /** Forwards a plain-text message to the attached UI listener. */
    public void forwardText(String text) {
        if (listener != null) {
            listener.onText(text);
        }
    }

    /** Forwards a BtMessage to the attached UI listener. */
    private void forwardMessage(BtMessage message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    /** Shows a toast. */
    private void showToast(String text) {
        AppUtils.showToast(this, text);
    }

    private void showNotice(String notice) {
        AppUtils.showDebugToast(this, notice);
    }

    /** Detaches the UI listener and decrements the attach count. */
    public void detach() {
        // Clears both references so runnables already posted skip the listener; every UI
        // notification here checks both for null.
        this.activity = null;
        this.listener = null;
        attachCount--;
    }

    /** Sends a plain-text message to the remote device. */
    public void sendText(String text) {
        // Null or empty text returns before any transport is tried.
        if(text==null || text.isEmpty()) {
            return;
        }

        Log.d("OptoRemote_Service", "Trying to send: " + text);

        if (transport == 1 && nearbyClient != null) {
            nearbyClient.sendPayload(
                    remoteEndpointId,
                    Payload.fromBytes(text.getBytes(StandardCharsets.UTF_8))
            );
        }

        if (transport == 2) {
            if (socketConnection != null) {
                socketConnection.sendChatMessage(text);
            }
        }

        if (transport == 3) {
            if (wifiDirectReceiver != null) {
                wifiDirectReceiver.sendText(text);
            }
        }

    }


    /**
     * Handles only request code 2, the code every permission request in this class uses. One
     * denied grant shows an error and stops; otherwise the transport in pendingTransport restarts
     * with the stored role. An empty grantResults array passes the loop and also restarts.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode != 2) {
            return;
        }

        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                AppUtils.showToast(this, "error: missing_permissions");
                return;
            }
        }

        if (pendingTransport == 1) {
            startNearby(role);
        } else if (pendingTransport == 2) {
            startSocketMode(role);
        } else if (pendingTransport == 3) {
            startWifiDirectHelper(role);
        }
    }

    /** Checks that Wi-Fi Direct is available and initializes its manager and channel. */
    private boolean initWifiDirect() {
        // Checks run in order from the system feature to channel creation; the first one that
        // fails sets the message shown as a toast, and the method returns false.
        String error;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            Log.e("OptoRemote_Service", "Wi-Fi Direct is not supported by this device.");
            error = "Wi-Fi Direct is not supported by this device.";
        } else {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                Log.e("OptoRemote_Service", "Cannot get Wi-Fi system service.");
                error = "Cannot get Wi-Fi system service.";
            } else if (!wifiManager.isP2pSupported()) {
                Log.e("OptoRemote_Service", "Wi-Fi Direct is not supported by the hardware or Wi-Fi is off.");
                error = "Wi-Fi Direct is not supported by the hardware or Wi-Fi is off.";
            } else {
                wifiP2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
                if (wifiP2pManager == null) {
                    Log.e("OptoRemote_Service", "Cannot get Wi-Fi Direct system service.");
                    error = "Cannot get Wi-Fi Direct system service.";
                } else {
                    // The main looper is passed so Wi-Fi Direct callbacks run on the main thread;
                    // the null third argument sets no channel listener.
                    wifiP2pChannel = wifiP2pManager.initialize(this, getMainLooper(), null);
                    if (wifiP2pChannel != null) {
                        return true;
                    }
                    Log.e("OptoRemote_Service", "Cannot initialize Wi-Fi Direct.");
                    error = "Cannot initialize Wi-Fi Direct.";
                }
            }
        }
        showToast(error);
        return false;
    }

    /**
     * Starts Wi-Fi Direct through WifiDirectReceiver. Availability is checked first, so on a
     * device without support the current transport is left untouched; role 1 then waits for peers
     * and role 2 starts peer discovery.
     */
    public void startWifiDirect(int manualRole) {
        boolean success = initWifiDirect();
        if (!success) {
            showToast("Can't be applied");
            return;
        }

        pendingTransport = 3;

        // Only a change of transport tears down here; the old receiver is swapped for a new one
        // further down.
        if (transport != 3) {
            stopAll();
        }

        transport = 3;
        role = manualRole;
        ignoreEvents = false;

        if (activity == null) {
            return;
        }

        wifiP2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
        wifiP2pChannel = wifiP2pManager.initialize(this, getMainLooper(), null);

        if (!hasPermissions(activity, WIFI_DIRECT_PERMISSIONS)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(WIFI_DIRECT_PERMISSIONS, 2);
            }
            return;
        }

        // Control strings from the peer are consumed only when role is 1: start_connection and
        // ping_test mean connected, end_connection means waiting again. Any other text, and all
        // text on role 2, goes to the UI.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i("OptoRemote_Service", "handleMessage() called");
                String receivedMsg = msg.getData().getString("msg");
                String receivedStatus = msg.getData().getString("status");
                String receivedToast = msg.getData().getString("toast");

                if (receivedToast != null && !receivedToast.isEmpty()) {
                    if (getResources().getBoolean(R.bool.developer)) {
                        showToast(receivedToast);
                    }
                }

                if (receivedMsg != null && !receivedMsg.isEmpty()) {
                    if (role == 1 && receivedMsg.equals("start_connection")) {
                        updateStatus(4);
                    } else if (role == 1 && receivedMsg.equals("end_connection")) {
                        updateStatus(1);
                    } else if (role == 1 && receivedMsg.equals("ping_test")) {
                        updateStatus(4);
                        pingReceived = true;
                    } else {
                        forwardText(receivedMsg);
                    }
                }

                if (receivedStatus != null && !receivedStatus.isEmpty()) {
                    onStatusReceived(receivedStatus);
                }
            }
        };

        // The previous receiver is disconnected and unregistered before the new one is registered,
        // so two receivers are not registered at once.
        if (wifiDirectReceiver != null) {
            wifiDirectReceiver.disconnect();
            unregisterReceiver(wifiDirectReceiver);
        }

        // The receiver gets the new manager and channel, this service as context, true for role 1,
        // and the handler for its messages.
        wifiDirectReceiver = new WifiDirectReceiver(
                wifiP2pManager,
                wifiP2pChannel,
                this,
                role == 1,
                messageHandler
        );

        IntentFilter wifiDirectIntentFilter = new IntentFilter();
        wifiDirectIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        wifiDirectIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        wifiDirectIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        wifiDirectIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // The receiver stays registered until stopAll, resetConnections or the next start unregisters it.
        registerReceiver(wifiDirectReceiver, wifiDirectIntentFilter);

        if (role == 1) {
            //Just wait for clients.
            return;
        } else if (role == 2){
            // Discovery success and failure are reported as status strings, which onStatusReceived
            // maps to 2 or 0 for transport 3.
            wifiP2pManager.discoverPeers(wifiP2pChannel,
                    new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            onStatusReceived("discoveryforserver");
                        }

                        @Override
                        public void onFailure(int reasonCode) {
                            onStatusReceived("discoverystopped");
                        }
                    });
        }
    }

    /**
     * Same preparation as startWifiDirect, but hands the work to WifiDirectHelper and registers no
     * receiver; onRequestPermissionsResult uses this method for transport 3.
     */
    public void startWifiDirectHelper(int manualRole) {
        boolean success = initWifiDirect();
        if (!success) {
            showToast("Can't be applied");
            return;
        }

        pendingTransport = 3;

        if (transport != 3) {
            stopAll();
        }

        transport = 3;
        role = manualRole;
        ignoreEvents = false;

        if (activity == null) {
            return;
        }

        wifiP2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
        wifiP2pChannel = wifiP2pManager.initialize(this, getMainLooper(), null);

        if (!hasPermissions(activity, WIFI_DIRECT_PERMISSIONS)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(WIFI_DIRECT_PERMISSIONS, 2);
            }
            return;
        }

       wifiHelper = new WifiDirectHelper(this, role == 1);

        if (role == 1) {
            //Just wait for clients.
            return;
        }
    }

    /**
     * Maps status strings from the socket and Wi-Fi Direct code to numeric status; strings do
     * nothing while transport is 1, and unknown strings change nothing.
     */
    public void onStatusReceived(String receivedStatus) {
        if (receivedStatus==null || receivedStatus.isEmpty()) {
            return;
        }

        Log.d("OptoRemote_Service", "receivedStatus: " + receivedStatus);

        if (transport == 2) {
            switch (receivedStatus) {
                // Server registered: queued bind retries are dropped and the UI is told retrying
                // stopped, then status becomes 1.
                case "server_started":
                    retryCount = 0;
                    if (retryHandler != null) {
                        notifyStop();
                        retryHandler.removeCallbacksAndMessages(null);
                        retryHandler = null;
                    }
                    updateStatus(1);
                    break;
                case "server_closed":
                    updateStatus(0);
                    if (retryTimer != null) {
                        retryTimer.cancel();
                        retryTimer = null;
                    }
                    break;
                case "foundserver": {
                    // NsdHelper holds the last resolved service and the name of the server the
                    // user accepted. A found name equal to that stored name reconnects without
                    // asking; any other name not yet answered produces a yes/no dialog.
                    final NsdServiceInfo serviceInfo = nsdHelper.getServiceInfo();
                    if (serviceInfo != null) {
                        final String pendingMessage = nsdHelper.getPendingMessage();
                        final String key = serviceInfo.getServiceName();
                        if (pendingMessage.equals(key)) {
                            // Already connected, so a repeated foundserver for the accepted server
                            // is ignored.
                            if (connected) {
                                return;
                            }
                            Log.d("OptoRemote_Service", "Connecting.");
                            showNotice("Connecting.");
                            updateStatus(3);
                            socketConnection.connect(serviceInfo.getHost(), serviceInfo.getPort());
                        } else if (activity != null && !connected && !nsdHelper.isHandled(key)) {
                            if (nsdHelper.matchesExpectedServer(key)) {
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder
                                    .setMessage("Connect to " + serviceInfo.getServiceName().replace("OptoCharts ","") + "?")
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            nsdHelper.clearExpectedServer();
                                            Log.d("OptoRemote_Service", "Connecting.");
                                            showNotice("Connecting.");
                                            updateStatus(3);
                                            socketConnection.connect(serviceInfo.getHost(), serviceInfo.getPort());
                                            // The accepted name is stored after connect starts, so
                                            // a later foundserver for the same name connects
                                            // without a dialog.
                                            nsdHelper.setPendingMessage(key);
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            nsdHelper.clearExpectedServer();
                                            // Declining, like cancelling, adds the name to the
                                            // handled set so it is not offered again.
                                            nsdHelper.addHandledKey(key);
                                        }
                                    })
                                    .setCancelable(true);
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    nsdHelper.addHandledKey(key);
                                    nsdHelper.clearExpectedServer();
                                }
                            });
                            // The name is marked as expected before the dialog is posted to the UI
                            // thread; yes, no and cancel each clear that mark.
                            nsdHelper.setExpectedServer(key);
                            activity.runOnUiThread(new ShowDialogTask(builder));
                        }
                    } else {
                        Log.d("OptoRemote_Service", "No service to connect to!");
                        showToast("No service to connect to!");
                    }
                    break;
                }
                case "discoveryforserver":
                // For sockets, starting discovery and losing a client both map to 1, the waiting
                // state.
                case "disconnectedclient":
                    updateStatus(1);
                    break;
                case "connectingtoserver":
                case "clientconnecting":
                    updateStatus(3);
                    break;
                case "connectedclient":
                    updateStatus(4);
                    showNotice("Connected");
                    break;
                case "connectedtoserver":
                    updateStatus(4);
                    Log.d("OptoRemote_Service", "Connected remote");
                    showNotice("Connected");
                    // A client stops NSD browsing once it is connected to the server.
                    nsdHelper.stopDiscovery();
                    break;
                case "disconnectedfromserver":
                    // A server that loses its link drops to 0; a client goes back to 1.
                    if (role == 1) {
                        updateStatus(0);
                    } else {
                        updateStatus(1);
                    }
                    break;
                case "discoverystopped":
                    // A discovery stop is ignored while a connection is up.
                    if (!connected) {
                        updateStatus(0);
                    }
                    break;
                default:
                    break;
            }
        } else if (transport == 3) {
            // Wi-Fi Direct uses the same strings with a flat mapping: discovery 2, found or
            // connecting 3, connected 4, server started or any disconnect 1, server closed or
            // discovery stopped 0.
            switch (receivedStatus) {
                case "discoveryforserver":
                    updateStatus(2);
                    break;
                case "foundserver":
                case "connectingtoserver":
                case "clientconnecting":
                    updateStatus(3);
                    break;
                case "connectedclient":
                case "connectedtoserver":
                    updateStatus(4);
                    break;
                case "server_started":
                case "disconnectedclient":
                case "disconnectedfromserver":
                    updateStatus(1);
                    break;
                case "server_closed":
                case "discoverystopped":
                    updateStatus(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The listener call is posted to the UI thread and re-checks the listener there, because
     * detach may clear it before the post runs. The fields below are set at once, before the
     * posted call runs.
     */
    void updateStatus(final int newStatus) {
        Log.d("OptoRemote_Service", "updateStatus: " + newStatus);

        if (listener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStatus(newStatus);
                    }
                }
            });
        }

        status = newStatus;

        // Example: updateStatus(2) sets connected false and awaitingRestart true; updateStatus(3)
        // sets both false.
        if (newStatus == 4) {
            connected = true;
            awaitingRestart = false;
        } else if (newStatus == 1 || newStatus == 2) {
            connected = false;
            awaitingRestart = true;
        } else {
            connected = false;
            awaitingRestart = false;
        }
    }

    /** Provides the name used for the local Nearby endpoint. */
    public static final class DeviceInfo {
        /**
         * Build.MODEL is shared by every device of the same model, so such devices advertise the
         * same name.
         */
        public static String getDeviceModel() {
            return Build.MODEL;
        }
    }

    /** Reports a pending retry to the attached UI. */
    public void notifyReset() {
        if (listener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // The listener gets 10 here, 11 from notifyStop and 100 from
                        // notifyProgress, and tells them apart by value.
                        listener.onProgress(10);
                    }
                }
            });
        }
    }

    /** Reports to the attached UI that retrying has stopped. */
    public void notifyStop() {
        if (listener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgress(11);
                    }
                }
            });
        }
    }

    /** Reports full progress to the attached UI once an image has been sent. */
    public void notifyProgress() {
        if (listener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgress(100);
                    }
                }
            });
        }
    }

    public void onIdle() {

    }

    /**
     * Stops Nearby, sockets, discovery and Wi-Fi Direct but keeps the socket connection and
     * NsdHelper instances. Used when switching roles on the socket transport.
     */
    public void resetConnections() {
        // ignoreEvents is raised before endpoints are stopped so onDisconnected does not restart
        // Nearby.
        if (nearbyClient != null) {
            ignoreEvents = true;
            nearbyClient.stopAllEndpoints();
            nearbyClient.stopAdvertising();
            nearbyClient.stopDiscovery();
        }

        // The socket connection and NsdHelper are stopped here but their fields are kept; stopAll
        // sets them to null instead.
        if (socketConnection != null) {
            socketConnection.disconnect();
        }

        if (nsdHelper != null) {
            nsdHelper.stopDiscovery();
            nsdHelper.unregisterService();
        }

        if (wifiDirectReceiver != null) {
            wifiDirectReceiver.disconnect();
            unregisterReceiver(wifiDirectReceiver);
        }

        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }

        wifiDirectReceiver = null;
        if (wifiHelper != null) {
            wifiHelper.tearDown();
        }

        wifiHelper = null;
        // Ends at status 0, which also clears connected and awaitingRestart.
        updateStatus(0);

    }

    /**
     * Queues one bind retry after 1 second while retryCount is between 1 and 9; at 10 or more it
     * only reports that retrying stopped. An earlier queued retry is removed first, so at most one
     * waits at a time.
     */
    private void scheduleRetry() {
        notifyReset();
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler = null;
        }

        if (retryCount < 10 && retryCount > 0) {
            retryHandler = new Handler();
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The count is checked again when the retry fires, since it may have changed
                    // while the retry waited.
                    if (retryCount < 10 && retryCount > 0) {
                        AppUtils.showDebugToast(BackService.this, "Trying " + String.valueOf(retryCount));
                        // Retries always restart with role 1, which raises retryCount again.
                        startSocketMode(1);
                    } else {
                        notifyStop();
                    }
                }
            }, 1000);
        } else if (retryCount >= 10) {
            notifyStop();
        }
    }

    /**
     * One-shot check 10 seconds later on the calling thread's looper: requests the Wi-Fi Direct
     * peer list and connects to the last device in it.
     */
    public void scheduleCheckPeers() {
        Log.d("OptoRemote_Service", "Checking peers in 10 seconds");
        // Ask for peers after 10 seconds
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (wifiP2pManager != null) {
                    wifiP2pManager.requestPeers(wifiP2pChannel, new WifiP2pManager.PeerListListener() {
                        @Override
                        public void onPeersAvailable(WifiP2pDeviceList peers) {
                            Log.d("OptoRemote_Service", "Peers available");
                            WifiP2pDevice device = null;

                            if (!peers.getDeviceList().isEmpty()) {
                                Log.d("OptoRemote_Service", "Peers detected:");
                                // The loop logs each peer and keeps the last one, so with several
                                // peers the final one listed is chosen.
                                for (WifiP2pDevice peer : peers.getDeviceList()) {
                                    device = peer;
                                    Log.d("OptoRemote_Service", "\tDevice Name: " + peer.deviceName);
                                    Log.d("OptoRemote_Service", "\tDevice Address: " + peer.deviceAddress);
                                }

                                if (device != null) {
                                    // A role 1 device connects only when its receiver reports
                                    // neither a ready group nor a connection; any other role
                                    // always tries.
                                    if (role != 1 || (!wifiDirectReceiver.isGroupReady() && !wifiDirectReceiver.isConnected())) {
                                        WifiP2pConfig config = new WifiP2pConfig();
                                        config.deviceAddress = device.deviceAddress;
                                        // Uses push-button setup, so no PIN is exchanged.
                                        config.wps.setup = WpsInfo.PBC;

                                        wifiP2pManager.connect(wifiP2pChannel, config, new WifiP2pManager.ActionListener() {

                                            @Override
                                            public void onSuccess() {
                                                Log.d("OptoRemote_Service", "connection success");
                                                showNotice("Connect success.");
                                                // onSuccess means the connect request was accepted
                                                // by the framework; it is reported as
                                                // connectedtoserver, which sets status 4 for
                                                // transport 3.
                                                onStatusReceived("connectedtoserver");
                                            }

                                            @Override
                                            public void onFailure(int reason) {
                                                Log.d("OptoRemote_Service", "Failed connection " + String.valueOf(reason));
                                                showNotice("Connect failed. Retry.");
                                                onStatusReceived("disconnectedfromserver");

                                            }
                                        });
                                    } else {
                                        Log.d("OptoRemote_Service", "No device");
                                    }
                                } else {
                                    Log.d("OptoRemote_Service", "Device error");
                                }
                            } else {
                                Log.d("OptoRemote_Service", "No peers detected");
                            }
                        }
                    });
                }
            }
        }, 10000); // 10000 is the delay in ms
    }

    /** Tears down all transports so the next start begins from a clean slate. */
    public void stopAll() {
        if (nearbyClient != null) {
            ignoreEvents = true;
            nearbyClient.stopAllEndpoints();
            nearbyClient.stopAdvertising();
            nearbyClient.stopDiscovery();
        }

        // The socket connection and NsdHelper are set to null here, so the next socket start
        // builds new ones.
        if (socketConnection != null) {
            socketConnection.disconnect();
            socketConnection = null;
        }

        if (nsdHelper != null) {
            nsdHelper.stopDiscovery();
            nsdHelper.unregisterService();
            nsdHelper = null;
        }

        // The receiver was registered on this service, so it is unregistered here before the field
        // is cleared below.
        if (wifiDirectReceiver != null) {
            wifiDirectReceiver.disconnect();
            unregisterReceiver(wifiDirectReceiver);
        }

        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }

        wifiDirectReceiver = null;
        if (wifiHelper != null) {
            wifiHelper.tearDown();
        }

        wifiHelper = null;

        updateStatus(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On either of these build types the silent looping player is prepared.
        if (getResources().getBoolean(R.bool.iscustom) || getResources().getBoolean(R.bool.isBox)) {
            mediaPlayer = MediaPlayer.create(this, R.raw.silent);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0, 0);
        }

        this.localName = DeviceInfo.getDeviceModel();
        // One Nearby client is created per service instance and reused by every Nearby start and
        // send.
        this.nearbyClient = Nearby.getConnectionsClient(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, and this method does not read it.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // stopAll runs after the player is released and before super.onDestroy, so
        // unregisterReceiver still runs on this service.
        stopAll();
        super.onDestroy();
    }
}
