/*
 * Finds UPnP media renderers over SSDP and gathers them in one shared DeviceOperator. getInstance
 * gives out a single proxy for the process and rebinds it to the latest context. startSearch
 * closes any earlier socket, opens a new one and runs search on a new thread, which sends one
 * M-SEARCH and then blocks reading answers. For each answer with a LOCATION header, add fetches
 * and parses the device description, and if the device is new it sends a broadcast that
 * DMRDeviceBrocastFactory turns into a listener call. stopEngine closes the socket, so the blocked
 * receive throws and the thread ends.
 */
package com.dorrobex.module.dlna.control;

import android.content.Context;
import android.content.Intent;

import com.dorrobex.module.dlna.control.model.DMRDeviceBrocastFactory;
import com.dorrobex.module.upnp.upnp.Device;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 投屏搜索: sends an SSDP search for media renderers to the address in the system property
 * dlna.ssdp.address (host:port, default the SSDP multicast group), reads the description behind
 * each answer's LOCATION and adds each renderer once, until stopEngine.
 */
public class AllShareProxy {
    private static final Pattern LOCATION = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)");
    private static AllShareProxy sInstance;
    private final DeviceOperator mDeviceOperator = new DeviceOperator();
    private Context mContext;
    private DatagramSocket mSocket;

    /** The one proxy; it tells of found renderers through the context given last. */
    public static synchronized AllShareProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AllShareProxy();
        }
        // The context is replaced on every call, so a search already running sends its broadcasts
        // through the newest context.
        sInstance.mContext = context;
        return sInstance;
    }

    public DeviceOperator getmDeviceOperator() {
        return mDeviceOperator;
    }

    public synchronized void startSearch() {
        // Closing first keeps at most one socket stored, and the thread of the earlier search ends
        // once its socket is closed.
        stopEngine();
        try {
            final DatagramSocket socket = new DatagramSocket();
            mSocket = socket;
            // The thread gets its socket as an argument rather than reading mSocket, so a later
            // startSearch that replaces mSocket does not change which socket this thread reads.
            new Thread(() -> search(socket)).start();
        } catch (IOException ignored) {
        }
    }

    public synchronized void stopEngine() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    private void search(DatagramSocket socket) {
        try {
            // The value must have the form host:port; the split yields the host first and the port
            // second.
            String[] address = System.getProperty("dlna.ssdp.address", "239.255.255.250:1900").split(":");
            // The HOST header always names the multicast group, even when the packet goes to
            // another address; ST limits answers to media renderers.
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: 3\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(address[0]), Integer.parseInt(address[1])));
            // One buffer is reused for every answer; each is decoded only up to its own length,
            // and an answer longer than 2048 bytes is cut off.
            byte[] buffer = new byte[2048];
            // The loop ends only through an IOException, which the close in stopEngine causes.
            while (true) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.receive(answer);
                Matcher m = LOCATION.matcher(new String(buffer, 0, answer.getLength(), StandardCharsets.US_ASCII));
                if (m.find()) {
                    add(m.group(1));
                }
            }
        } catch (IOException ignored) {
            // the socket was closed by stopEngine
        }
    }

    private void add(String location) {
        try (InputStream in = new URL(location).openStream()) {
            // The broadcast goes out only when the operator accepts a new location, so repeated
            // answers from one renderer do not wake listeners.
            if (mDeviceOperator.add(Device.parse(location, in))) {
                // setPackage keeps the broadcast inside this app.
                mContext.sendBroadcast(new Intent(DMRDeviceBrocastFactory.ACTION_DEVICE_CHANGE).setPackage(mContext.getPackageName()));
            }
        } catch (Exception ignored) {
        }
    }
}
