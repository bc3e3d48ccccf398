/*
 * Runs fake renderers for tests. start opens the shared SSDP socket and its reply thread only
 * once, and stop closes that socket when the last renderer is removed. The static list is what the
 * reply loop walks to answer a search.
 */
package com.dorrobex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a DLNA media renderer (a TV, a device): answers an SSDP search for media
 * renderers on a loopback UDP port (the system property dlna.ssdp.address), serves its
 * description over HTTP on loopback and records and prints the AVTransport actions it gets.
 * The renderers started in one process share the UDP port and each answers a search.
 */
public class DlnaRenderer {
    private static final List<DlnaRenderer> RENDERERS = new CopyOnWriteArrayList<>();
    private static final Pattern URI = Pattern.compile("<CurrentURI>(.*?)</CurrentURI>", Pattern.DOTALL);
    private static DatagramSocket sSsdp;
    private final String mName;
    private final HttpServer mHttp;
    /** The actions received, as "SetAVTransportURI uri" and "Play". */
    public final List<String> actions = new CopyOnWriteArrayList<>();

    private DlnaRenderer(String name) throws IOException {
        mName = name;
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttp.createContext("/description.xml", this::description);
        mHttp.createContext("/control", this::control);
        mHttp.start();
    }

    public static synchronized DlnaRenderer start(String name) throws IOException {
        if (sSsdp == null) {
            String[] address = System.getProperty("dlna.ssdp.address").split(":");
            sSsdp = new DatagramSocket(new InetSocketAddress(address[0], Integer.parseInt(address[1])));
            DatagramSocket socket = sSsdp;
            new Thread(() -> answer(socket)).start();
        }
        DlnaRenderer renderer = new DlnaRenderer(name);
        RENDERERS.add(renderer);
        return renderer;
    }

    public synchronized void stop() {
        mHttp.stop(0);
        RENDERERS.remove(this);
        synchronized (DlnaRenderer.class) {
            if (RENDERERS.isEmpty() && sSsdp != null) {
                sSsdp.close();
                sSsdp = null;
            }
        }
    }

    private static void answer(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                socket.receive(search);
                String text = new String(buffer, 0, search.getLength(), StandardCharsets.US_ASCII);
                if (!text.startsWith("M-SEARCH") || !text.contains("MediaRenderer")) {
                    continue;
                }
                for (DlnaRenderer renderer : RENDERERS) {
                    // The reply carries only ST, LOCATION and USN. Real UPnP devices also send
                    // headers such as CACHE-CONTROL, EXT and SERVER.
                    byte[] reply = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nLOCATION: http://127.0.0.1:"
                            + renderer.mHttp.getAddress().getPort() + "/description.xml\r\nUSN: uuid:" + renderer.mName.hashCode()
                            + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    private void description(HttpExchange exchange) throws IOException {
        reply(exchange, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + mName
                + "</friendlyName><serviceList><service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
                + "<controlURL>/control</controlURL></service></serviceList></device></root>");
    }

    private void control(HttpExchange exchange) throws IOException {
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
        String action = soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", "");
        Matcher uri = URI.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (uri.find()) {
            action += " " + uri.group(1).replace("&lt;", "<").replace("&amp;", "&");
        }
        actions.add(action);
        System.out.println("renderer " + mName + " got " + action);
        // Every action gets the same empty SOAP body. A real UPnP service answers with an
        // action-specific response element inside the Body.
        reply(exchange, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body/></s:Envelope>");
    }

    private static void reply(HttpExchange exchange, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
