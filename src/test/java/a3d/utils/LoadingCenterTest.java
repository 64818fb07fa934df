/*
 * Serves a PNG from a local HTTP server in slow pieces and checks that LoadingCenter reads it at
 * full size. Progress must be reported between 0 and 100 along the way. A second request for a
 * name is made only when caching is off.
 */
package a3d.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;

public class LoadingCenterTest {

    @Test
    public void readsOverHttpWithProgressAndKeepsACache() throws Exception {
        BufferedImage im = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Seeded random pixels barely compress, so the PNG is large enough to span all ten pieces.
        Random random = new Random(1);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++) im.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(im, "png", png);
        byte[] bytes = png.toByteArray();

        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            // in ten slow pieces, so that the progress can be seen between them
            for (int i = 0; i < 10; i++) {
                // Piece i runs from i * n / 10 to (i + 1) * n / 10, so the last piece ends at n
                // and no byte is lost or sent twice.
                out.write(bytes, i * bytes.length / 10, (i + 1) * bytes.length / 10 - i * bytes.length / 10);
                out.flush();
                try { Thread.sleep(40); } catch (InterruptedException e) { }
            }
            exchange.close();
        });
        server.start();
        try {
            // The context / answers every path, so any name LoadingCenter asks for gets the same
            // PNG.
            LoadingCenter lc = new LoadingCenter(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html"));
            Set<Integer> seen = new TreeSet<Integer>();
            Thread poll = new Thread(() -> {
                while (!Thread.interrupted()) seen.add(lc.getProgress("pic.png"));
            });
            poll.start();
            assertEquals(200, lc.prepareImage(new java.awt.Canvas(), lc.getImage("pic.png", true)).getWidth(null));
            poll.interrupt();
            poll.join();
            assertEquals(100, lc.getProgress("pic.png"));
            // At least one reading must fall strictly between 0 and 100.
            assertTrue("progress seen: " + seen, seen.stream().anyMatch(p -> p > 0 && p < 100));

            lc.getImage("pic.png", true);
            // The second getImage for pic.png is answered from the cache, leaving one request.
            assertEquals(1, requests.get());
            lc.isUseCaches = false;
            lc.getImage("other.png", true);
            lc.getImage("other.png", true);
            // With isUseCaches false both reads of other.png go to the server, bringing the count
            // to 3.
            assertEquals(3, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
