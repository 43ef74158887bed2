package com.belvotro.optochartsplus.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvotro.optochartsplus.AppUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives Wi-Fi P2P broadcasts and socket-thread messages. isServer selects between the
 * group-owner role (create a group and advertise a service) and the client role (discover the
 * service and connect to the group owner's address).
 */
public class WifiDirectReceiver extends BroadcastReceiver implements
        Handler.Callback {
    /**
     * This port is advertised in the TXT record whenever port is still -1.
     */
    public static final Integer DEFAULT_PORT = 9999;
    private BackService backService;
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    WifiP2pManager.ConnectionInfoListener connectionInfoListener;
    private DiscoveredService remoteService;
    private Handler handler;
    private Thread socketThread;
    private ServerSocket serverSocket;
    private boolean isServer = false;
    boolean connected = false; // a P2P group has been formed with a known owner address
    String thisDeviceAddress = "";
    int port = -1;
    InetAddress groupOwnerAddress = null;
    // connection to the other device upon connection with it
    private P2pSockets.Connection connection = null;
    private boolean groupReady = false;
    private boolean peerConnected = false;

    public WifiDirectReceiver(WifiP2pManager p2pManager, WifiP2pManager.Channel channel,
                              BackService backService, boolean isServer, Handler uiHandler) {

        super();

        // reference to the WifiP2p manager
        this.p2pManager = p2pManager;
        // reference to the channel
        this.p2pChannel = channel;
        this.backService = backService;
        this.isServer = isServer;
        // to get communication messages from the thread
        handler = new Handler(this);

        // connectionInfoListener
        connectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {

            /**
             * @param info - WifiP2pInfo object - @See WifiP2pInfo
             */
            public void onConnectionInfoAvailable(final WifiP2pInfo info) {

                // A missing group clears connected and returns before the address is read, so a
                // stale groupOwnerAddress is never reused here.
                if (!info.groupFormed) {
                    // No connection
                    connected = false;
                    return;
                }

                // no IP address yet, wait
                if (info.groupOwnerAddress == null) {
                    // The group exists but has no owner address yet, so connected keeps its
                    // previous value and nothing starts; a later call with an address completes
                    // the setup.
                    return;
                }
                // we created a connection
                connected = true;
                Log.d("OptoRemote_Receiver",
                        "Group Owner IP - " + info.groupOwnerAddress.getHostAddress());

                if (!info.isGroupOwner) {
                    // act as a client
                    Log.d("OptoRemote_Receiver", "Group formed");
                    // The address must be stored before startSockets() runs, because
                    // startSockets() hands groupOwnerAddress to the client socket thread; calling
                    // startSockets() first would start that thread with null.
                    groupOwnerAddress = info.groupOwnerAddress;
                    startSockets();
                    clearServiceRequests();
                } else {
                    Log.d("OptoRemote_Receiver", "Group Owner");
                    clearServiceRequests();
                    // register the local service and start the sockets
                    if (!groupReady) {
                        Log.d("OptoRemote_Receiver", "group is created");
                        AppUtils.showDebugToast(backService, "Server ready");
                        notifyStatus("server_started");
                        registerService();
                    }
                }
            }
        };
    }

    private void notifyStatus(String status) {
        if (backService != null) {
            backService.onStatusReceived(status);
        }
    }

    private void createGroup() {
        // create the new groups
        p2pManager.createGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            // A successful group creation runs the same steps as the group-owner branch of the
            // connection listener: report server_started, then register the service through
            // registerService().
            public void onSuccess() {
                Log.d("OptoRemote_Receiver", "group is created");
                AppUtils.showDebugToast(backService, "Server ready");
                notifyStatus("server_started");
                registerService();
            }

            // A failed creation is only logged and shown; nothing retries it automatically.
            public void onFailure(int reason) {
                Log.d("OptoRemote_Receiver", "P2P group creation failed. "
                        + String.valueOf(reason));
                AppUtils.showDebugToast(backService, "P2P group creation failed. Retry.");
            }
        });
    }

    /**
     * Client-side discovery setup: clear old requests, request all DNS-SD services, register the
     * listeners, then start discovery. The calls are asynchronous and are issued in this order
     * without waiting for each other.
     */
    private void startServiceDiscovery() {
        // 1. clean up the previous service request
        p2pManager.clearServiceRequests(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("OptoRemote_Receiver", "Success clearing service request");
            }

            @Override
            public void onFailure(int i) {
                Log.e("OptoRemote_Receiver", "Error clearing service request: " + i);
            }
        });

        // 2. add a request for all DNS-SD services
        p2pManager.addServiceRequest(p2pChannel, WifiP2pDnsSdServiceRequest.newInstance(),
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("OptoRemote_Receiver", "Success adding service request");
                    }

                    @Override
                    public void onFailure(int i) {
                        P2pFailure.fromReason(i);
                        Log.e("OptoRemote_Receiver", "Error adding service request. Reason: " + P2pFailure.fromReason(i));
                    }
                });

        // 3. create listener for TXT record
        WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {

            @Override
            public void onDnsSdTxtRecordAvailable(String domainName, Map<String, String> txtRecord,
                                                  WifiP2pDevice wifiP2pDevice) {
                // check if it is ours by comparing the value
                if (txtRecord.containsKey("SERVICE_NAME") && txtRecord.get("SERVICE_NAME")
                        .equalsIgnoreCase("OptoCharts")) {
                    // retrieve the port from the text record
                    Integer port = Integer.valueOf(txtRecord.get("SERVICE_PORT"));
                    // initialize the service informaion
                    DiscoveredService remoteService = new DiscoveredService(wifiP2pDevice);
                    remoteService.setPort(port.intValue());
                    remoteService.setTxtRecord(txtRecord);
                    Log.i("OptoRemote_Receiver", "Found a new Wroup service: ");
                    Log.i("OptoRemote_Receiver", "\tDomain Name: " + domainName);
                    Log.i("OptoRemote_Receiver", "\tDevice Name: " + wifiP2pDevice.deviceName);
                    Log.i("OptoRemote_Receiver", "\tDevice Address: " + wifiP2pDevice.deviceAddress);
                    Log.i("OptoRemote_Receiver", "\tServer socket Port: " + remoteService.getPort());
                    // Only the most recent matching service is kept; each new match replaces the
                    // previous one.
                    WifiDirectReceiver.this.remoteService = remoteService;
                } else {
                    Log.d("OptoRemote_Receiver", "Found a new service: ");
                    Log.d("OptoRemote_Receiver", "\tDomain Name: " + domainName);
                    Log.d("OptoRemote_Receiver", "\tDevice Name: " + wifiP2pDevice.deviceName);
                    Log.d("OptoRemote_Receiver", "\tDevice Address: " + wifiP2pDevice.deviceAddress);
                }
            }
        };

        // The TXT listener must be registered before discoverServices is issued, or the responses
        // found by that discovery have no handler.
        p2pManager.setDnsSdResponseListeners(p2pChannel, new WifiP2pManager.DnsSdServiceResponseListener() {
            @Override
            public void onDnsSdServiceAvailable(String s, String s1, WifiP2pDevice wifiP2pDevice) {
                // ignore this listener, the TXT record listener is used instead
            }
        }, txtListener);

        p2pManager.discoverServices(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("OptoRemote_Receiver", "Success initiating disconvering services");
            }

            @Override
            public void onFailure(int i) {
                // fromReason(i) can return null, and the reason name is logged only when it does not.
                P2pFailure error = P2pFailure.fromReason(i);
                if (error != null) {
                    Log.e("OptoRemote_Receiver", "Error discovering services. Reason: " + error.name());
                }
            }
        });
    }

    /**
     * Starts peer discovery and registers the local service
     */
    public void registerService() {

        p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i("OptoRemote_Receiver", "Discovery has started");
            }

            @Override
            public void onFailure(int i) {
            }
        });

        // 2. clear local services and if it is a success - register a new service
        p2pManager.clearLocalServices(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // 3. New local service registration
                Log.d("OptoRemote_Receiver", "Success clearing local services");

                Map<String, String> record = new HashMap<>();
                // port starts at -1, meaning unset. With no port assigned, the record advertises
                // SERVICE_PORT "9999"; with port 5000 it advertises "5000".
                record.put("SERVICE_PORT", port > -1 ? String.valueOf(port) : DEFAULT_PORT.toString());
                record.put("SERVICE_NAME", "OptoCharts");
                // Spaces are removed from the model name, so a model "Model X 2" gives GROUP_NAME
                // "OptoCharts ModelX2".
                record.put("GROUP_NAME", "OptoCharts" +
                        " " + Build.MODEL.replace(" ", ""));

                WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo
                        .newInstance("OptoCharts", "_http._tcp.", record);
                p2pManager.addLocalService(p2pChannel, serviceInfo, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("OptoRemote_Receiver", "Service registered");
                        // While the group is not ready, the sockets are started now; otherwise the
                        // service only reports idle and waits for the peer.
                        if (!groupReady) {
                            // create a socket
                            startSockets();
                        } else {
                            // just wait for the remote service
                            backService.onIdle();
                        }
                    }

                    @Override
                    public void onFailure(int i) {
                        // As with discovery, the failure is logged only when the code maps to a
                        // non-null value.
                        P2pFailure error = P2pFailure.fromReason(i);
                        if (error != null) {
                            Log.e("OptoRemote_Receiver", "Failure registering the service. Reason: " + error.name());
                        }
                    }
                });
            }

            @Override
            public void onFailure(int i) {
                Log.e("OptoRemote_Receiver", "Error clearing local services: " + i);
            }
        });
    }

    public void sendText(String sentence) {
        // send sentence via socket
        if (this.connection != null) {
            // The call does nothing until a connection has arrived through P2pSockets.CONNECTED.
            // getBytes() encodes with the platform default charset, so the receiving side must
            // decode with the same one.
            this.connection.write(sentence.getBytes());
        }
    }

    public void startSockets() {
        Log.d("OptoRemote_Receiver", "StartSockets() called");
        // Create either a server socket thread or a client socket thread.
        if (socketThread == null) {
            try {
                if (isServer) {
                    serverSocket = new ServerSocket(DEFAULT_PORT);
                    socketThread = new P2pSockets.ServerThread(handler, serverSocket);
                    socketThread.start();
                    Log.d("OptoRemote_Receiver", "Started Server Socket");
                } else {
                    socketThread = new P2pSockets.ClientThread(handler, groupOwnerAddress);
                    socketThread.start();
                    Log.d("OptoRemote_Receiver", "Started Client Socket");
                }
            } catch (IOException ex) {
                // Only a server-side failure is logged.
                if (isServer) {
                    Log.d("OptoRemote_Receiver", "Failed to create a server thread - " + ex.getMessage());
                }
            }
        } else {
            Log.d("OptoRemote_Receiver", "Socket already created");
        }
    }

    /**
     * Drops every service request on the channel, including those added by startServiceDiscovery().
     */
    public void clearServiceRequests() {
        // clear service discovery requests
        // Service requests can be added to listen to service updates - local or remote. This method clears all registered requests.
        p2pManager.clearServiceRequests(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("OptoRemote_Receiver", "Success clearing service request");
            }

            @Override
            public void onFailure(int i) {
                Log.e("OptoRemote_Receiver", "Error clearing service request: " + i);
            }
        });
    }

    /**
     * Teardown for either role. Every callback is empty, so individual failures are ignored and
     * the remaining calls still run.
     */
    public void disconnect() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
                Log.i("OptoRemote_Receiver", "ServerSocket closed");
            } catch (IOException e) {
                Log.e("OptoRemote_Receiver", "Error closing the serverSocket");
            }
        }
        if (connection != null) {
            connection.close();
        }
        // cleaning up
        if (isServer) {
            p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int i) {

                }
            });
            p2pManager.clearLocalServices(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int i) {

                }
            });
            p2pManager.stopPeerDiscovery(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int i) {

                }
            });
        } else {
            p2pManager.clearServiceRequests(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int i) {

                }
            });
            p2pManager.stopPeerDiscovery(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int i) {

                }
            });
            p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int i) {
                }
            });
        }
    }

    public boolean isGroupReady() {
        return groupReady;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.i("OptoRemote_Receiver", "handleMessage() called");

        switch (msg.what) {
            case P2pSockets.READ:
                // forward
                byte[] readBuf = (byte[]) msg.obj;
                // msg.arg1 is the count of bytes in readBuf.
                String text = new String(readBuf, 0, msg.arg1);
                Log.i("OptoRemote_Receiver", "Received message: " + text);
                backService.forwardText(text);
                break;
            case P2pSockets.CONNECTED:
                // connection was established - the status can be communicated to the user
                connection = (P2pSockets.Connection) msg.obj;
                if (isServer) {
                    backService.onStatusReceived("connectedclient");
                } else {
                    backService.onStatusReceived("connectedtoserver");
                }
                break;
            case P2pSockets.CLOSED:
                // connection was lost or declined!
                Log.i("OptoRemote_Receiver", "Handling communication disconnect");
                connection = null;
                socketThread = null;
                if (isServer) {
                    backService.onStatusReceived("disconnectedclient");
                } else {
                    backService.onStatusReceived("disconnectedfromserver");
                }
                break;
        }
        // Returning true marks every message as handled, including unmatched what values, so the
        // Handler does no further processing of them.
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // notify status change
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check to see if Wi-Fi is enabled and notify appropriate activity
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                // Wifi Direct is enabled
                Log.i("OptoRemote_Receiver", "WiFi P2P is active");
                // create a P2P group or start service discovery
                // if we are a server and the group is ready - then we need to recreate the group here
                if (!groupReady || !isServer) {
                    startServiceDiscovery();
                    // start the discovery
                    p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            notifyStatus("discoveryforserver");
                            Log.i("OptoRemote_Receiver", "Discovery started");
                            // schedule to check if services were discovered
                            backService.scheduleCheckPeers();
                        }

                        @Override
                        public void onFailure(int i) {
                            notifyStatus("discoverystopped");
                        }
                    });
                } else {
                    // remove an existing group before creating a new one
                    p2pManager.requestGroupInfo(p2pChannel, new WifiP2pManager.GroupInfoListener() {
                        @Override
                        public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
                            // A null group means none exists, so createGroup() is called at once.
                            // If removeGroup fails, createGroup() is never called and no new group
                            // is made.
                            if (wifiP2pGroup != null) {
                                p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
                                    @Override
                                    public void onSuccess() {
                                        Log.d("OptoRemote_Receiver", "Group deleted");
                                        Log.d("OptoRemote_Receiver", "\tNetwordk Name: " + wifiP2pGroup.getNetworkName());
                                        Log.d("OptoRemote_Receiver", "\tInterface: " + wifiP2pGroup.getInterface());
                                        // information about the group owner
                                        Log.d("OptoRemote_Receiver", "\tOwner Name: " + wifiP2pGroup.getOwner().deviceName);
                                        Log.d("OptoRemote_Receiver", "\tOwner Address: " + wifiP2pGroup.getOwner().deviceAddress);
                                        Log.d("OptoRemote_Receiver", "\tClient list size: " + wifiP2pGroup.getClientList().size());
                                        createGroup();
                                    }

                                    @Override
                                    public void onFailure(int i) {
                                        Log.e("OptoRemote_Receiver", "Error deleting group");
                                    }
                                });
                            } else {
                                createGroup();
                            }
                        }
                    });
                }
            } else {
                Log.i("OptoRemote_Receiver", "WiFi P2P isn't active");
                // The status reported when P2P is off depends on the role: clients report that
                // discovery stopped, servers report that the server closed.
                String status = !isServer ? "discoverystopped" : "server_closed";
                notifyStatus(status);
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // list of peers has changed
            Log.d("OptoRemote_Receiver", "P2P peers changed");

        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
                .equals(action)) {
            // This device made connection or disconnected from another peer
            // Respond to new connection or disconnections

            if (p2pManager == null) {
                return;
            }

            NetworkInfo networkInfo = (NetworkInfo) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            if (networkInfo.isConnected()) {
                // we are connected with the other device, request connection
                // info to find group owner IP
                Log.d("OptoRemote_Receiver", "New device is connected");
                // The owner address is not in the broadcast, so it is requested here and handled
                // by connectionInfoListener.
                p2pManager.requestConnectionInfo(p2pChannel, connectionInfoListener);

            } else {
                // on disconnect we reset the device status
                Log.d("OptoRemote_Receiver", "The server device has been disconnected");
                // Losing the P2P link clears both flags, and the status is reported according to
                // the role.
                peerConnected = false;
                connected = false;
                String status = !isServer ? "disconnectedfromserver" : "server_closed";
                // only when disconnected from the server or client
                notifyStatus(status);
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
                .equals(action)) {
            // Respond to this device's wifi state changing
            // get this device address from the intent
            WifiP2pDevice thisDevice = intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            Log.d("OptoRemote_Receiver", "This device name: " + thisDevice.deviceName);
            Log.d("OptoRemote_Receiver", "This device address: " + thisDevice.deviceAddress);
            // Kept as received; the value is replaced on every device-changed broadcast.
            thisDeviceAddress = thisDevice.deviceAddress;
        }
    }

    /**
     * A structure to hold service information.
     */
    public class DiscoveredService {

        private Map<String, String> txtRecord;
        private final WifiP2pDevice device;
        private int port;

        public DiscoveredService(WifiP2pDevice thisDevice) {
            device = thisDevice;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getPort() {
            return port;
        }

        public void setTxtRecord(Map<String, String> txtRecord) {
            this.txtRecord = txtRecord;
        }
    }
}
