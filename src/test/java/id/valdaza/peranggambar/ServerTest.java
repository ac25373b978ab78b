/*
 * Gives each test class one image server on a free local port, started before its tests and
 * stopped after them. It routes the app's HTTP requests to that server through the JVM proxy
 * properties. await() is how tests wait for responses and UI changes.
 */
package id.valdaza.peranggambar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.ImageServer;

/** Starts the stand-in image server and points the app's HTTP requests at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    static HttpServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system choose a free port.
        server = ImageServer.start(0);
        useProxyPort(server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static void useProxyPort(int port) {
        // The JVM's default proxy selector reads these properties, so plain HTTP URLs are sent to
        // this port whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Runs the main looper, with the clock moving, until the condition holds. */
    static void await(BooleanSupplier condition) {
        // The limit is ten seconds, measured on the wall clock.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each step advances Robolectric's clock by 20 ms and runs the tasks that fall due on
            // the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
