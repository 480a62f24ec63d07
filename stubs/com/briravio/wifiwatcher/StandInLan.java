/*
 * Stand-in for the devices on the phone's Wi-Fi (not part of the app), on loopback addresses of
 * the stand-in subnet 127.0.0.0/29:
 *   127.0.0.1  the router: its web page on 8080
 *   127.0.0.2  this phone (nothing listens)
 *   127.0.0.3  a printer: raw printing on 9100, IPP on 631, and it answers WS-Discovery
 *   127.0.0.4  a NAS: its management ports 5000 and 5001 and a web page titled "DiskStation" on 8000
 *   127.0.0.5  a TV: answers SSDP as a UPnP MediaRenderer whose description is served on 49152,
 *              with Android debugging open on 5555
 *   127.0.0.6  a host that runs no service at all
 * Multicast cannot be had on loopback, so the app's SSDP and WS-Discovery queries are sent to the
 * hub address 127.0.0.250 (wifiwatcher.ssdp.address), where responders answer from the device's
 * own address as that device would answer the multicast group.
 */
package com.briravio.wifiwatcher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StandInLan {
    public static final String ROUTER_IP = "127.0.0.1";
    public static final String PRINTER_IP = "127.0.0.3";
    public static final String NAS_IP = "127.0.0.4";
    public static final String TV_IP = "127.0.0.5";
    public static final String SILENT_IP = "127.0.0.6";
    public static final String DISCOVERY_HUB = "127.0.0.250";

    private static final String DESCRIPTION_URL = "http://" + TV_IP + ":49152/description.xml";
    private static final String DESCRIPTION = "<?xml version=\"1.0\"?>"
            + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
            + "<minor>0</minor></specVersion><device>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
            + "<friendlyName>Living Room TV</friendlyName><manufacturer>Sony</manufacturer>"
            + "<modelName>BRAVIA 4K</modelName><UDN>uuid:5f1c7a52-0b6c-4d55-9d1e-3a8c2b7e1f00</UDN>"
            + "</device></root>";

    private static boolean started;

    private StandInLan() {}

    /** Starts every device once per JVM; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (started) return;
        StandInHttpServer.start(ROUTER_IP, 8080, page("Home-Lab Router"));
        StandInHttpServer.openPort(PRINTER_IP, 9100);
        StandInHttpServer.openPort(PRINTER_IP, 631);
        StandInHttpServer.openPort(NAS_IP, 5000);
        StandInHttpServer.openPort(NAS_IP, 5001);
        StandInHttpServer.start(NAS_IP, 8000, page("DiskStation"));
        StandInHttpServer.openPort(TV_IP, 5555);
        StandInHttpServer.start(TV_IP, 49152, (method, target, body) ->
                target.equals("/description.xml")
                        ? new StandInHttpServer.Response(200, "text/xml",
                                DESCRIPTION.getBytes(StandardCharsets.UTF_8))
                        : new StandInHttpServer.Response(404, "text/plain", new byte[0]));
        respond(1900, "M-SEARCH", TV_IP, "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                + "USN: uuid:5f1c7a52-0b6c-4d55-9d1e-3a8c2b7e1f00::urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                + "SERVER: Linux/4.19 UPnP/1.0 BRAVIA/1.0\r\n"
                + "LOCATION: " + DESCRIPTION_URL + "\r\n\r\n");
        respond(3702, "Probe", PRINTER_IP, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" "
                + "xmlns:d=\"http://docs.oasis-open.org/ws-dd/ns/discovery/2009/01\">"
                + "<e:Body><d:ProbeMatches><d:ProbeMatch><d:Types>wsdp:Device wprt:PrintDeviceType"
                + "</d:Types><d:XAddrs>http://" + PRINTER_IP + ":80/wsd</d:XAddrs>"
                + "</d:ProbeMatch></d:ProbeMatches></e:Body></e:Envelope>");
        started = true;
    }

    private static StandInHttpServer.Handler page(final String title) {
        return (method, target, body) -> StandInHttpServer.Response.html(title);
    }

    /**
     * Listens on the hub at the given UDP port and answers every query that contains the keyword
     * from the device's address, back to the port the query came from.
     */
    private static void respond(int port, final String keyword, String deviceIp, String reply)
            throws IOException {
        final DatagramSocket hub = new DatagramSocket(
                new InetSocketAddress(InetAddress.getByName(DISCOVERY_HUB), port));
        final DatagramSocket device = new DatagramSocket(
                new InetSocketAddress(InetAddress.getByName(deviceIp), 0));
        final byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
        StandInHttpServer.daemon(() -> {
            byte[] buffer = new byte[8192];
            while (true) {
                try {
                    DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                    hub.receive(query);
                    String text = new String(query.getData(), 0, query.getLength(),
                            StandardCharsets.UTF_8);
                    if (text.contains(keyword)) {
                        device.send(new DatagramPacket(answer, answer.length,
                                query.getSocketAddress()));
                    }
                } catch (IOException stopped) {
                    return;
                }
            }
        });
    }
}
