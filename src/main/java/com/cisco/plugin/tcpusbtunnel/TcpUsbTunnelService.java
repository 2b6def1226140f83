/*
 * Bridges a loopback TCP socket and an Android accessory (AOA) connection in both directions.
 * onHandleIntent receives the start action sent once USB permission is granted and runs
 * tcpToUsbThread on the IntentService worker thread. That method opens the accessory, starts a
 * second thread running usbToTcpThread, binds a loopback server socket on a system-chosen port,
 * broadcasts that port, and then forwards bytes from each accepted client to USB. The two threads
 * share the accessory descriptor and streams. They also share tcpOutStream, which the TCP side
 * sets for each client and clears on disconnect, so USB replies that arrive while no client is
 * connected are dropped.
 */
package com.cisco.plugin.tcpusbtunnel;

import android.app.IntentService;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.TrafficStats;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpUsbTunnelService extends IntentService {
    private static final String TAG = "TcpUsbTunnelService";
    private FileInputStream usbInputStream = null;
    /**
     * Written by the accepting thread and read by the USB-reader thread; volatile so the reader
     * sees a new client's stream, or null, without locking.
     */
    private volatile DataOutputStream tcpOutStream = null;
    private ParcelFileDescriptor usbFileDescriptor = null;

    public TcpUsbTunnelService() {
        super("TcpUsbTunnelService");
        Log.i(TAG,"Constructor got called");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent got called");
        if (intent != null)
        {
            Log.i(TAG,"Got intent");
            final String action = intent.getAction();
            // Only the start action is handled; an intent with any other action does nothing.
            if (TcpUsbTunnelActions.ACTION_START.equals(action))
            {
                // Start Threads
                int portNumber = 0;
                UsbAccessory usbAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // The port passed is 0, which asks the system for any free port. This call keeps
                // the service worker thread busy for as long as the tunnel runs.
                tcpToUsbThread(portNumber, usbAccessory);
            }
        }
    }

    private void broadcastListeningPort(final int portNumber)
    {
        Log.i(TAG,"About to broadcast port = " + portNumber);
        final Intent listeningPortIntent = new Intent(TcpUsbTunnelActions.ACTION_LISTENING_PORT);
        // Restricts delivery to this app, where the port receiver registered by TcpUsbTunnel picks
        // the port up.
        listeningPortIntent.setPackage(getPackageName());
        listeningPortIntent.putExtra("PORT", portNumber);
        getApplicationContext().sendBroadcast(listeningPortIntent);
    }
    private void tcpToUsbThread(int port, final UsbAccessory accessory) {
        Log.i(TAG, "startAOA: port = " + port + "  usb = " + accessory);

        UsbManager usbManager = (UsbManager)getSystemService(android.content.Context.USB_SERVICE);

        // Open the AOA connection
        usbFileDescriptor = usbManager.openAccessory(accessory);
        // openAccessory gives null when the accessory can't be opened; then no thread or socket is
        // started and only an error is logged.
        if (usbFileDescriptor != null)
        {
            FileDescriptor fileDescriptor = usbFileDescriptor.getFileDescriptor();
            FileOutputStream usbOutputStream = new FileOutputStream(fileDescriptor);
            // Spawn a new thread to listen for data coming over USB
            // and send it back over the TCP connection.
            Thread usbToTcpThread = new Thread() {
                @Override
                public void run() {
                    usbToTcpThread();
                }
            };

            // Assigned before the reader thread starts, so usbToTcpThread never reads a null
            // stream.
            usbInputStream = new FileInputStream(fileDescriptor);

            usbToTcpThread.start();

            ServerSocket serverSocket = null;
            try {
                // Tags socket traffic from this thread with its thread id so Android's network
                // statistics can attribute it.
                TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
                // Binding to loopback means only processes on this device can connect; the backlog
                // of 1 asks for at most one queued pending connection.
                serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
                // Reads back the port actually bound, turning the requested 0 into the assigned
                // port that gets broadcast.
                port = serverSocket.getLocalPort();

                // broadcast port number
                broadcastListeningPort(port);
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }

            // Each pass accepts one client and serves it until it disconnects, so only one TCP
            // client is served at a time.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Log.i(TAG, "Listening on port " + port);
                    Socket socket = serverSocket.accept();
                    Log.i(TAG,"Got a socket (" + socket + ")");
                    // Open the TCP socket data stream
                    DataInputStream tcpInStream = new DataInputStream(socket.getInputStream());
                    // Publishing this stream lets the USB-reader thread start forwarding replies
                    // to the new client.
                    tcpOutStream = new DataOutputStream(socket.getOutputStream());

                    // Send and recieve data on the USB connection / Socket Connection
                    int numBytes = 0;

                    // 16384 bytes per read, the same size as the USB-side buffer.
                    final int buffer_size = 0x4000;
                    byte[] buffer = new byte[buffer_size];

                    while (socket.isConnected()) {
                        try {
                            // Read data from LCS over TCP
                            numBytes = tcpInStream.read(buffer);

                            // read returns -1 at end of stream when the client closes its side;
                            // with a non-empty buffer it never returns 0, so a non-positive count
                            // means the client disconnected.
                            if (numBytes > 0) {
                                // Send data to USB
                                usbOutputStream.write(buffer, 0, numBytes);

                                Log.d(TAG, "Read " + numBytes + " bytes from socket forwarded to USB");
                            }
                            else
                            {
                                // Read failed, client has disconnected
                                // Close the socket.  Loop back to listen for a new one
                                tcpInStream.close();
                                if (tcpOutStream != null)
                                    tcpOutStream.close();
                                if (socket != null)
                                    socket.close();
                                // Clearing the shared stream makes the reader thread discard USB
                                // replies until the next client connects.
                                tcpOutStream = null;
                                Log.i(TAG,"Client disconnected .  Closing socket and waiting for new connection.");
                                break;
                            }
                        } catch (SocketTimeoutException se) {
                            Log.i(TAG, "Timeout listening to LCS socket.");
                        }
                        catch (IOException ioException) {
                            // Any other I/O error drops the client just like a clean disconnect,
                            // and the outer loop then waits for a new one.
                            ioException.printStackTrace();
                            // Connection lost: close the socket and wait for a new one
                            tcpOutStream = null;
                            socket.close();
                            break;
                        }
                    }

                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
            // Cleanup after the accepting thread is interrupted; System.exit then ends the whole
            // app process, not just the service.
            try {
                if (tcpOutStream != null)
                    tcpOutStream.close();
                if (usbInputStream != null)
                    usbInputStream.close();
                if (usbFileDescriptor != null)
                    usbFileDescriptor.close();
            } catch (IOException e) {
                Log.e(TAG,"Error closing tcpOutStream / usbInputStream /  or usbFileDescriptor: " + e.getMessage());
            }
            System.exit(0);
        }
        else {
            Log.e(TAG,"Error trying to open accessory " + accessory);
        }
    }

    /**
     * Runs on its own thread for the life of the accessory connection, copying each chunk read
     * from USB to whichever TCP client is current.
     */
    private void usbToTcpThread() {
        // Read data from USB and send it over TCP.
        byte[] buffer = new byte[0x4000];

        // Look for incoming data until the accessory is gone, forward it to TCP socket
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int numBytes = usbInputStream.read(buffer);
                // Reads the volatile field once, so the null check and the write use the same
                // stream even if the TCP side swaps or clears it meanwhile.
                DataOutputStream tcpOut = tcpOutStream;
                // A negative count is end of stream, reached when the accessory is detached; the
                // loop exits and the USB resources are closed below.
                if (numBytes < 0) {
                    // Error reading data: end of stream, the accessory is detached
                    Log.e(TAG, "Error reading data from USB.  Read 0 bytes");
                    break;
                } else if (tcpOut != null) {
                    // Check to make sure the socket is open
                    try {
                        // A failed write drops only this chunk; the reader keeps running and
                        // forwards later replies to the next client.
                        tcpOut.write(buffer, 0, numBytes);
                        Log.d(TAG, numBytes + " byte reply received from USB and forwarded to TCP.");
                    } catch (IOException ioException) {
                        // The client has disconnected meanwhile
                        Log.i(TAG, "Socket closed. Discarding " + numBytes + " byte reply from USB.");
                    }
                } else {
                    // Can't forward the reply if the TCP port isn't open
                    Log.i(TAG, "Socket closed. Discarding " + numBytes + " byte reply from USB.");
                }
            }

            // After end of stream the USB side is closed and this thread ends, while the accepting
            // loop on the other thread keeps running.
            try
            {
                if (usbInputStream != null)
                    usbInputStream.close();
                if (usbFileDescriptor != null)
                    usbFileDescriptor.close();
            }
            catch (IOException e)
            {
                Log.e(TAG,"Error closing usbInputStream or usbFileDescriptor: " + e.getMessage());
            }
        }
        catch (IOException ioException) {
            // A USB read error closes the USB side and ends the whole app process through
            // System.exit.
            ioException.printStackTrace();
            try
            {
                if (usbInputStream != null)
                    usbInputStream.close();
                if (usbFileDescriptor != null)
                    usbFileDescriptor.close();
            }
            catch (IOException e)
            {
                Log.e(TAG,"Error closing usbInputStream or usbFileDescriptor: " + e.getMessage());
            }
            System.exit(0);
        }
    }
}
