/*
 * Wraps Android's NsdManager to advertise this device as a DNS-SD "_http._tcp." service and to
 * discover other such services, reporting progress to a BackService as short status strings.
 * Registration and discovery each keep one live listener, and registerService and startDiscovery
 * tear down the previous one first, so both can be called repeatedly. Each found service is
 * filtered by type and name, and candidates are resolved. The resolved info is stored for
 * getServiceInfo until that service is lost. The class also holds small caller state: a pending
 * message, an expected server name and a '#'-delimited set of handled keys.
 */
package com.belvotro.optochartsplus.help;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.belvotro.optochartsplus.AppUtils;

public class NsdHelper {

    Context context;
    NsdManager nsdManager;

    /**
     * Starts as a name built from the device model and is replaced by the name reported back on
     * registration; discovery and resolution compare against it to skip this device's own service.
     */
    public String localServiceName;
    NsdManager.ResolveListener resolveListener;
    /**
     * Last resolved remote service; stays null until a resolve succeeds and is reset to null when
     * that service is reported lost.
     */
    NsdServiceInfo serviceInfo;
    NsdManager.DiscoveryListener discoveryListener;
    NsdManager.RegistrationListener registrationListener;
    String pendingMessage = "";
    /**
     * Every key is stored wrapped as "#key#" and appended, so the string reads like "#a##b#".
     */
    String handledKeys = "";
    /**
     * An empty string means no server is expected, and matchesExpectedServer then returns false.
     */
    String expectedServer = "";
    /**
     * Set only when the context is a BackService; with any other context, status notifications are
     * silently dropped.
     */
    BackService backService = null;


    public NsdHelper(Context context) {
        // Spaces are removed from the model name, so a model "A B" gives "OptoCharts AB".
        localServiceName = "OptoCharts " + Build.MODEL.replace(" ", "");
        this.context = context;
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        if (context instanceof BackService) {
            backService = (BackService) context;
        }
    }

    private void notifyBackService(String msg) {
        if (backService != null) {
            backService.onStatusReceived(msg);
        }
    }

    /**
     * Returns a new listener on each call, so every service passed on by onServiceFound is
     * resolved with its own listener.
     */
    private NsdManager.ResolveListener buildResolveListener() {

        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e("OptoRemote_NsdHelper", "Resolve failed" + errorCode);
                AppUtils.showDebugToast(context, "Resolve failed" + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e("OptoRemote_NsdHelper", "Resolve Succeeded. " + serviceInfo);
                AppUtils.showDebugToast(context, "Resolve Succeeded. " + serviceInfo);

                // A resolved service that carries this device's own registered name is ignored,
                // and no status is sent.
                if (serviceInfo.getServiceName().equals(localServiceName)) {
                    Log.d("OptoRemote_NsdHelper", "Same IP.");
                    AppUtils.showDebugToast(context, "Same IP.");
                    return;
                }
                // The resolved info is stored before "foundserver" is sent, so the BackService can
                // read it through getServiceInfo when it handles that status.
                NsdHelper.this.serviceInfo = serviceInfo;
                notifyBackService("foundserver");
            }
        };
    }

    /**
     * Fills the resolveListener field through createResolveListener; the discovery path resolves
     * with buildResolveListener instead.
     */
    public void initResolveListener() {
        createResolveListener();
    }

    /**
     * Any earlier registration is withdrawn first and a new listener is created, so only one
     * advertisement is active at a time.
     */
    public void registerService(int port) {
        unregisterService();
        createRegistrationListener();

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setPort(port);
        serviceInfo.setServiceName(localServiceName);
        serviceInfo.setServiceType("_http._tcp.");
        // The device's Settings.Secure ANDROID_ID is published as the "ServerID" attribute of the
        // advertised record, next to the display name.
        String android_id = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        serviceInfo.setAttribute("ServerID", android_id);

        nsdManager.registerService(
                serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    public void setPendingMessage(String clientMessage) {
        pendingMessage = clientMessage;
    }

    public void createDiscoveryListener() {
        this.discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d("OptoRemote_NsdHelper", "Service discovery started");
                AppUtils.showDebugToast(context, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d("OptoRemote_NsdHelper", "Service discovery success" + service);
                AppUtils.showDebugToast(context, "Service discovery success" + service);

                // Checks run in order: a wrong type is only logged, this device's own name is
                // skipped, names containing "OptoCharts" are resolved, and all other names are
                // reported as blocked.
                if (!service.getServiceType().equals("_http._tcp.")) {
                    Log.d("OptoRemote_NsdHelper", "Unknown Service Type: " + service.getServiceType());
                    AppUtils.showDebugToast(context, "Unknown Service Type: " + service.getServiceType());
                } else if (service.getServiceName().equals(localServiceName)) {
                    Log.d("OptoRemote_NsdHelper", "Same machine: " + localServiceName);
                    AppUtils.showDebugToast(context, "Same machine: " + localServiceName);
                } else if (service.getServiceName().contains("OptoCharts")) {
                    AppUtils.showDebugToast(context, "Resolving " + service.getServiceName());
                    nsdManager.resolveService(service, buildResolveListener());
                } else {
                    AppUtils.showDebugToast(context, "Blocked: " + service.getServiceName());
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                AppUtils.showDebugToast(context, "service lost" + service);
                Log.e("OptoRemote_NsdHelper", "service lost" + service);

                // The first check compares references and clears the stored info. The second check
                // needs non-null stored info, so it is skipped after the first one matches. Either
                // way "disconnectedfromserver" is sent at most once per lost service.
                if (NsdHelper.this.serviceInfo == service) {
                    NsdHelper.this.serviceInfo = null;
                    notifyBackService("disconnectedfromserver");
                }
                if (NsdHelper.this.serviceInfo != null && (NsdHelper.this.serviceInfo.equals(service) || NsdHelper.this.serviceInfo.getServiceName().equals(service.getServiceName()))) {
                    NsdHelper.this.serviceInfo = null;
                    notifyBackService("disconnectedfromserver");
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i("OptoRemote_NsdHelper", "Discovery stopped: " + serviceType);
                AppUtils.showDebugToast(context, "Discovery stopped: " + serviceType);
                // Forwarded as "discoverystopped", after stopDiscovery has requested the stop.
                notifyBackService("discoverystopped");
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e("OptoRemote_NsdHelper", "Discovery failed: Error code:" + errorCode);
                AppUtils.showDebugToast(context, "Discovery failed: Error code:" + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e("OptoRemote_NsdHelper", "Discovery failed: Error code:" + errorCode);
                AppUtils.showDebugToast(context, "Discovery failed: Error code:" + errorCode);
            }
        };
    }

    /**
     * Looks for the delimited token, so after keys "a" and "b" ("#a##b#"), isHandled("b") is true.
     * A null on either side returns false.
     */
    public boolean isHandled(String fingerprint) {
        return (handledKeys != null && fingerprint != null && handledKeys.contains("#" + fingerprint + "#"));
    }

    public void createResolveListener() {
        this.resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e("OptoRemote_NsdHelper", "Resolve failed" + errorCode);
                AppUtils.showDebugToast(context, "Resolve failed" + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e("OptoRemote_NsdHelper", "Resolve Succeeded. " + serviceInfo);
                AppUtils.showDebugToast(context, "Resolve Succeeded. " + serviceInfo);

                if (serviceInfo.getServiceName().equals(localServiceName)) {
                    Log.d("OptoRemote_NsdHelper", "Same IP.");
                    AppUtils.showDebugToast(context, "Same IP.");
                    return;
                }
                NsdHelper.this.serviceInfo = serviceInfo;
                notifyBackService("foundserver");
            }
        };
    }

    /**
     * Appends without checking for duplicates, and starts again from an empty string if the field
     * was null.
     */
    public void addHandledKey(String sfc) {
        if (handledKeys == null) handledKeys = "";
        handledKeys += "#" + sfc + "#";
    }

    public void createRegistrationListener() {
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                // The name reported by the framework becomes localServiceName, which is the name
                // the self-checks in discovery and resolution compare against.
                localServiceName = serviceInfo.getServiceName();
                Log.d("OptoRemote_NsdHelper", "Service registered: " + localServiceName);
                AppUtils.showDebugToast(context, "Service registered: " + localServiceName);
                notifyBackService("server_started");
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d("OptoRemote_NsdHelper", "Service registration failed: " + errorCode);
                AppUtils.showDebugToast(context, "Service registration failed: " + errorCode);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Log.d("OptoRemote_NsdHelper", "Service unregistered: " + serviceInfo.getServiceName());
                AppUtils.showDebugToast(context, "Service unregistered: " + serviceInfo.getServiceName());
                notifyBackService("server_closed");
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d("OptoRemote_NsdHelper", "Service unregistration failed: " + errorCode);
                AppUtils.showDebugToast(context, "Service unregistration failed: " + errorCode);
            }
        };
    }

    /**
     * Needs an exact, non-empty match; after clearExpectedServer this is always false.
     */
    public boolean matchesExpectedServer(String name) {
        return name != null && expectedServer != null && !expectedServer.isEmpty() && expectedServer.equals(name);
    }

    /**
     * "discoveryforserver" is sent right after discovery is requested, before onDiscoveryStarted
     * reports that it began.
     */
    public void startDiscovery() {
        stopDiscovery();

        // start discovery again
        createDiscoveryListener();
        nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        notifyBackService("discoveryforserver");
    }


    public void setExpectedServer(String nsdServiceName) {
        expectedServer = nsdServiceName;
    }

    /**
     * Clearing the listener after the stop request makes repeated calls no-ops. The
     * "discoverystopped" status comes later, through the listener's callback.
     */
    public void stopDiscovery() {
        // stop previous discovery
        if (discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }
    }

    public NsdServiceInfo getServiceInfo() {
        return serviceInfo;
    }


    /**
     * Like stopDiscovery, clearing the listener makes repeated calls no-ops; "server_closed"
     * arrives later through onServiceUnregistered.
     */
    public void unregisterService() {
        if (registrationListener != null) {
            nsdManager.unregisterService(registrationListener);
            registrationListener = null;
        }
    }

    /**
     * Never returns null: a null message is returned as "".
     */
    public String getPendingMessage() {
        if(pendingMessage == null) return "";
        return pendingMessage;
    }

    /**
     * Resets to an empty string rather than null, which matchesExpectedServer treats as nothing
     * expected.
     */
    public void clearExpectedServer() {
        expectedServer = "";
    }
}
