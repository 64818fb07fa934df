/*
 * Runs the applet end to end through Page. It checks the start state and the rendered pixels, then
 * sends commands through viewer as a page script would. It also switches panoramas and checks
 * teardown and a failed load.
 */
package a3d.imagerender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import a3d.imagerender.renders.ImageCubeRender;
import a3d.imagerender.renders.ImageCylRender;
import a3d.imagerender.renders.ImageSphereRender;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImagePanelAppletTest {

    @Test
    public void startsRendersTakesCommandsAndReleasesOnDestroy() throws Exception {
        Page page = Page.open("file", "coded.png", "pan", "90");
        assertEquals(ImagePanelRender.L_OK, page.panel.lStatus);
        assertTrue(page.panel.render instanceof ImageSphereRender);
        // pan 90 of 360 is column 64 of 256, tilt 0 the middle row
        assertEquals(64, page.pixel(160, 100) >> 16 & 0xff, 2);
        // Green holds twice the row, and the middle of 128 rows is row 64, so the value is 128.
        assertEquals(128, page.pixel(160, 100) >> 8 & 0xff, 4);

        page.applet.viewer("gotoView(135,0,300);showLocation()");
        // viewer runs the commands on another thread, so the output is awaited rather than read at
        // once.
        page.waitForOutput("status: Locations: pan=135.0 tilt=0.0");
        // Pan 135 of 360 lies at column 96 of 256.
        page.waitFor(() -> Math.abs((page.pixel(160, 100) >> 16 & 0xff) - 96) <= 2);

        page.applet.destroy();
        assertEquals(ImagePanelRender.L_FAIL, page.panel.lStatus);
        assertNull(page.panel.render);
        page.close();
    }

    @Test
    public void nextPanoLoadsEachPanoramasOwnFileAndRenderer() throws Exception {
        BufferedImage strip = new BufferedImage(6 * 16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < strip.getWidth(); x++)
            for (int y = 0; y < 16; y++) strip.setRGB(x, y, 0x123456);
        ImageIO.write(strip, "png", new File(Page.DIR, "strip.png"));
        Page page = Page.open("file", "coded.png", "numpano", "3",
                "pano0.title", "First", "pano1.title", "Cube",
                "pano1.file", "strip.png", "pano1.pano", "Cube",
                "pano2.file", "coded2.png", "pano2.pano", "a3d.imagerender.renders.ImageCylRender");
        // The third panorama has no title, so its name is its prefix and index.
        assertArrayEquals(new String[] {"First", "Cube", "pano2"}, page.panel.getPanoNames());

        page.applet.viewer("nextPano()");
        page.waitFor(() -> page.panel.render instanceof ImageCubeRender && page.panel.lStatus == ImagePanelRender.L_OK);
        // The strip is one colour, so whichever face the view hits gives exactly 0x123456.
        assertEquals(0x123456, page.pixel(160, 100) & 0xffffff);

        page.applet.viewer("nextPano()");
        page.waitFor(() -> page.panel.render instanceof ImageCylRender && page.panel.lStatus == ImagePanelRender.L_OK);
        // coded2.png carries blue 0xff and coded.png none, so full blue shows that the third
        // panorama's own file is on screen.
        assertEquals(0xff, page.pixel(160, 100) & 0xff);
        page.close();
    }

    @Test
    public void aMissingPictureEndsInTheFailedState() throws Exception {
        // No file of this name is ever written to Page.DIR.
        Page page = Page.open("file", "missing.png");
        assertEquals(ImagePanelRender.L_FAIL, page.panel.lStatus);
        page.close();
    }
}
