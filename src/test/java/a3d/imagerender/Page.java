package a3d.imagerender;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.AppletHost;

/** Test helper: generated pictures and a page with the applet, opened through the browser stand-in. */
class Page {
    static final File DIR;
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        try {
            DIR = File.createTempFile("page", "");
            DIR.delete();
            DIR.mkdirs();
            // picture column in red, row in green (2 per row), as all the panorama tests read them
            picture("coded.png", 256, 128, 0);
            picture("coded2.png", 256, 80, 0xff);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (OUT) { OUT.write(b); }
            }
        }, true));
    }

    static void picture(String name, int w, int h, int blue) throws Exception {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                im.setRGB(x, y, x << 16 | 2 * y << 8 | blue);
        ImageIO.write(im, "png", new File(DIR, name));
    }

    ImagePanelApplet applet;
    ImagePanelRender panel;
    int start;

    /** Opens a 320x200 page with the given parameter names and values, and waits for the start. */
    static Page open(String... params) throws Exception {
        StringBuilder html = new StringBuilder("<html><body><applet code=\"a3d.imagerender.ImagePanelApplet.class\" width=\"320\" height=\"200\">\n");
        for (int i = 0; i < params.length; i += 2)
            html.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
        File file = new File(DIR, "page.html");
        OutputStream o = new FileOutputStream(file);
        o.write(html.append("</applet></body></html>").toString().getBytes("UTF-8"));
        o.close();
        Page page = new Page();
        page.start = OUT.size();
        page.applet = (ImagePanelApplet) AppletHost.open(file.getPath());
        page.panel = page.applet.panel;
        // the start is over when the panel's load thread has loaded the picture and run inits
        page.waitFor(() -> page.panel.loadThread == null);
        return page;
    }

    String output() {
        synchronized (OUT) {
            return new String(OUT.toByteArray(), start, OUT.size() - start);
        }
    }

    void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The tests hand their input straight to the panel, so no native event arrives to wake the
            // event dispatch thread: now and then it sleeps through a repaint() posted from the panel's
            // render thread (seen on Java 17 under Xvfb), and the viewer waits for that paint for good.
            EventQueue.invokeLater(() -> { });
            Thread.sleep(20);
        }
    }

    void waitForOutput(String s) throws Exception {
        waitFor(() -> output().contains(s));
    }

    /** Hands the panel a mouse event, as the toolkit would. */
    void mouse(int id, int modifiers, int x, int y, int clicks) {
        panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), modifiers, x, y, clicks, false));
    }

    void key(int id, int code, char c) {
        panel.processKeyEvent(new KeyEvent(panel, id, System.currentTimeMillis(), 0, code, c));
    }

    /** The view's pixel at x, y. */
    int pixel(int x, int y) {
        return panel.vdata[y * panel.width + x];
    }

    void close() {
        applet.stop();
        applet.destroy();
        ((Frame) applet.getParent()).dispose();
    }
}
