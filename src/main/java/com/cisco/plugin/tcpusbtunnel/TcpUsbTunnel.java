package com.cisco.plugin.tcpusbtunnel;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

/**
 * Looks for an attached iNode USB accessory, asks the user for permission
 * to talk to it and, once granted, starts the service that tunnels TCP data
 * over the Android accessory (AOA) connection.
 */
class TcpUsbTunnel {
	/**
	 * Only this class gets a permission request and a port broadcast, so one shared instance keeps
	 * both results in one place.
	 */
	private static final String TAG = "TcpUsbTunnel";

	/**
	 * Created on the first getInstance call; the receivers below are registered once, in the
	 * constructor.
	 */
	private static TcpUsbTunnel instance = null;
	private Context appContext = null;
	private int listeningPort = 0;
	private boolean connected = false;

	// BroadcastReceiver to handle USB permission
	// requests from user.
	private BroadcastReceiver usbPermissionReceiver =
		new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "usbPermission broadcast receiver got called");
				String action = intent.getAction();
				if (TcpUsbTunnelActions.ACTION_USB_PERMISSION.equals(action))
				{
					synchronized (this) {
						UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
						// Only a granted permission starts the service. After a denial, listen()
						// must be called again to ask once more.
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false))
						{
							// User has granted #accessory
							// start service passing the accessory
							Log.d(TAG,"Starting AOA Service: " + accessory);
							Intent startServiceIntent = new Intent(context,TcpUsbTunnelService.class);
							startServiceIntent.setAction(TcpUsbTunnelActions.ACTION_START);
							startServiceIntent.putExtra(UsbManager.EXTRA_ACCESSORY,accessory);
							context.startService(startServiceIntent);
							Log.d(TAG,"Started AOA Service: " + accessory);
						}
						else
						{
							Log.d(TAG, "Permission denied for accessory " + accessory);
						}
					}
				}
			}
		};

	// BroadcastReceiver to get message from Service with port LCS will listen
	// on / the TCPUsbTunnel should attach to.
	private BroadcastReceiver portReceiver =
	 new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 Log.d(TAG,"Listening Port Broadcast receiver onReceive got called");
			 String action = intent.getAction();
			 if (TcpUsbTunnelActions.ACTION_LISTENING_PORT.equals(action)) {
				 synchronized (this) {
					 // Set only by the service's port broadcast, which is sent once its server
					 // socket is bound. Nothing here sets connected back to false.
					 listeningPort = intent.getExtras().getInt("PORT");
					 connected = true;
					 Log.d(TAG,"Listening on TCP port " + listeningPort);
				 }
			 }
		 }
	 };

	// Constructor with private access
	private TcpUsbTunnel(Context context) {
		Log.d(TAG,"TcpUsbTunnel constructor got called");
		// Receivers are registered on the application context, so they stay registered beyond the
		// component that passed the context in.
		appContext = context.getApplicationContext();
		// RECEIVER_NOT_EXPORTED is available only from API 33 (TIRAMISU); older releases use the
		// overload without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Only the system and this app may send to the receivers
			appContext.registerReceiver(usbPermissionReceiver,
					new IntentFilter(TcpUsbTunnelActions.ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
			appContext.registerReceiver(portReceiver,
					new IntentFilter(TcpUsbTunnelActions.ACTION_LISTENING_PORT), Context.RECEIVER_NOT_EXPORTED);
		} else {
			appContext.registerReceiver(
					usbPermissionReceiver,
					new IntentFilter(TcpUsbTunnelActions.ACTION_USB_PERMISSION));
			appContext.registerReceiver(
				portReceiver,new IntentFilter(TcpUsbTunnelActions.ACTION_LISTENING_PORT)
			);
		}
	}

	/**
	 * Static method to return instance
	 * @return TcpUsbTunnel instance
	 */
	static TcpUsbTunnel getInstance(Context context) {
		if (instance == null)
			instance = new TcpUsbTunnel(context);
		return instance;
	}

	/**
	* Method to check if there are USB accessories
	* and if one is an iNode ask the user for permission
	* to talk to it via the Android AOA protocol.
	*/
	void listen() {
		// Get existing USB accessories (if any)
		UsbAccessory accessoryInode = null;
		UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
		if (usbManager != null) {
			// Look for an iNode
			UsbAccessory[] accessoryList = usbManager.getAccessoryList();
			if (accessoryList != null) {
				for (UsbAccessory accessory : accessoryList) {
					// Matches exact manufacturer and model strings. If several accessories match,
					// the last one in the list is used.
					if (accessory.getManufacturer().equals("Cisco") && accessory.getModel().equals("iNode")) {
						Log.i(TAG, "Found an iNode in the list of USB accessories");
						accessoryInode = accessory;
					}
				}
			} else {
				Log.i(TAG, "List of USB accessories is null");
			}
			Log.i(TAG, "accessoryInode = " + accessoryInode);

			// Ask the user permission to talk with the accessory found
			if (accessoryInode != null) {
				// setPackage makes the broadcast explicit, so it reaches this app's non-exported
				// receiver. FLAG_MUTABLE lets the USB system service add the accessory and
				// permission-granted extras.
				PendingIntent permissionIntent = PendingIntent.getBroadcast(appContext,
						0, new Intent(TcpUsbTunnelActions.ACTION_USB_PERMISSION).setPackage(appContext.getPackageName()),
						PendingIntent.FLAG_MUTABLE);
				usbManager.requestPermission(accessoryInode, permissionIntent);
				// requestPermission returns at once. The user's answer arrives later through
				// usbPermissionReceiver, so this logs the state before that answer.
				Log.i(TAG, "hasPermission = " + usbManager.hasPermission(accessoryInode));

			}
		}
		else
		{
			Log.i(TAG,"usbManager is null");
		}
	}

	/**
	 * After the USB permission is granted and
	 * service starts the service will - via
	 * broadcast send listening port information.
	 * @return TCP port number service will listen on
	 */
	int getListeningPort() {
		// 0 until the service has broadcast its port.
		return listeningPort;
	}

	/**
	 * Method used to check if TCPUsbTunnel
		 * has received accessory permissions / is in
		 * a connected state: the service has sent its port.
		 * @return	State of TCPUsbTunnel
	 */
	boolean isConnected() {
		return connected;
	}
}
