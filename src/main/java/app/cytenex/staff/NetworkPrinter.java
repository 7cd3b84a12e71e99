/*
 * Talks to network receipt printers over plain TCP sockets, doing all socket work on new
 * background threads. send splits an address into host and port, writes the bytes and turns each
 * failure into a message for staff. Whether the connection had been made tells a printer that
 * never answered from one that stalled mid-print. find probes port 9100 on every host of each
 * local /24 through a 48-thread pool and reports the sorted addresses that accepted a connection.
 * Both callbacks run on the worker thread, not the main thread.
 */
package app.cytenex.staff;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/** Sends raw ESC/POS to Wi-Fi printers on port 9100 and finds them on the local network. */
final class NetworkPrinter {
    /**
     * Used when an address has no :port, and the only port find probes.
     */
    static final int PORT = 9100;

    interface Done { void result(JSONArray found); }

    private NetworkPrinter() {}

    /** Accepts a dotted IPv4 address with an optional :port. */
    static boolean validIp(String address) {
        // Each octet is limited to 0..255 with no leading zeros. The port is 1 to 5 digits and
        // 1..65535.
        if (address == null || !address.matches("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:\\d{1,5})?$")) return false;
        int colon = address.indexOf(':'), port = colon < 0 ? PORT : Integer.parseInt(address.substring(colon + 1));
        return port >= 1 && port <= 65535;
    }

    /**
     * Expects an address validIp accepted; a non-numeric port makes parseInt throw on the caller's
     * thread before any thread starts.
     */
    static void send(String ip, byte[] bytes, SunmiPrinter.Done done) {
        int colon = ip.indexOf(':');
        String host = colon < 0 ? ip : ip.substring(0, colon);
        int port = colon < 0 ? PORT : Integer.parseInt(ip.substring(colon + 1));
        new Thread(() -> {
            boolean connected = false;
            try (Socket s = new Socket()) {
                // Four seconds to connect, then eight seconds for each blocking read.
                s.connect(new InetSocketAddress(host, port), 4000);
                // Set only after connect returns, so the catches below can tell a failure to reach
                // the printer from one during the write.
                connected = true;
                s.setSoTimeout(8000);
                s.getOutputStream().write(bytes);
                s.getOutputStream().flush();
                // Waits 300 ms after flushing before reporting success and before
                // try-with-resources closes the socket; an interrupt here lands in the generic
                // catch as a dropped connection.
                Thread.sleep(300);
                done.result(true, "Printed.");
            }
            catch (SocketTimeoutException | NoRouteToHostException silent) {
                done.result(false, connected ? "The printer at " + host + " stopped answering while printing. Check it has paper and its lid is shut, then try again."
                    : "Nothing answered at " + host + ". Check the printer is switched on and on the same Wi-Fi as this phone, and that its address hasn't changed.");
            } catch (ConnectException refused) {
                // The message may be null, and String.valueOf turns that into the text null so the
                // contains checks cannot throw.
                String reason = String.valueOf(refused.getMessage());
                done.result(false, reason.contains("REFUSED")
                    ? "The device at " + host + " is on the network but doesn't take prints on port " + port + ". Check the address is the printer's."
                    : reason.contains("ENETUNREACH")
                    ? "This phone isn't on a network that can reach " + host + ". Check the phone's Wi-Fi."
                    : "Nothing answered at " + host + ". Check the printer is switched on and on the same Wi-Fi as this phone, and that its address hasn't changed.");
            }
            catch (Exception e) {
                done.result(false, connected ? "The connection to the printer at " + host + " dropped while printing. Try again."
                    : "This phone isn't on a network that can reach " + host + ". Check the phone's Wi-Fi.");
            }
        }).start();
    }

    /** Sweeps every local /24 for anything answering on 9100, waiting at most 20 seconds. */
    static void find(Done done) {
        new Thread(() -> {
            // Sweep tasks add concurrently, so the list is synchronized; iterating it still needs
            // the explicit lock taken below.
            List<String> found = Collections.synchronizedList(new ArrayList<String>());
            ExecutorService sweep = Executors.newFixedThreadPool(48);
            try {
                for (String own : ownAddresses()) {
                    String base = own.substring(0, own.lastIndexOf('.') + 1);
                    for (int host = 1; host < 255; host++) {
                        String candidate = base + host;
                        if (candidate.equals(own)) continue;
                        sweep.execute(() -> {
                            try (Socket test = new Socket()) {
                                // With 600 ms per probe and 48 threads, 254 hosts take about six
                                // rounds, roughly 3.6 seconds per /24 when nothing answers.
                                test.connect(new InetSocketAddress(candidate, PORT), 600);
                                found.add(candidate);
                            } catch (Exception closed) {
                                // Nothing there.
                            }
                        });
                    }
                }
                sweep.shutdown();
                // Probes still running after 20 seconds are not waited for, and anything they add
                // after the copy below is not reported.
                sweep.awaitTermination(20, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // Take what was found in time.
            }
            JSONArray results = new JSONArray();
            synchronized (found) {
                Collections.sort(found);
                for (String address : found) results.put(address);
            }
            done.result(results);
        }).start();
    }

    private static List<String> ownAddresses() throws Exception {
        List<String> addresses = new ArrayList<>();
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Only site-local IPv4 addresses on interfaces that are up and not loopback are kept,
            // and each one sweeps just its own /24 even on a larger private range.
            if (!nic.isUp() || nic.isLoopback()) continue;
            for (InetAddress a : Collections.list(nic.getInetAddresses())) {
                if (a instanceof Inet4Address && a.isSiteLocalAddress()) addresses.add(a.getHostAddress());
            }
        }
        return addresses;
    }
}
