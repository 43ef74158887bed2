/*
 * Remote-control screen that sends numeric codes as chat text over a ChatConnection to a peer
 * found with NsdHelper service discovery. onStart creates both objects, onResume and onPause start
 * and stop discovery, and onStop unregisters, disconnects and drops them, so they exist only
 * between onStart and onStop. A tap on the connect button connects to the resolved service, a long
 * press registers this device's service on the connection's port instead, and incoming messages
 * reach messageHandler and show as toasts.
 */
package com.belvotro.optochartsplus;

import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.ChatConnection;
import com.belvotro.optochartsplus.help.NsdHelper;

public class RemoteActivity extends AppCompatActivity {

    NsdHelper nsdHelper;
    ChatConnection connection;
    private TextView statusView;
    private Handler messageHandler;

    /**
     * The code goes out as decimal text, e.g. 67 becomes "67"; connection is only set between
     * onStart and onStop.
     */
    private void sendKeyCode(int code){
        connection.sendChatMessage(String.valueOf(code));
    }

    public void showMessage(String msg) {
        AppUtils.showToast(this, msg);
    }

    public void registerService() {
        // Register service
        if( connection.getPort() > -1) {
            nsdHelper.registerService(connection.getPort());
        } else {
            Log.d("NsdChat", "ServerSocket isn't bound.");
            AppUtils.showToast(this, "ServerSocket isn't bound.");
        }
    }

    public void connectToService(){
        // Null when discovery has not resolved a service yet, so the user gets a toast instead.
        NsdServiceInfo service = nsdHelper.getServiceInfo();
        if (service != null) {
            Log.d("NsdChat", "Connecting.");
            AppUtils.showToast(this, "Connecting.");
            connection.connect(service.getHost(), service.getPort());
        } else {
            Log.d("NsdChat", "No service to connect to!");
            AppUtils.showToast(this, "No service to connect to!");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        Log.d("NsdChat", "Creating chat activity");
        statusView = findViewById(R.id.status);
        // A no-argument Handler binds to the looper of the thread creating it, here the main
        // thread, so showMessage can show toasts from messages posted on other threads.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Reads the text stored under the "msg" key of the message's data bundle.
                String chatLine = msg.getData().getString("msg");
                showMessage(chatLine);
            }
        };
        findViewById(R.id.connect_to_server).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { connectToService();}
        });
        // Same button: a long press registers a service rather than connecting, and returning true
        // consumes the press so no click follows.
        findViewById(R.id.connect_to_server)
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        registerService();
                        return true;
                    }
                });

        findViewById(R.id.remote_soundtog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendKeyCode(67);
            }
        });
        findViewById(R.id.remote_scrsaver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendKeyCode(66);
            }
        });
        findViewById(R.id.remote_sleep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendKeyCode(65);
            }
        });
    }
    @Override
    protected void onDestroy() {
        Log.d("NsdChat", "Being destroyed.");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("NsdChat", "Pausing.");
        // The null check stops this from throwing when nsdHelper is unset.
        if(nsdHelper != null) {
            nsdHelper.stopDiscovery();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d("NsdChat", "Resuming.");
        super.onResume();
        if(nsdHelper != null) {
            nsdHelper.startDiscovery();
        }
    }

    @Override
    protected void onStart() {
        Log.d("NsdChat", "Starting.");
        // Fresh objects on every start, since onStop nulls them; messageHandler already exists
        // because onCreate runs before onStart.
        connection = new ChatConnection(messageHandler);
        nsdHelper = new NsdHelper(this);
        // Prepared here so it is ready before onResume starts discovery.
        nsdHelper.initResolveListener();
        super.onStart();

    }

    @Override
    protected void onStop() {
        Log.d("NsdChat", "Being stopped.");
        // Unregisters and disconnects before dropping the references, so the next onStart builds
        // new ones.
        nsdHelper.unregisterService();
        connection.disconnect();
        nsdHelper = null;
        connection = null;
        super.onStop();
    }
}
