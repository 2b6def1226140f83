package com.cisco.plugin.tcpusbtunnel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin exposing the TCP-over-USB tunnel to JavaScript.
 */
public class TcpUsbTunnelPlugin extends CordovaPlugin {

    /**
     * "listen" starts the accessory search, "port" returns the TCP port (0 until known), and
     * "isConnected" returns 1 or 0. Returning false tells Cordova the action is unknown.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Get instance
        TcpUsbTunnel tcpUsbTunnel = TcpUsbTunnel.getInstance(this.webView.getContext());

        if("listen".equals(action))
        {
            // If action string indicates listen
            // go listen
            tcpUsbTunnel.listen();
            // Success only means the permission request was made. JavaScript must poll isConnected
            // or port to learn when the tunnel is up.
            callbackContext.success("Success");
            return true;
        }
        else if("port".equals(action))
        {
            // If action string is port return listening port
            callbackContext.success(tcpUsbTunnel.getListeningPort());
            return true;
        }
        else if ("isConnected".equals(action))
        {
            if (tcpUsbTunnel.isConnected())
                callbackContext.success(1);
            else
                callbackContext.success(0);
            return true;
        }
        else {
            // Else nothing else to do
            return false;
        }
    }
}
