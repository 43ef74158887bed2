/*
 * Browses for DNS-SD services and lets the user connect to the selected one, advertise the
 * sender's bound port, and send fixed command strings through a StringSender. onStart builds the
 * StringSender and NsdHelper, and onResume restarts discovery. onPause stops discovery, and onStop
 * tears both helpers down and nulls them, so they exist only between onStart and onStop. Messages
 * posted to messageHandler, which is handed to the StringSender, show their "msg" text as a toast.
 */
package com.belvotro.OptoCharts;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import base.BaseActivity;
import network.NsdHelper;
import network.ServiceDiscoveryListener;
import network.StringSender;

/**
 * Controls the interactions and UI for the remote interface
 */

public class RemoteActivity extends BaseActivity {

    public NsdHelper nsdDiscovery;
    public StringSender chatClient;
    public Handler messageHandler;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        Log.d("NsdChat", "Creating chat activity");

        TextView statusView = (TextView) findViewById(R.id.status);

        // Built in onCreate with no Looper argument, so it is bound to the UI thread that runs
        // onCreate, where showing a toast is allowed.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Reads the "msg" entry of the message's Bundle; a message without that entry
                // yields null.
                String chatLine = msg.getData().getString("msg");
                ToastHelper.showToast(RemoteActivity.this, chatLine);
            }
        };

        findViewById(R.id.connect_to_server).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the host and port of the service NsdHelper currently holds as selected.
                // With none held, only a log line and a toast follow.
                NsdServiceInfo service = nsdDiscovery.selectedService;
                if (service != null) {
                    Log.d("NsdChat", "Connecting.");
                    ToastHelper.showToast(RemoteActivity.this, "Connecting.");
                    chatClient.connectToServer(service.getHost(), service.getPort());
                } else {
                    Log.d("NsdChat", "No service to connect to!");
                    ToastHelper.showToast(RemoteActivity.this, "No service to connect to!");
                }
            }
        });

        findViewById(R.id.connect_to_server).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A localPort of -1 or less means the sender's server socket is not bound, so
                // nothing is registered; otherwise that port is advertised.
                if (chatClient.localPort > -1) {
                    int port = chatClient.localPort;
                    nsdDiscovery.registerService(port);
                } else {
                    Log.d("NsdChat", "ServerSocket isn't bound.");
                    ToastHelper.showToast(RemoteActivity.this, "ServerSocket isn't bound.");
                }
                return true;
            }
        });

        findViewById(R.id.remote_soundtog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the integer 67 as the string "67"; the two buttons below send "66" and
                // "65" the same way.
                chatClient.sendMessage(String.valueOf(67));
            }
        });

        findViewById(R.id.remote_scrsaver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatClient.sendMessage(String.valueOf(66));
            }
        });
        findViewById(R.id.remote_sleep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatClient.sendMessage(String.valueOf(65));
            }
        });

    }

    @Override
    public final void onDestroy() {
        Log.d("NsdChat", "Being destroyed.");
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        Log.d("NsdChat", "Pausing.");
        if (nsdDiscovery != null) {
            nsdDiscovery.stopDiscovery();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        Log.d("NsdChat", "Resuming.");
        super.onResume();
        if (nsdDiscovery != null) {
            // Stops any earlier discovery, then starts a new one with a fresh listener, browsing
            // for "_http._tcp." services over DNS-SD. setMode is called only after the search has
            // started.
            nsdDiscovery.stopDiscovery();
            nsdDiscovery.discoveryListener = new ServiceDiscoveryListener(nsdDiscovery);
            nsdDiscovery.nsdManager.discoverServices(
                    "_http._tcp.", NsdManager.PROTOCOL_DNS_SD, nsdDiscovery.discoveryListener);
            nsdDiscovery.setMode("discoveryforserver");
        }
    }

    @Override
    public final void onStart() {
        Log.d("NsdChat", "Starting.");
        // Both helpers are rebuilt on each start, since onStop closes and drops the previous ones.
        chatClient = new StringSender(messageHandler);
        nsdDiscovery = new NsdHelper(this);
        super.onStart();
    }

    @Override
    public final void onStop() {
        Log.d("NsdChat", "Being stopped.");
        // Tears down discovery and closes the sender before dropping the references, so a later
        // onStart begins from new objects.
        nsdDiscovery.tearDown();
        chatClient.close();
        nsdDiscovery = null;
        chatClient = null;
        super.onStop();
    }

}
