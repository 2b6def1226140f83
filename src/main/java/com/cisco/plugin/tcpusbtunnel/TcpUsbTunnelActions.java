/*
 * Holds the intent action strings that the plugin, its permission and port receivers, and the
 * tunnel service use to match broadcasts and start requests.
 */
package com.cisco.plugin.tcpusbtunnel;

class TcpUsbTunnelActions {
    static final String ACTION_STOP = "com.cisco.plugin.tcpusbtunnel.action.STOP_AOA_SERVICE";
    static final String ACTION_START = "com.cisco.plugin.tcpusbtunnel.action.START_AOA_SERVICE";
    static final String ACTION_USB_PERMISSION = "com.cicso.inode.USB_PERMISSION";
    static final String ACTION_LISTENING_PORT = "com.cisco.plugin.tcpusbtunnel.action.LISTENING_PORT";
}
