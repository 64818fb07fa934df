package a3d.imagerender.renders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImageRendersTest {

    static final int W = 64, H = 48;

    /** A picture whose pixels hold their column in red and their row in green. */
    static int[] coded(int w, int h) {
        int[] p = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                p[y * w + x] = x << 16 | y << 8;
        return p;
    }

    static int[] view(ImagePanoRender r, double yaw, double pitch, int quality) {
        return view(r, W, H, 60, yaw, pitch, quality);
    }

    static int[] view(ImagePanoRender r, int w, int h, double focal, double yaw, double pitch, int quality) {
        int[] v = new int[w * h];
        r.setupViewPort(v, w, h);
        r.setFocalLength(focal);
        r.setQuality(quality);
        r.setYaw(yaw);
        r.setPitch(pitch);
        r.renderScene();
        return v;
    }

    static int column(int[] v, int x, int y) {
        return v[y * W + x] >> 16 & 0xff;
    }

    static int row(int[] v, int x, int y) {
        return v[y * W + x] >> 8 & 0xff;
    }

    /** Checks the centre column and row for yaw and pitch, and that columns grow to the right. */
    static void assertView(ImagePanoRender r, double pitch, double centreRow) {
        for (int q = 0; q <= 1; q++) {
            for (double yaw = 90; yaw <= 200; yaw += 110) {
                int[] v = view(r, yaw, 0, q);
                assertEquals("yaw " + yaw + " quality " + q, yaw * 256 / 360, column(v, W / 2, H / 2), 1.5);
                assertTrue(column(v, 0, H / 2) < column(v, W / 2, H / 2) - 10);
                assertTrue(column(v, W - 1, H / 2) > column(v, W / 2, H / 2) + 10);
            }
            // turning right brings later columns to the centre: the earlier one moves left
            int[] v = view(r, 100, pitch, q);
            assertEquals(100 * 256 / 360.0, column(v, W / 2, H / 2), 1.5);
            assertEquals("pitch " + pitch + " quality " + q, centreRow, row(v, W / 2, H / 2), 1.5);
        }
    }

    @Test
    public void sphereShowsTheColumnOfTheYawAndTheRowOfThePitch() {
        ImageSphereRender r = new ImageSphereRender();
        r.init(new Object[] {coded(256, 128)}, new int[] {256, 128});
        // 128 rows span 180 degrees, up is row 0
        assertView(r, 30, 64 - 30 * 128 / 180.0);
    }

    @Test
    public void sphereLooksOverThePoleAtHalfATurn() {
        ImageSphereRender r = new ImageSphereRender();
        r.init(new Object[] {coded(256, 128)}, new int[] {256, 128});
        for (int q = 0; q <= 1; q++) {
            // an odd width starts the middle column right at the yaw
            int[] v = view(r, W + 1, H, 60, 180, 80, q);
            // the top row looks 101.8 degrees up, 11.8 past the pole: the far side's row at 78.2 degrees
            assertEquals("quality " + q, 64 - 78.2 * 128 / 180, v[W / 2] >> 8 & 0xff, 1.5);
        }
    }

    @Test
    public void sphereScreenAndPanoCoordinatesAreInverseOnAPartialPanorama() {
        ImageSphereRender r = new ImageSphereRender();
        r.init(coded(256, 128), 256, 128, 180, 0);
        view(r, 45, 10, 0);
        float[] pano = r.getScreenToPano(10, 40);
        float[] screen = r.getPanoToScreen(pano[0], pano[1]);
        assertEquals(10, screen[0], 0.5);
        assertEquals(40, screen[1], 0.5);
    }

    @Test
    public void cylinderShowsTheColumnOfTheYawAndTheRowOfThePitch() {
        ImageCylRender r = new ImageCylRender();
        r.init(new Object[] {coded(256, 80)}, new int[] {256, 80});
        // the horizon is the middle row; a row lies tan(pitch) * 256 / 2pi from it
        assertView(r, 20, 40 - Math.tan(Math.toRadians(20)) * 256 / (2 * Math.PI));
    }

    @Test
    public void cylinderPitchedInAFullHdViewShowsTheSameRowsInBothQualities() {
        int w = 2048, h = 1024;
        int[] p = new int[w * h];
        for (int i = 0; i < p.length; i++) p[i] = (i / w) / 4 << 8;
        ImageCylRender r = new ImageCylRender();
        r.init(p, w, h);
        int[][] v = {view(r, 1920, 1080, 960, 0, 20, 0), view(r, 1920, 1080, 960, 0, 20, 1)};
        for (int i = 960; i < v[0].length; i += 1920 * 60)
            assertEquals("row " + i / 1920, v[0][i] >> 8 & 0xff, v[1][i] >> 8 & 0xff, 1);
    }

    @Test
    public void cubeShowsEachFaceInItsDirectionWithoutGaps() {
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff, 0xff00ff};
        int s = 16;
        int[] strip = new int[6 * s * s];
        for (int i = 0; i < strip.length; i++) strip[i] = colours[i % (6 * s) / s];
        ImageCubeRender r = new ImageCubeRender();
        r.init(new Object[] {strip}, new int[] {6 * s, s});
        double[][] views = {{0, 0}, {90, 0}, {180, 0}, {270, 0}, {0, 90}, {0, -90}};
        for (int q = 0; q <= 1; q++) {
            for (int f = 0; f < 6; f++) {
                int[] v = view(r, views[f][0], views[f][1], q);
                assertEquals("face " + f + " quality " + q, colours[f], v[H / 2 * W + W / 2] & 0xffffff);
            }
            // towards the corner of front, right and up: only their colours, and all three
            int[] v = view(r, 45, 30, q);
            int seen = 0;
            for (int i = 0; i < v.length; i++) {
                int f = java.util.Arrays.binarySearch(new int[] {0x00ff00, 0x00ffff, 0xff0000}, v[i] & 0xffffff);
                assertTrue("pixel " + i + " quality " + q, f >= 0);
                seen |= 1 << f;
            }
            assertEquals(7, seen);
        }
    }
}
