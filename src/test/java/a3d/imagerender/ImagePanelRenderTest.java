/*
 * Checks the panel against page parameters and input: start view and limits, partial panoramas,
 * mouse and key control, auto pan, quality settings, hotspots and inits. Each test opens a fresh
 * page through Page and drives it with events handed straight to the panel or with viewer
 * commands. It then reads the view's pixels or the host's printed output, and the @After method
 * closes the page.
 */
package a3d.imagerender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class ImagePanelRenderTest {

    Page page;

    @After
    public void close() {
        page.close();
    }

    double yaw() {
        return page.panel.render.getYaw();
    }

    @Test
    public void aPartialPanoramaStartsInItsCentreAndStopsAtItsEdge() throws Exception {
        page = Page.open("file", "coded.png", "panofov", "180");
        assertTrue(page.panel.render.isPartial());
        // A 180-degree panorama spans yaw 0 to 180, so the start is its middle, 90.
        assertEquals(90, yaw(), 0.01);
        // Here the 256 columns cover 180 degrees, so yaw 90 shows column 128.
        assertEquals(128, page.pixel(160, 100) >> 16 & 0xff, 2);
        // Asks for yaw 170 at the current zoom. That view would pass the picture's edge, so the
        // yaw ends at getMaxYaw.
        page.applet.viewer("gotoView(170,0," + page.panel.render.getFocalLength() + ")");
        // the view's right edge reaches the picture's last column, and no further
        page.waitFor(() -> (page.pixel(319, 100) >> 16 & 0xff) >= 250);
        assertEquals(page.panel.render.getMaxYaw(), yaw(), 0.01);
    }

    @Test
    public void theFirstViewAndItsLimitsComeFromTheParameters() throws Exception {
        page = Page.open("file", "coded2.png", "pano", "Cylinder", "pan", "30", "tilt", "10", "fov", "60",
                "panmin", "20", "panmax", "40", "tiltmin", "-15", "tiltmax", "15",
                "view_width", "200", "view_height", "150", "bgcolor", "00ff00");
        assertEquals(30, yaw(), 0.01);
        assertEquals(10, page.panel.render.getPitch(), 0.01);
        assertEquals(60, Math.toDegrees(page.panel.render.getHFOV()), 0.01);
        // The view buffer follows view_width and view_height: 200 * 150 = 30000 pixels, not the
        // 320 by 200 applet.
        assertEquals(200 * 150, page.panel.vdata.length);
        // bgcolor is read as hex RGB, so 00ff00 is Color.green.
        assertEquals(Color.green, page.panel.getBackground());
        // Pan 50 and tilt 20 lie outside 20..40 and -15..15. Of this command only the focal length
        // 300 takes effect, and yaw and pitch stay at 30 and 10.
        page.applet.viewer("gotoView(50,20,300)");
        page.waitFor(() -> page.panel.render.getFocalLength() == 300);
        assertEquals(30, yaw(), 0.01);
        assertEquals(10, page.panel.render.getPitch(), 0.01);
    }

    @Test
    public void dragTurnsAndADoubleClickReversesAutoPan() throws Exception {
        page = Page.open("file", "coded.png", "pan", "90");
        page.mouse(MouseEvent.MOUSE_ENTERED, 0, 160, 100, 0);
        assertEquals(Cursor.MOVE_CURSOR, page.panel.getCursor().getType());
        page.mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 160, 100, 1);
        // Dragging 80 pixels right of the press point keeps turning right until yaw passes 120.
        page.mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_MASK, 240, 100, 1);
        page.waitFor(() -> yaw() > 120);
        page.mouse(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_MASK, 240, 100, 1);

        page.applet.viewer("startAutoPan()");
        page.waitFor(() -> page.panel.isAutoPan);
        // Two clicks make a double click, which sets direction to -1 while auto pan runs.
        page.mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 160, 100, 2);
        assertEquals(-1, page.panel.direction);
        double y = yaw();
        page.waitFor(() -> yaw() < y - 5);
    }

    @Test
    public void keysTurnZoomAndReport() throws Exception {
        page = Page.open("file", "coded.png", "pan", "90");
        page.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        page.waitFor(() -> yaw() > 100);
        page.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        double f = page.panel.render.getFocalLength();
        page.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_PLUS, '+');
        page.waitFor(() -> page.panel.render.getFocalLength() > f * 1.2);
        page.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_PLUS, '+');

        page.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_Q, 'q');
        // processKeyEvent runs on this thread, so q has set qHIGH by the time it returns; the text
        // shows later.
        assertEquals(ImagePanelRender.qHIGH, page.panel.rQuality);
        page.waitFor(() -> page.panel.isShowString);
        assertEquals("High quality", page.panel.getStringVS());
        page.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F, 'f');
        page.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_V, 'v');
        // f and v leave the location status and the version text in the output.
        assertTrue(page.output().contains("status: Locations: pan="));
        assertTrue(page.output().contains("v." + "2.1"));
        // The release of space alone is enough to start auto pan.
        page.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE, ' ');
        assertTrue(page.panel.isAutoPan);
        page.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_R, 'r');
        assertEquals(-1, page.panel.direction);
    }

    @Test
    public void autoPanTurnsBackAtThePanLimits() throws Exception {
        // With auto set, the pan runs up from 30 towards panmax 60, and reaching it turns
        // direction to -1.
        page = Page.open("file", "coded.png", "auto", "40", "pan", "30", "panmin", "10", "panmax", "60");
        page.waitFor(() -> page.panel.direction == -1);
        assertTrue(yaw() < 60);
        double y = yaw();
        page.waitFor(() -> yaw() < y - 5);
    }

    @Test
    public void qualityCpuUsageAndFrameRateComeFromTheParameters() throws Exception {
        page = Page.open("file", "coded.png", "quality", "0", "cpu_usage", "low", "showFPS", "on");
        // quality 0 maps to qLOW, and cpu_usage low to a CPU usage of 10.
        assertEquals(ImagePanelRender.qLOW, page.panel.rQuality);
        assertEquals(10, page.panel.render.getCPUUsage());
        // showFPS on makes the panel report FPS in the status line.
        page.waitForOutput("status: FPS: ");
    }

    /** spot.png: a blue square in a white frame, which the mask #ffffff makes transparent. */
    static void spot() throws Exception {
        BufferedImage spot = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics g = spot.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 8, 8);
        g.setColor(Color.blue);
        // Blue covers pixels 2 to 5 in both directions, leaving a two-pixel white frame for the
        // mask.
        g.fillRect(2, 2, 4, 4);
        ImageIO.write(spot, "png", new File(Page.DIR, "spot.png"));
    }

    @Test
    public void hotspotsShowTheirNameAndRunTheirUrlOrCommandWhenClicked() throws Exception {
        spot();
        page = Page.open("file", "coded.png", "pan", "90",
                "hotspot0", "n'Door' x60 y60 i'spot.png' m'#ffffff' v u'next.html' t'_self'",
                "shotspot0", "n'Go' x0 y0 a40 b40 q u'viewer:gotoView(100,0,300)'");
        // the picture's pixel 64, 64 lies at the view's centre, and the hotspot's image is painted there
        page.waitFor(() -> (page.pixel(160, 100) & 0xffffff) == 0x0000ff);
        // Over the hotspot the status shows its name and the cursor turns to a hand.
        page.mouse(MouseEvent.MOUSE_MOVED, 0, 160, 100, 0);
        page.waitForOutput("status: Door");
        assertEquals(Cursor.HAND_CURSOR, page.panel.getCursor().getType());
        page.mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 160, 100, 1);
        // The url and target reach showDocument, which the host prints.
        page.waitForOutput("next.html _self");

        page.mouse(MouseEvent.MOUSE_MOVED, 0, 10, 10, 0);
        page.waitForOutput("status: Go");
        // Its url starts with viewer:, so the click runs gotoView instead of opening a document.
        page.mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 10, 10, 1);
        page.waitFor(() -> Math.abs(yaw() - 100) < 0.01);
    }

    @Test
    public void aPopupHotspotShowsWhileTheMouseIsOverIt() throws Exception {
        spot();
        page = Page.open("file", "coded.png", "pan", "90", "hotspot0", "n'Door' x60 y60 i'spot.png' m'#ffffff' p");
        // Waits for the first frame, then keeps the picture's pixel, since the popup's image is
        // not painted until the mouse is over it.
        page.waitFor(() -> page.pixel(160, 100) != 0);
        int picture = page.pixel(160, 100);
        page.mouse(MouseEvent.MOUSE_MOVED, 0, 160, 100, 0);
        page.waitFor(() -> (page.pixel(160, 100) & 0xffffff) == 0x0000ff);
        page.mouse(MouseEvent.MOUSE_MOVED, 0, 10, 10, 0);
        page.waitFor(() -> page.pixel(160, 100) == picture);
    }

    @Test
    public void initsRunsSeveralCommandsJoinedBySemicolons() throws Exception {
        page = Page.open("file", "coded.png", "inits", "viewer:gotoView(45,5,300);setQuality(0);showLocation()");
        // The location shows the gotoView values, and setQuality(0) leaves qLOW.
        page.waitForOutput("status: Locations: pan=45.0 tilt=5.0");
        assertEquals(ImagePanelRender.qLOW, page.panel.rQuality);
    }
}
