package app.cytenex.staff;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * findNetworkPrinters sweeps every local /24, so it runs only inside a network namespace that the
 * run makes itself: one link with two addresses of 10.9.9.0/24, where NetworkSweep opens a printer.
 */
public class NetworkSweepTest {
    @Test
    public void findsNetworkPrintersInsideItsOwnNetwork() throws Exception {
        String network = "ip link add v0 type veth peer name v1 && ip addr add 10.9.9.1/24 dev v0"
                + " && ip addr add 10.9.9.2/24 dev v0 && ip link set v0 up && ip link set v1 up && exec \"$@\"";
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process sweep = new ProcessBuilder("unshare", "--net", "sh", "-c", network, "sh", java,
                "-Drobolectric.usePreinstrumentedJars=false", "-cp", classPath,
                JUnitCore.class.getName(), NetworkSweep.class.getName()).inheritIO().start();
        assertEquals(0, sweep.waitFor());
    }
}
