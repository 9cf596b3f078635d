/*
 * Turns system connectivity changes into REQUEST_DATA_CONNECT_CHANGE service requests. register
 * picks one mechanism by API level: a default-network callback on Android 8.0 and later, a
 * callback on a plain network request on 5.0 to 7.1, and a CONNECTIVITY_ACTION broadcast receiver
 * below that. Every path makes the same ZdmServiceCaller.startServiceFor call and passes no
 * details of the change, so the handler has to re-check the network itself. One process-wide
 * instance keeps the context from the first getInstance call.
 */
package com.talletia.zdm.application.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.talletia.zdm.application.service.ZdmServiceCaller;
import com.talletia.zdm.application.service.ZdmServiceHandler;

public class NetworkChangeMonitor {

    private static NetworkChangeMonitor instance = null;
    /**
     * Context from the first getInstance call, used for system services, receiver registration and
     * the service requests sent from the network callbacks.
     */
    Context context;
    /**
     * Only availability, loss and unavailability send a service request; capability, link-property
     * and losing events go to the base class and are otherwise ignored.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            ZdmServiceCaller.getInstance(context).startServiceFor(ZdmServiceHandler.REQUEST_DATA_CONNECT_CHANGE);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            ZdmServiceCaller.getInstance(context).startServiceFor(ZdmServiceHandler.REQUEST_DATA_CONNECT_CHANGE);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            ZdmServiceCaller.getInstance(context).startServiceFor(ZdmServiceHandler.REQUEST_DATA_CONNECT_CHANGE);
        }
    };
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the context handed to onReceive, not the stored field.
            ZdmServiceCaller.getInstance(context).startServiceFor(ZdmServiceHandler.REQUEST_DATA_CONNECT_CHANGE);
        }
    };

    private NetworkChangeMonitor(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; context arguments on
     * later calls are ignored.
     */
    public static synchronized NetworkChangeMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkChangeMonitor(context);
        }
        return instance;
    }

    public void register() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Follows only the system default network, so events concern whichever network the
            // system is currently using.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // No capabilities or transports are added, so the callback hears about each network
            // that matches, and onAvailable or onLost can fire once per network.
            NetworkRequest networkRequest = new NetworkRequest.Builder().build();
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered without a handler, so onReceive runs on the main thread.
            context.registerReceiver(connectReceiver, intentFilter);
        }
    }

    /**
     * On API 21+ this unregisters the network callback. Below API 21, register()
     * must have run first, because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    public void unregister() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } else {
            context.unregisterReceiver(connectReceiver);
        }
    }

}
