/*
 * Checks smaller input rules of the panel: zoom while a modified button is held, the FOV in
 * showLocation, the coordinate readout tied to the c key, and where an out-of-range start tilt
 * lands.
 */
package a3d.imagerender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Test;

public class ImagePanelRenderRulesTest {

    Page page;

    @After
    public void close() {
        page.close();
    }

    @Test
    public void ctrlPressZoomsInAndShiftPressZoomsOutWhileHeld() throws Exception {
        page = Page.open("file", "coded.png");
        double f = page.panel.render.getFocalLength();
        // Ctrl with button 1 keeps zooming in for as long as the button is down. The release stops
        // it before Shift reverses it.
        page.mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK, 160, 100, 1);
        page.waitFor(() -> page.panel.render.getFocalLength() > f * 1.2);
        page.mouse(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK, 160, 100, 1);
        double zoomed = page.panel.render.getFocalLength();
        page.mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK, 160, 100, 1);
        page.waitFor(() -> page.panel.render.getFocalLength() < zoomed * 0.8);
        page.mouse(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK, 160, 100, 1);
    }

    @Test
    public void showLocationGivesTheFovInDegrees() throws Exception {
        page = Page.open("file", "coded.png", "fov", "90");
        page.applet.viewer("showLocation()");
        page.waitForOutput("status: Locations: pan=0.0 tilt=0.0 fov=90.0");
    }

    @Test
    public void releasingLowerCaseCEndsTheCoordinates() throws Exception {
        page = Page.open("file", "coded.png");
        page.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_C, 'c');
        page.mouse(MouseEvent.MOUSE_MOVED, 0, 160, 100, 1);
        // Component.dispatchEvent runs the listeners on this thread, so the status line is there
        // without waiting.
        assertTrue(page.output().contains("status: Coordinates: x="));
        page.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_C, 'c');
        // Only output after this mark counts, since the earlier coordinate lines stay in it.
        int before = page.output().length();
        page.mouse(MouseEvent.MOUSE_MOVED, 0, 170, 100, 1);
        assertFalse(page.output().substring(before).contains("Coordinates"));
    }

    @Test
    public void aTiltOutsideItsLimitsStartsInTheirMiddle() throws Exception {
        page = Page.open("file", "coded.png", "tilt", "80", "tiltmin", "-20", "tiltmax", "60");
        // Tilt 80 lies above tiltmax 60, and the start is the middle of -20 and 60, which is 20.
        assertEquals(20, page.panel.render.getPitch(), 0.01);
    }
}
