/*
 * Holds a UPnP renderer read from its XML device description: the location it was fetched from,
 * its friendly name, and the absolute control url of its AVTransport service. cast sends two SOAP
 * POSTs to that url. SetAVTransportURI goes first, and Play follows only if the first got status
 * 200. cast returns true only when both got 200. The requests block the calling thread.
 */
package com.dorrobex.module.upnp.upnp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 渲染设备: its name and AVTransport control url, read from its description; casting sends
 * SetAVTransportURI, then Play.
 */
public class Device {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private final String mLocation;
    private final String mFriendlyName;
    private final String mControlUrl;

    private Device(String location, String friendlyName, String controlUrl) {
        mLocation = location;
        mFriendlyName = friendlyName;
        mControlUrl = controlUrl;
    }

    /** Reads a device description fetched from location; relative urls are taken from there. */
    public static Device parse(String location, InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        String controlUrl = null;
        NodeList services = root.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            // Any AVTransport version matches. If several services match, the last one wins; if
            // none match, the control url stays null.
            if (text(service, "serviceType").startsWith("urn:schemas-upnp-org:service:AVTransport:")) {
                controlUrl = new URL(new URL(location), text(service, "controlURL")).toString();
            }
        }
        // friendlyName is searched across the whole document, so the first one found in document
        // order is used.
        return new Device(location, text(root, "friendlyName"), controlUrl);
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        // A missing tag gives an empty string, and text is trimmed, so " Den TV " reads as "Den
        // TV".
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    public String getLocation() {
        return mLocation;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }


    /** Sends url to the renderer and starts it; false when the renderer refuses or can't be reached. */
    public boolean cast(String url) {
        // The url is escaped for the XML body, so ?x=1&y=2 is sent as ?x=1&amp;y=2. The & is
        // replaced first so that the &lt; added next isn't escaped again.
        String uri = url.replace("&", "&amp;").replace("<", "&lt;");
        // The && short-circuits, so Play is sent only after SetAVTransportURI was accepted.
        return action("SetAVTransportURI", "<CurrentURI>" + uri + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")
                && action("Play", "<Speed>1</Speed>");
    }

    private boolean action(String name, String arguments) {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + name + " xmlns:u=\""
                + AV_TRANSPORT + "\"><InstanceID>0</InstanceID>" + arguments + "</u:" + name + "></s:Body></s:Envelope>";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mControlUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The header is the quoted service type and action name joined by '#'.
            connection.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + name + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Only status 200 counts as success. Any exception, including one from a null control
            // url, gives false.
            boolean ok = connection.getResponseCode() == 200;
            connection.disconnect();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }
}
