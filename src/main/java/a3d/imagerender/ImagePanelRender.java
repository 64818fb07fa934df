/*
 * Shows an interactive panorama inside an AWT panel. Settings come from a Hashtable of parameters,
 * where per-pano keys override global ones. The source image is loaded into an int pixel array and
 * handed to a projection renderer chosen by reflection. The renderer fills a viewport pixel array,
 * which an image producer turns into the image drawn in the double-buffered paint. Every thread
 * runs this same run() and branches on which thread it is: loader, progress, show loop or label
 * flash; any other thread's name is run as a command string. Mouse and keys only set target
 * velocities, which the show loop smooths into speeds and applies once per painted frame.
 */
package a3d.imagerender;

import a3d.imagerender.renders.ImagePanoRender;
import a3d.utils.LoadingCenter;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Panel that owns all viewer state. paint, Render, Estimate, start, stop and gotoView synchronize
 * on the panel. Fields such as movx, lStatus and painting are read and written by the loader,
 * progress and show threads as well as by the AWT event thread. The applet field must be assigned
 * before init(Hashtable) is called, because init reads the applet's document base.
 */
public class ImagePanelRender extends Panel implements Runnable, ImageObserver {

    public static final String VERSION = "2.1 Pro Demo";

    // error flags for status
    public static final int ERRORIN = 1;
    /**
     * ERRORIN is OR-ed into status when init gets no table. ERROR_CNF is assigned outright,
     * replacing earlier bits, when the render class cannot be loaded or built.
     */
    public static final int ERROR_CNF = 2;

    // for progress bar
    int bar_x = -1;
    /**
     * Negative or zero geometry values mean "derive it" in paintProgressBar, which then stores the
     * derived value back. With width 400 and height 300, bar_x becomes 100, bar_y 225 and
     * bar_width panox + 200.
     */
    int bar_y = -1;
    int bar_width = -1;
    int bar_height = 10;
    int bar_show = 0;
    Color bar_color;
    
    /**
     * Load state of the current pano. It starts as L_WAIT and becomes L_OK once switchPano has set
     * up the source. It becomes L_FAIL when the image fails to load, on an exception or in
     * destroy. Input handlers ignore events unless it is L_OK, and the progress thread loops only
     * while it is L_WAIT.
     */
    protected static final int L_FAIL = -1;      //load fail
    protected static final int L_WAIT = 0;       //unload
    protected static final int L_OK = 1;         //ok

    // for render
    public static final int CYLINDERRENDER = 2;
    /**
     * Projection codes chosen by initRender from the "pano" parameter. Any value other than
     * Sphere, Cylinder or Cube becomes CUSTOMRENDER, and the parameter text is then used as the
     * class name.
     */
    public static final int SPHERERENDER = 1;
    public static final int CUBERENDER = 4;
    public static final int CUSTOMRENDER = 8;
    private int rStatus;

    /**
     * setRenderQuality maps qHIGH and qNORMAL to themselves and every other value to qLOW.
     * toggleQuality adds one, so the cycle runs low, normal, high and back to low.
     */
    public static final int qLOW = 0;
    public static final int qNORMAL = 1;
    public static final int qHIGH = 2;


    /**
     * rQuality is the requested quality and curRQuality is the last one EstimateQuality handed to
     * the render. rCPUUsage is set from "cpu_usage": high gives 0, low 10, lowest 20, and anything
     * else 5.
     */
    int rQuality = 1;
    int rCPUUsage = 5;
    int rFX = 0;
    int curRQuality = 1;
    int curRFX = 0;

    // for motion
    double LocalFPS;
    /**
     * Target velocities in degrees per second, set by input and command methods. They are not
     * applied directly; EstimateFrameMotion eases the actual speeds toward them.
     */
    double movx, movy, zoomStep;

    /**
     * Speeds actually applied per frame by allowRender. They are integrated from the targets above
     * and damped by Viscosity.
     */
    double YawSpeedDeg, PitchSpeedDeg, ZoomSpeed;
    double Viscosity;
    /**
     * Yaw limits are kept in the 0 to 360 range. The focal length limits are derived from the FOV
     * limits in initSource; MinFocalLength corresponds to MaxFOV.
     */
    double MaxYaw, MinYaw, MaxPitch, MinPitch, MaxFOV, MinFOV, MaxFocalLength, MinFocalLength;
    double MouseSen;
    double MaxPitchSpeed, MaxYawSpeed;
    /**
     * Timing state for EstimateFrameTime. MinTimeDelta is set from the measured clock granularity
     * and caps the per-frame time used in the FPS ratio.
     */
    long LocalStartTime;
    int LocalFramesCount;
    long LocalDelta, LocalMinTime = 54, MinTimeDelta = 10;
    long LastTime;

    // for display
    int width, height;
    /**
     * pwidth and pheight are the preferred size given to the constructor. width and height are the
     * viewport actually rendered, and view_width with view_height can override them. iwidth and
     * iheight are the decoded source image size, which may be smaller than the file if
     * getImageData had to scale it.
     */
    int pwidth, pheight;
    int iwidth, iheight;
    int panox = 0, panoy = 0;

    // error flags (ERRORIN, ERROR_CNF)
    public int status;

    //for run
    boolean is_destroyed = false;

    //for panorama
    public Applet applet;

    //for thread
    int tSleep = 5;
    boolean painting = false;

    Image image = null;
    /**
     * vdata is the width*height viewport buffer the render writes into and screen hotspots are
     * drawn over. dat is the iwidth*iheight source panorama passed to render.init; hotspots
     * painted by DrawHSImage are stamped into it, and HideHSImage restores the saved background
     * from buf_data.
     */
    int vdata[] = null;
    int dat[] = null;
    Image aImage = null;
    int ai_x = 0,  ai_y = 0; // substitution image
    /**
     * Producer built in initData with a 32-bit direct color model that uses RGB masks and no
     * alpha. Render hands it vdata each frame, and the image created from it is what paint draws.
     */
    ImagePanelProducer source = null;
    Image offImage = null;
    ImagePanoRender render = null;
    /**
     * hs are panorama hotspots, placed in panorama coordinates. shs are screen hotspots in
     * viewport coordinates; hit testing checks them first and they are drawn over vdata every
     * frame. Both arrays stay null when no such parameters exist.
     */
    HotSpot[] hs, shs;
    int panoNum = 0;         // current panorama index
    /**
     * Created in init from the applet's document base. Every image load, prepare and progress
     * query goes through it.
     */
    LoadingCenter lc; // loader
    Hashtable p;
    Graphics offGraphics = null;
    int[] defHS_data;

    /**
     * All four threads run this object's run(), which branches on which of these references
     * matches the current thread. Setting a reference to null therefore makes its loop stop or
     * branch differently.
     */
    Thread showThread = null,  loadThread = null,  progressThread = null, showStringThread = null; // showing, loading
    boolean isShow;
    boolean isShowFPS = false;
    double panofov = 0, panotilt = 0;
    int numpano = 1;

    /**
     * The show loop starts only after switchPano sets L_OK.
     */
    public int lStatus = L_WAIT;          // load status L_OK

    /**
     * Reads the current pano's viewing parameters. It is called from switchPano after
     * resetProperty, so a missing MouseSen keeps the reset value of 10. It loads the wait image
     * before the progress bar settings, and builds hotspots last because percentage positions need
     * width, height and the loader.
     */
    protected final boolean initParameter() {
        isShowFPS = getParameter("showFPS").equalsIgnoreCase("on");
        MouseSen = getValue(getParameter("MouseSen"), MouseSen);
        
        // The sign of "auto" picks the pan direction and its magnitude is the speed. For auto=-15
        // this gives isAuto true, direction -1 and autoYawSpeed 15.
        autoYawSpeed = getValue(getParameter("auto"), 0);
        isAuto = autoYawSpeed != 0;
        
        if (autoYawSpeed < 0)
        	direction = -1;
        else
        	direction = 1;

        autoYawSpeed = Math.abs(autoYawSpeed);

        MaxPitch = getValue(getParameter("tiltmax"), 90);
        MinPitch = getValue(getParameter("tiltmin"), -90);
        MaxYaw = getValue(getParameter("panmax"), 180);
        MinYaw = getValue(getParameter("panmin"), -180);

// if value of yaw is negative
        MaxYaw = MaxYaw < 0 ? MaxYaw + 360 : MaxYaw;
        MinYaw = MinYaw < 0 ? MinYaw + 360 : MinYaw;

        MaxFOV = getValue(getParameter("fovmax"), 165);
        MinFOV = getValue(getParameter("fovmin"), 15);
        // When either value is non-zero, initData passes both to render.init as two extra int
        // dimensions.
        panofov = getValue(getParameter("panofov"), 0.0);
        panotilt = getValue(getParameter("panotilt"), 0.0);

        loadAltImage();
        bar_x = getValue(getParameter("bar_x"), -1);
        bar_y = getValue(getParameter("bar_y"), -1);
        bar_width = getValue(getParameter("bar_width"), -1);
        bar_height = getValue(getParameter("bar_height"), 10);
        bar_show = getValue(getParameter("bar_show"), 1);

        // Hex RGB such as "336699". A missing or malformed value makes parseInt throw, and the bar
        // falls back to dark gray.
        try {
            bar_color = new Color(Integer.parseInt(getParameter("barcolor"), 16));
        } catch (Exception e) {
            bar_color = Color.darkGray;
        }
        
        // Requests a paint so the wait image and progress bar appear while the rest loads.
        repaint();

        // init hotspots
        int n = getNumParam("shotspot");

        // Arrays are allocated only when at least one indexed parameter exists. With n of 0,
        // initHotSpot loops zero times and the array stays null from resetProperty.
        if (n > 0) {
            shs = new HotSpot[n];
        }

        initHotSpot(shs, "shotspot", n);
        n = getNumParam("hotspot");

        if (n > 0) {
            hs = new HotSpot[n];
        }

        initHotSpot(hs, "hotspot", n);
        return true;
    }

    public String[] getEnumerateParameter() {
        String[] pnames = {"pano"};

        return pnames;
    }

    /**
     * Counts consecutive indexed keys s0, s1 and so on, stopping at the first gap. With hotspot0,
     * hotspot1 and hotspot3 the result is 2. Because getParameter hides global hotspot keys for
     * panoNum > 0, global hotspots reach only pano 0, while global shotspots reach every pano.
     */
    int getNumParam(String s) {
        int n = 0;

        while (getParameter(s + n) != null) {
            n++;
        }

        return (n);
    }

    /**
     * Fills h[0..n-1], each from parameter name+i. It relies on the caller having allocated h
     * whenever n > 0.
     */
    void initHotSpot(HotSpot h[], String name, int n) {
        String str;

        for (int i = 0; i < n; i++) {
            str = getParameter(name + i);
            h[i] = new HotSpot();
            initHS(h[i], str, name);

        }
    }

    /**
     * Parses one hotspot definition made of space-separated tokens. The first letter of each token
     * selects a field; numbers follow the letter directly, and text values sit in single quotes. A
     * quoted value is cut past its closing quote before the skip to the next space, so quoted
     * names may contain spaces. For "x100 y50 n'Door' u'page.html'" the result is x=100, y=50,
     * name Door and url page.html. Any exception, such as a missing quote or a bad number, is
     * logged, and fields already set are kept.
     */
    void initHS(HotSpot h, String s, String hsName) {
        if (h == null || s == null) {
            return;
        }

        try {
            s = s.trim();
            int ind = 0;
            int w = -1,  h1 = -1;
            String imageUrl = null,  maskUrl = null;
            do {
            // Letters not listed below change nothing; the loop just moves to the next token.
            switch (s.charAt(0)) { // case name hotspot

                // Takes the text between the first quote and the next one, then drops everything
                // up to and including the closing quote.
                case 'n':  // name
                    ind = s.indexOf("'") + 1;
                    ind = s.indexOf("'", ind);
                    h.name = s.substring(s.indexOf("'") + 1, ind);
                    s = s.substring(ind + 1);
                    break;
                    
                case 'x':  // x=number
                    h.x = getStartInteger(s.substring(1));
                    break;
                case 'y':  // y=number
                    h.y = getStartInteger(s.substring(1));
                    break;
                // A number outside 0 to 100 is stored as 0. The stored value is converted to a
                // pixel position after parsing.
                case 'X':  //	X=number%
                    if (getStartInteger(s.substring(1)) >= 0 && getStartInteger(s.substring(1)) <= 100) {
                        h.X = getStartInteger(s.substring(1));
                    } else {
                        h.X = 0;
                    }
                    break;
                case 'Y':  //	Y=number%
                    if (getStartInteger(s.substring(1)) >= 0 && getStartInteger(s.substring(1)) <= 100) {
                        h.Y = getStartInteger(s.substring(1));
                    } else {
                        h.Y = 0;
                    }
                    break;
                case 'u':
                    ind = s.indexOf("'") + 1;
                    ind = s.indexOf("'", ind);
                    h.url = s.substring(s.indexOf("'") + 1, ind).trim();
                    s = s.substring(ind + 1);
                    break;

                case 't':
                    ind = s.indexOf("'") + 1;
                    ind = s.indexOf("'", ind);
                    h.target = s.substring(s.indexOf("'") + 1, ind).trim();
                    s = s.substring(ind + 1);
                    break;

                case 'v':  // visible
                    h.isVisible = true;
                    break;

                case 'p':  // popup
                    h.isPopupVisible = true;
                    break;

                case 'q':	// always visible
                    h.isVisible = true;
                    h.isAlwaysVisible = true;
                    break;

                // Kept in locals and applied at the end as h.w and h.h. The hit test uses those
                // fields as exclusive right and bottom edges, not as sizes.
                case 'A':
                case 'a':  //	width
                    w = getStartInteger(s.substring(1));
                    break;

                case 'B':
                case 'b':  // height
                    h1 = getStartInteger(s.substring(1));
                    break;

                // Alpha for arrayAlphaCopy: 0.5 blends half and half, 1 or more copies opaque.
                // paintHotSpot skips a hotspot whose value is 0.
                case 'l':   // transparency
                    h.transparency = getStartDouble(s.substring(1));
                    break;

                case 'i': // i'image.ext'
                	{
                		int from = s.indexOf("'") + 1;
                    	int to = s.indexOf("'", from);
                    	imageUrl = s.substring(from, to).trim();
                    	s = s.substring(to + 1);
                    }
                    break;

                // "m'#rrggbb'" makes pixels of that color in the hotspot's own image transparent.
                // "m'file'" uses a separate mask image. A bare "m" only sets isShape.
                case 'm':
                    h.isShape = true;

                    if (s.length() > 1) {
                        int from = s.indexOf("'") + 1;

                        if (from < 0) {
                            try {
                                h.mask_color = Integer.parseInt(getParameter(s), 16);
                            } catch (Exception e) {}
                        } else {
                            int to = s.indexOf("'", from);
                            maskUrl = s.substring(from, to).trim();
                            s = s.substring(to + 1);
                        }
                    }
                    break;

            }		// switch

            // next parameter
            if ((ind = s.indexOf(' ')) != -1) {
                // Moves to the text after the next space. When no space is left, ind is -1 and the
                // do-while ends.
                s = s.substring(ind + 1);
            }
        } while (ind != -1);
        
        // An image value beginning with a viewer command prefix is stored as the url instead of
        // loaded. isOverUrl then makes hsAllocate run that command when the pointer first enters
        // the hotspot. Any other value is loaded and its pixels and size become the hotspot's
        // picture.
        if (imageUrl != null) { // image
            if (imageUrl.startsWith("ptviewer:") || imageUrl.startsWith("viewer:")) { //
                h.url = imageUrl;
                h.isOverUrl = true;
            } else { // hotspot image
                Image  img = lc.getImage(imageUrl);

                lc.prepareImage(this, img);
                h.data = getImageData(img);
                h.size = new Dimension(img.getWidth(null),img.getHeight(null));
            }
        }

        // For a color mask, tmpData is h.data itself, so each pixel is compared with the mask
        // color in place. An image mask is loaded separately, and it becomes the hotspot's pixels
        // when no picture was given.
        if (h.isShape) {
            int[] tmpData = null;

            if (maskUrl.startsWith("#")) { // #aabbcc
                h.mask_color = Integer.parseInt(maskUrl.substring(1), 16);
                tmpData = h.data;
            } else { // maskUrl
            	Image img = lc.getImage(maskUrl);
                lc.prepareImage(this, img);
                tmpData = getImageData(img);

                // apply mask
                if (tmpData != null && h.data == null) {
                    h.data = tmpData;
                    h.size = new Dimension(img.getWidth(null),img.getHeight(null));
                    h.transparency = 0; // mask is shown
                }
            }

            if (tmpData != null) {
                h.isShape = true;
                if (h.w == 0) {
                    h.isShapeMouse = true;
                }

                // Sets the 0x0f000000 flag on each pixel whose mask entry differs from mask_color.
                // The shaped hit test and arrayAlphaCopy look only at flagged pixels.
                makeTransImage(h.data, tmpData, h.mask_color);
            }

        }

        // x,y given in percent
        if (h.X != -1) {
            if (hsName.equals("hotspot")) {
                String img = getParameter("file");
                Image  img1=null;
                if(lc != null && (img1 = lc.getImage(img,true)) != null) {
                    if(!is_destroyed) lc.prepareImage(this, img1);
                }
                if(is_destroyed || img1 == null) j_out("A3D PV E: Image "+img+" is not found.");
   
                Dimension d = new Dimension(0,0);
                getImageData(img1,d);
                iwidth = d.width;
                iheight = d.height;
                h.x = getAbsolutCoord(iwidth - h.size.width, h.X);

            } else {
                h.x = getAbsolutCoord(width - h.size.width, h.X);
            }
        }
        if (h.Y != -1) {
            if (hsName.equals("hotspot")) {
                String img = getParameter("file");
                Image  img1=null;
                if(lc != null && (img1 = lc.getImage(img,true)) != null) {
                    if(!is_destroyed) lc.prepareImage(this, img1);
                }
                if(is_destroyed || img1 == null) j_out("A3D PV E: Image "+img+" is not found.");
       
                Dimension d = new Dimension(0,0);
                getImageData(img1,d);
                iwidth = d.width;
                iheight = d.height;
                h.y = getAbsolutCoord(iheight - h.size.height, h.Y);
            } else {
                h.y = getAbsolutCoord(height - h.size.height, h.Y);
            }
        }

        // An explicit a or b value is stored as the edge. Otherwise the edge is derived from
        // position plus picture size, so x=1950 with width 100 gives h.w = 2050.
        if (w == -1 && h.size != null) {
            h.w = h.x + h.size.width;
        } else if (w != -1) {
            h.w = w;
        }

        if (h1 == -1 && h.size != null) {
            h.h = h.y + h.size.height;
        } else if (h1 != -1) {
            h.h = h1;
        }
        } catch (Exception e) {
            j_out("A3D PV E: Lexical hotspot error.");
        }

    }

    /**
     * Scales the first argument, the span, by the second divided by 100 and rounds. For example,
     * (3900, 50) gives 1950.
     */
    int getAbsolutCoord(float percent, float value) {
        return (Math.round(percent / 100 * value));
    }

    /**
     * Parses the token up to the first space, so "0.5 x10" gives 0.5. Non-numeric text throws, and
     * initHS catches it.
     */
    double getStartDouble(String s) {
        int ind = s.indexOf(' ');
        if (ind == -1) {
            ind = s.length();
        }

        return (Double.valueOf(s.substring(0, ind)).doubleValue());
    }

    /**
     * Same scan as getStartDouble, but integer only: "100 y50" gives 100, and "=100" or "1.5"
     * throws.
     */
    int getStartInteger(String s) {
        int ind = s.indexOf(' ');
        if (ind == -1) {
            ind = s.length();
        }

        return (Integer.parseInt(s.substring(0, ind)));
    }

    

    // move
    int direction = 1;
    /**
     * direction is +1 or -1 and multiplies the auto-pan speed. isAuto asks for panning at load
     * time, and isAutoPan tells whether panning is running now. is_max_min_rendered records that
     * one frame has already been rendered at a yaw limit.
     */
    boolean isAuto = false;
    boolean isAutoPan;
    int autoYawSpeed = 10;
    boolean isShowCoord = false;
    private boolean is_max_min_rendered = false;

    /**
     * Reduces any value to its sign, with zero counted as positive.
     */
    public void setDirection(int d) {

        direction = d < 0 ? -1 : 1;
    }

    public void SetDirection(int d) {
        setDirection(d);
    }

    // for hotspot
    boolean isHSDown = false;
    /**
     * Clears isHSDown before hit testing. hsActivate sets it again if a hotspot fires, and
     * processMouseEvent checks it to skip drag and zoom handling.
     */
    void hsDown(int x, int y) {
        isHSDown = false;
        hsAllocate(x - panox, y - panoy, true);
    }

    /**
     * Checks screen hotspots first, in viewport coordinates, then panorama hotspots. It returns
     * the topmost hit, or null.
     */
    HotSpot hsAllocate(int x, int y, boolean activate) {
        HotSpot chosen = hsAllocate(x, y, shs, activate, true);

        if (chosen == null) {
            chosen = hsAllocate(x, y, hs, activate, false);
        }
        return chosen;
    }

    HotSpot hsAllocate(int x, int y) {
        return hsAllocate(x, y, false);

    }

    /**
     * isHSDown is set before the command runs, so a press that opens a link or runs a viewer
     * command is not treated as the start of a drag.
     */
    void hsActivate(HotSpot h) {
        isHSDown = true;
        runCommand(h.url, h.target);
    }

    /**
     * Walks the array from the last entry to the first, so later entries count as on top; chosen
     * ends up as the first hit met, the highest index. The loop does not stop at a hit: every
     * hotspot under the point shows its popup and, when activating, runs its command. Hotspots the
     * point has left are flagged off and their popups hidden.
     */
    HotSpot hsAllocate(int x, int y, HotSpot[] h, boolean activate,boolean isPopup) {
        
        if (h == null || h.length<1) {
            return null;
        }

        HotSpot chosen = null;
        HotSpot resh = null;
        int xx = x,  yy = y,  hx,  hy,  hw,  hh;
        int sx = x,  sy = y;

        // Wrapped panorama hotspots are tested in panorama coordinates, so the point is mapped
        // once here. A null result means the point is outside the panorama and nothing can match.
        if (!isPopup) {
        float[] f = render.getScreenToPano(x, y);

        if (f == null) return null;

        xx = (int) f[0];
        yy = (int) f[1];
        }

        for (int i = h.length-1; i>=0; i--) {
            hx = h[i].x;
            hy = h[i].y;
            hw = h[i].w;
            hh = h[i].h;
            // An unwrapped hotspot is projected to the screen and centered on its anchor point,
            // and the test box is rebuilt from its picture size. Its stored w and h are not used
            // here.
            if (!h[i].isWrapped && !isPopup) {
                x = sx;
                y = sy;
                float[] f = render.getPanoToScreen(h[i].x, h[i].y);

                if (f == null) {
                    continue;
                }

                hx = (int) f[0] - h[i].size.width / 2;
                hy = (int) f[1] - h[i].size.height / 2;
                hw = hx + h[i].size.width;
                hh = hy + h[i].size.height;
            } else if(!isPopup) {
                x = xx;
                y = yy;
            }
            // Edges are exclusive. A hotspot neither visible nor marked popup-visible cannot be
            // hit at all.
            if ((!h[i].isVisible && !h[i].isPopupVisible) || x <= hx || x >= hw || y <= hy || y >= hh) {
                // when is out from mouse
                if (h[i].isOverMouse) {
                    if (h[i].isPopupVisible) {
                        if (isPopup) HideSHSImage(i);
                        else HideHSImage(i);
                    }
                    
                    h[i].isOverMouse = false;
                }
                continue;
            }

            if (h[i].isShapeMouse) {

                // Row-major index into the hotspot picture. With size.width 40, hx 20, hy 10 and
                // the point (25,13), the index is 3*40+5 = 125.
                int offset = (y - hy) * h[i].size.width + (x - hx);

                if ((h[i].data[offset] & 0xf000000) == 0xf000000) {
                    resh = h[i];
                }
            } else {
                resh = h[i];
            }


            if (chosen == null) {
                chosen = resh;
            }

            // isOverMouse stops the popup from being redrawn and hover commands from firing again
            // on every move, until the pointer leaves.
            if (resh != null) {
                // show pop-up
                if (h[i].isPopupVisible && !resh.isOverMouse) {
                    if (isPopup) DrawSHSImage(i);
                    else DrawHSImage(i);
                    resh.isOverMouse = true;
                }

                // start url
                if (activate || (resh.isOverUrl && !resh.isOverMouse)) {
                    hsActivate(resh);
                    resh.isOverMouse = true;
                }

                resh = null;
            }
        }
        return chosen;
    }

    /**
     * Last status text shown. hsMove compares against it so showStatus is called only when the
     * text changes.
     */
    String hsStatus = null;

    /**
     * Runs for each mouse move. It optionally reports panorama coordinates, then hit-tests without
     * activating, sets a hand cursor over a hotspot and a move cursor elsewhere, and shows the
     * hotspot name in the status bar.
     */
    void hsMove(int x, int y) {

        if (render == null) return;

        if (isShowCoord) {
            float[] f = render.getScreenToPano(x, y);

            if (f != null) showCoordLocation((int) f[0], (int) f[1]);
        }

        HotSpot h = hsAllocate(x - panox, y - panoy);
        String m = null;

        // change cursor
        if (h != null) {
            if (getCursor().getType() != Cursor.HAND_CURSOR) {
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            m = h.name;
        } else {
            if (getCursor().getType() != Cursor.MOVE_CURSOR) {
                setCursor(new Cursor(Cursor.MOVE_CURSOR));
            }
        }

        // The status is cleared once when leaving a hotspot, not on every move outside one.
        if (m == null && hsStatus != null) {
            showStatus("");
        } else if (m != null && !m.equals(hsStatus)) {
            showStatus(m);
        }

        hsStatus = m;
    }

    /**
     * Hides each hotspot without its own repaint, then renders once for the whole batch.
     */
    public void hideHS() {

        if (hs.length == 0) {
            return;
        }

        for (int i = 0; i < hs.length; i++) {
            HideHSImage(i, false);
        }

        repaintRender();
    }

    public void hideSHS() {
        if (shs.length == 0) {
            return;
        }

        for (int i = 0; i < shs.length; i++) {
            HideSHSImage(i, false);
        }
        repaintRender();
    }

    public void showHS() {

        if (hs.length == 0) {
            return;
        }

        for (int i = 0; i < hs.length; i++) {
            DrawHSImage(i);
        }
        repaintRender();
    }

    public void showSHS() {
        if (shs.length == 0) {
            return;
        }

        for (int i = 0; i < shs.length; i++) {
            DrawSHSImage(i, false);
        }
        repaintRender();
    }

    /**
     * Only hotspots whose isToggled() is true change. The scene is rendered again only if at least
     * one did.
     */
    public void toggleHS() {
        boolean r = false;
        for (int i = 0; i < hs.length; i++) {
            r |= ToggleHSImage(i,false);
        }
        if (r) repaintRender();
    }

    public void toggleSHS() {
        boolean r = false;
        for (int i = 0; i < shs.length; i++) {
            r |= ToggleSHSImage(i,false);
        }
        if (r) repaintRender();
    }

    /**
     * invokeMethod looks methods up by exact, case-sensitive name, so these capitalized forms let
     * commands use either spelling.
     */
    public void HideHS() {
        hideHS();
    }

    public void HideSHS() {
        hideSHS();
    }

    public void ShowHS() {
        showHS();
    }

    public void ShowSHS() {
        showSHS();
    }

    public void ToggleHS() {
        toggleHS();
    }

    public void ToggleSHS() {
        toggleSHS();
    }

    /**
     * Stopping zeroes every target through doAutoPan(0,0,1). Starting sets only the yaw target:
     * with MouseSen 10, autoYawSpeed 15 and direction -1, movx becomes -150. A speed of 0 falls
     * back to 5, giving 50 for direction 1.
     */
    public void autoPan(boolean isPan) {
        if (!isPan) {
            isAutoPan = false;
            doAutoPan(0, 0, 1);
        } else {
            isAutoPan = true;
            movx = direction * MouseSen * Math.abs((autoYawSpeed == 0 ? 5 : autoYawSpeed));
        }
    }

    public void autoPan() {
        autoPan(!isAutoPan);
    }

    /**
     * Flips the direction only when panning is already running. Otherwise it starts panning in the
     * current direction.
     */
    public void reverseAutoPan() {
        if (isAutoPan) direction = -direction;
        autoPan(true);
    }

    public void ReverseAutoPan() {
        reverseAutoPan();
    }

    /**
     * Caps the positive yaw speed at autoYawSpeed while auto-panning.
     */
    void checkYawSpeedDeg() {
        if (isAutoPan && YawSpeedDeg > autoYawSpeed) {
            YawSpeedDeg = autoYawSpeed;
        }
    }

    /************************* Progress ************************/
    // progress bar
    protected void loadAltImage() {
        try {
            String loading = this.getParameter("wait");

            if (loading != null) {
                loading = loading.trim();
            } else {
                return;
            }

            if (loading.length() > 0) {
                
                aImage = lc.getImage(loading);
                
                if (aImage != null) {
                    lc.prepareImage(this, aImage);

                    int w = aImage.getWidth(null);
                    int h = aImage.getHeight(null);

                    if (w > 0 && h > 0) {
                        ai_x = getValue(getParameter("ai_x"), panox + (width - w) / 2);
                        ai_y = getValue(getParameter("ai_y"), panoy + (height - h) / 2);
                    } else {
                        aImage = null;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws on the offscreen buffer while loading. After a failure it shows a centered message
     * instead of the bar.
     */
    void paintProgressBar(String s, Graphics g) {
        if (bar_show == 0) {
            return;
        }

        if (bar_x < 0) {
            bar_x = panox + width / 4;
        }
        if (bar_y < 0) {
            bar_y = panoy + height * 3 / 4;
        }
        if (bar_width <= 0) {
            bar_width = panox + width / 2;
        }
        if (bar_height <= 0) {
            bar_height = 10;
        }
        g.setColor(bar_color);

        if (lStatus == L_FAIL) {
            String es = "Loading picture failed";
            FontMetrics fm = g.getFontMetrics();

            g.drawString(es, bar_x + (bar_width - fm.stringWidth(es)) / 2, bar_y + bar_height);
            return;
        }

        // A negative progress value counts as 0. With bar_width 200 and 37 percent, the filled
        // part is 200*37/100 = 74 pixels wide.
        int percent = Math.max(0, lc.getProgress(s));
        
        g.draw3DRect(bar_x - 2, bar_y - 2, bar_width + 4, bar_height + 4, true);
        g.fillRect(bar_x, bar_y, bar_width * percent / 100, bar_height);
    }


    /**
     * Rewrites dest so that only the 0x0f000000 bits mark visibility and the RGB is kept. When src
     * is shorter than dest, the extra pixels are left unflagged, and a null src clears every flag.
     */
    void makeTransImage(int[] dest, int[] src, int mask) {

        if (dest == null) {
            return;
        }

        int count = 0;

        if (src != null) {
            count = src.length;
        }

        for (int i = 0; i < dest.length; i++) {
            if (count > i && (src[i] & 0xffffff) != (mask & 0xffffff)) { // mask
                dest[i] = (dest[i] & 0xffffff) | 0xf000000;
            } else {
                dest[i] = (dest[i] & 0xffffff);
            }
        }
    }

    // copies pixels marked by the 0x0f000000 bits, blending them by alpha unless it is opaque
    void arrayAlphaCopy(int[] src, int srcPos, int[] dest, int destPos, int length, double alpha, boolean isShape) {
        int a = (int) (alpha * 256.0);
        boolean isBlend = true;

        if (a >= 255) {
            isBlend = false;
            if (!isShape) {
                System.arraycopy(src, srcPos, dest, destPos, length);
                return;
            }
        }

        int na = 255 - a;

        while (length-- > 0) {
            int pixel = src[srcPos++];

            if ((pixel & 0xf000000) == 0xf000000) {
                int old = dest[destPos];

                if (isBlend) {
                    // Red and blue are blended in one multiply under the 0xff00ff mask, because
                    // each product fits in 16 bits and cannot spill into the other channel. Green
                    // is blended separately. The result holds no alpha or flag bits.
                    dest[destPos] = (pixel & 0xff00ff) * a + (old & 0xff00ff) * na >> 8 & 0xff00ff
                            | (pixel & 0xff00) * a + (old & 0xff00) * na >> 8 & 0xff00;
                } else {
                    dest[destPos] = pixel;
                }
            }
            destPos++;
        }
    }

    //for hotspot
    boolean isShowHs = false;

    /**
     * The first draw saves the covered part of dat into buf_data, so a later hide can restore it.
     * It then stamps the picture into the source panorama at the source width.
     */
    public void DrawHSImage(int hsn) {
        DrawHSImage(hsn, true);
    }

    public void DrawHSImage(int hsn, boolean isForce) {
        // A hotspot drawn before keeps its first backup, so the restored background is the one
        // from before any draw.
        boolean toBuf = hs[hsn].buf_data == null;

        hs[hsn].isVisible = true;
        paintHotSpot(hs[hsn], dat, iwidth, toBuf);
        if (isForce) {
            repaintRender();
        }
    }

    public void drawHSImage(int hsn) {
        DrawHSImage(hsn, true);
    }

    public void DrawSHSImage(int shsn) {
        DrawSHSImage(shsn, true);
    }

    /**
     * Only marks the hotspot visible. Screen hotspots are drawn over vdata on every Render, so the
     * next render shows it.
     */
    public void DrawSHSImage(int shsn, boolean isForce) {
        shs[shsn].isVisible = true;
        if (isForce) repaintRender();
    }

    public void drawSHSImage(int shsn) {
        DrawSHSImage(shsn, true);
    }

    public void HideHSImage(int hsn) {
        HideHSImage(hsn, true);
    }

    /**
     * Copies saved rows back into dat when a backup exists. With iwidth 4000, h.x 1950 and row y
     * 500, a row starts at offset 2001950.
     */
    public void HideHSImage(int hsn, boolean isForce) {
        HotSpot h = hs[hsn];

        h.isVisible = false;
        int offDest, offSource = 0;

        // restore the saved background, if one was saved
        for (int y = h.y; h.buf_data != null && y < h.y + h.size.height; y++, offSource++) {
            offDest = y * iwidth + h.x;
            System.arraycopy(h.buf_data, offSource * h.size.width, dat, offDest, h.size.width);
        }

        if (isForce) repaintRender();
    }

    public void hideHSImage(int hsn) {
        HideHSImage(hsn, true);
    }

    public void HideSHSImage(int shsn) {
        HideSHSImage(shsn,true);
    }

    public void HideSHSImage(final int shsn, boolean isForce) {
        shs[shsn].isVisible = false;
        if (isForce) repaintRender();

    }

    public void hideSHSImage(int shsn) {
        HideSHSImage(shsn, true);
    }

    public void ToggleHSImage(int hsn){ ToggleHSImage(hsn,true); }
    /**
     * Returns whether anything changed. A negative or out-of-range index, a null array or a
     * hotspot whose isToggled() is false changes nothing.
     */
    public boolean ToggleHSImage(int hsn, boolean isForce) {
        if (hsn >= 0 && hs != null && hsn < hs.length && hs[hsn].isToggled()) {
            if (hs[hsn].isVisible) HideHSImage(hsn,isForce);
            else DrawHSImage(hsn,isForce);
            
            return true;
        }
        return false;
    }

    public void toggleHSImage(int hsn) {
        ToggleHSImage(hsn, true);
    }

    public void ToggleSHSImage(int hsn) {ToggleSHSImage(hsn,true);}
    public boolean ToggleSHSImage(int hsn, boolean isForce) {
        if (hsn >= 0 && shs != null && hsn < shs.length && shs[hsn].isToggled()) {
            if (shs[hsn].isVisible) HideSHSImage(hsn,isForce);
            else DrawSHSImage(hsn,isForce);
            
            return true;
        }

        return false;
    }

    public void toggleSHSImage(int hsn) {
        ToggleSHSImage(hsn, true);
    }
    /************************* Main ****************************/

    	/**
     * Creates new form applet
     */
    public ImagePanelRender(int w, int h) {
        // Enabling these masks routes key and mouse events to the process*Event overrides without
        // listeners. The null layout lets setSize in init decide the panel size.
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        setLayout(null);
        pwidth = w;
        pheight = h;

        mouse0 = new Point(0, 0);
    }

    public ImagePanelRender() {
        this(100, 100);
    }

    public Dimension getPreferredSize() {
        return new Dimension(pwidth, pheight);
    }

    public int[] getImageData(Image  img){
        return getImageData(img,new Dimension(img.getWidth(null),img.getHeight(null)));
    }

    /**
     * Writes the size actually grabbed into dim, so callers learn whether scaling happened. It
     * returns null if every attempt runs out of memory or the grab is interrupted.
     */
    public int[] getImageData(Image  img, Dimension dim){
        int[] dat1 = null;

            PixelGrabber pg=null;
            dim.width = img.getWidth(null);
            dim.height = img.getHeight(null);

            // on memory shortage retry with the image scaled to about one megapixel
            for(int i=0;i<4;i++){
                try{
                    if(i == 0) {
                        dat1 = new int[dim.width*dim.height];
                        pg = new PixelGrabber(img, 0, 0, dim.width, dim.height, dat1, 0, dim.width);
                    } else {
                        Sleep(200);
                        // Scales to about one megapixel: 4000x2000 gives f = sqrt(0.125) ≈ 0.354
                        // and a size of 1414x707. Later attempts start from the already reduced
                        // size, so f stays near 1.
                        double f = Math.sqrt(1000000./(dim.width*dim.height));
                        dim.width = (int)(dim.width*f);dim.height = (int)(dim.height*f);
                        dat1 = new int[dim.width*dim.height];
                        Image iTmp1 = img.getScaledInstance(dim.width,dim.height,Image.SCALE_REPLICATE);
                        pg = new PixelGrabber(iTmp1, 0, 0, dim.width, dim.height, dat1, 0, dim.width);
                    }

                }catch(OutOfMemoryError ome){
                    dat1 = null;
                    pg = null;

                    System.gc();
                    Thread.currentThread().yield();

                    if(i == 0) j_out("A3D PV W: Image too large ( width="+dim.width+" height="+dim.height+" ). Scaling...");
                    else if(i == 3) j_out("A3D PV E: Scaling image failed.");
                    continue;
                }
                if(i!=0) j_out("A3D PV N: Scaling image is completed ( width="+dim.width+" height="+dim.height+" ).");
                break;
            }

            // Only the allocation and grabber setup are retried. The pixel grab itself runs once,
            // after the loop.
            if(pg != null) {
                try{
                pg.grabPixels();
                }catch(InterruptedException ive){ return null;}
            }
            return dat1;
    }

    // Invoke method by name and parameters
    public boolean invokeMethod(String action, double args[],
            boolean isParam, boolean isDouble) {
        try {
        	java.lang.reflect.Method method;
            Class pType[] = null;
            Object p[] = null;

            // Every argument gets the same type: double, or int truncated from the double. With no
            // parameters, null types select a no-argument public method.
            if (isParam) {
                pType = new Class[args.length];
                p = new Object[args.length];

                for (int i = 0; i < args.length; i++) {
                    if (isDouble) {
                        pType[i] = Double.TYPE;
                        p[i] = new Double(args[i]);

                    } else {
                        pType[i] = Integer.TYPE;
                        p[i] = new Integer((int)args[i]);
                    }

                }
            }

            // Any lookup or invocation failure is reported as false, never thrown.
            method = getClass().getMethod(action, pType);
            method.invoke(this, p);
        } catch (Exception e) {
        	return false;
        }


        return true;
    }

    public boolean viewer(String action, int n) {
        return invokeMethod(action, new double[]{n}, true, false);
    }
    
    /**
     * Runs semicolon-separated commands written as name(a,b,...), for example
     * "gotoView(90,0,60);showHS()". Each token must contain parentheses; if one does not,
     * substring throws, the method returns false and the remaining commands are skipped. A command
     * that fails inside invokeMethod does not stop the rest.
     */
    public boolean viewer(String citem) {

        try {
            StringTokenizer st = new StringTokenizer(citem, ";");

            while (st.hasMoreTokens()) {
                // get action
            	String token = st.nextToken().trim();
                String action = token.substring(0,token.indexOf("(")).trim();
                // get params
                // action(x,y)
                StringTokenizer pt = new StringTokenizer(token.substring(token.indexOf("(")+1, token.indexOf(")")),",");

                boolean isParam = false, isDouble = false;
                double[] args = null;

                // Only these two commands get double parameters; every other command gets
                // truncated ints.
                if (action.equalsIgnoreCase("startAutoPan")) isDouble = true;
                if (action.equalsIgnoreCase("gotoView")) isDouble = true;

                if (pt.hasMoreTokens()) {
                    isParam = true;
                    args = new double[pt.countTokens()];
                    int i=0;
                    while (pt.hasMoreTokens()) {
                        args[i++] = java.lang.Double.valueOf(pt.nextToken());
                    }
                }

                invokeMethod(action, args, isParam, isDouble);
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }


    /**
     * ZoomIn and ZoomOut set the applied speed directly, while startZoom* sets the target that
     * EstimateFrameMotion eases toward. zoomStop zeroes only the target, so the speed decays over
     * the next frames.
     */
    public void zoomIn() {
        ZoomIn();
    };

    public void zoomOut() {
        ZoomOut();
    };

    public void zoomStop() {
        zoomStep = 0.0;
    };

    public void ZoomStop() {
        zoomStep = 0.0;
    }

    public void startZoomOut() {
        zoomStep = -5.5;
    };

    public void startZoomIn() {
        zoomStep = 5.5;
    };

    public void StartZoomOut() {
        zoomStep = -5.5;
    }

    public void StartZoomIn() {
        zoomStep = 5.5;
    }

    public void startAutoPan() {
        autoPan(true);
    }

    public void startAutoPan(double nx, double ny, double nz) {
        doAutoPan(nx, ny, nz);
    }

    public void StartAutoPan() {
        startAutoPan();
    }

    public void StartAutoPan(double nx, double ny, double nz) {
        startAutoPan(nx, ny, nz);
    }

    /**
     * Takes normalized inputs: nz=1 means no zoom, and nz=0.9 gives zoomStep 5. Vertical input is
     * negated, then negated again when it turns into pitch speed.
     */
    public void doAutoPan(double nx, double ny, double nz) {
        movx = nx * 30;
        movy = -ny * 30;
        zoomStep = (1 - nz) * 50;
    }

    public void stopAutoPan() {
        autoPan(false);
    }

    public void StopAutoPan() {
        stopAutoPan();
    }

    public void stopPano(){ autoPan(false);};

    /**
     * Sets the raw targets without the scale factors doAutoPan applies.
     */
    public void moveView(double nx, double ny, double nz) {
        movx = nx;
        movy = ny;
        zoomStep = nz;
    }

    /**
     * Loads the pano at index ind. The sequence is: drop the show thread's priority, stop motion,
     * return to L_WAIT, reset and re-read parameters, start a progress thread, rebuild the render
     * only when the projection type changed, then load pixels, set up the view, mark L_OK and
     * start the show loop.
     */
    public void switchPano(int ind) {

        try {
            stop();
            autoPan(false);

            lStatus = L_WAIT;

            resetProperty();
            // Read before panoNum changes, so it names the projection of the previous pano.
            String lastPano = getParameter("pano");

            panoNum = ind;
            isShow = false;
            showThread = null;

            initParameter();

            // Paints the progress bar while lStatus stays L_WAIT. The join below returns because
            // the status has just left L_WAIT.
            progressThread = new Thread(this);
            progressThread.setPriority(Thread.MAX_PRIORITY);
            progressThread.start();

            Thread.currentThread().yield();
            // Keeps the existing render when the new pano uses the same projection. It returns
            // early in effect if destroy ran in the meantime.
            if (!is_destroyed && (render == null || !lastPano.equalsIgnoreCase(getParameter("pano"))) ) initRender();

            
            if (render != null && !is_destroyed) {

            String CPUtype = getParameter("cpu_usage");

            if (CPUtype != null) {
                if (CPUtype.equalsIgnoreCase("high")) {
                    rCPUUsage = 0;

                } else if (CPUtype.equalsIgnoreCase("low")) {
                    rCPUUsage = 10;

                } else if (CPUtype.equalsIgnoreCase("lowest")) {
                    rCPUUsage = 20;
                } else rCPUUsage = 5;

            } else rCPUUsage = 5;

            render.setCPUUsage(rCPUUsage);

            setRenderQuality(getValue(getParameter("quality"), 1));
            curRQuality = rQuality;
            boolean ok = initData();
            System.gc();

            if (ok && !is_destroyed) {
               
                // Setup continues only if nothing moved the status away from L_WAIT meanwhile.
                if (lStatus == L_WAIT) {
                    if (initSource()) {
                        render.setQuality(rQuality);
                        
                        lStatus = L_OK;
                        progressThread.join();
                        setCursor(new Cursor(Cursor.MOVE_CURSOR));

                        start();
                        if (isAuto) autoPan(true);

                        Render();
                    }
                }
            } else {
                j_out("A3D PV E: Loading image failed.");
                lStatus = L_FAIL;
            }

            }
        		
           } catch (Exception e) {
        	   e.printStackTrace();
                lStatus = L_FAIL;
                System.gc();
            }

        // Clearing the reference also ends the progress loop on paths that leave lStatus at
        // L_WAIT, such as a missing render.
        progressThread = null;
        repaint();
    }

    private void j_out(String j){
        if(!is_destroyed) System.out.println(j);
    }

    /**
     * Stops motion and zeroes the applied speeds so the view stays where it is set. A yaw or pitch
     * outside the limits is ignored, and the focal length is clamped.
     */
    public synchronized void gotoView(double y, double p, double f) {
        stopAutoPan();
        YawSpeedDeg = PitchSpeedDeg = ZoomSpeed = 0;
        setYaw(y);
        setPitch(p);
        setFocalLength(f);
        repaint();
    };

    public void GotoView(double y, double p, double f) {
        gotoView(y, p, f);
    }

    /**
     * The deltas are in degrees for yaw and pitch but in focal-length units for df, not in FOV.
     */
    public void updateView(double dy, double dp, double df) {
        gotoView(render.getYaw() + dy, render.getPitch() + dp, render.getFocalLength() + df);
    }

    /**
     * ZoomSpeed changes focal length in proportion to itself: at 20 fps a speed of 5 adds 25% per
     * frame, so 400 becomes 500 before damping.
     */
    public void ZoomOut(){
        if (render.getFocalLength() <= MinFocalLength) {
            return;
        }
        ZoomSpeed = -5;
    }

    public void ZoomIn(){
        if (render.getFocalLength() >= MaxFocalLength) {
            return;
        }
        ZoomSpeed = 5;
    }

    /**
     * Steps of 3 degrees in pitch and 5 in yaw, applied at once through gotoView.
     */
    public void panDown() {
        updateView(0, 3, 0);
    }

    public void panUp() {
        updateView(0, -3, 0);
    }

    public void panLeft() {
        direction = -1;
        updateView(-5, 0, 0);
    }

    public void panRight() {
        direction = 1;
        updateView(5, 0, 0);
    }

    public void PanDown() {
        panDown();
    }

    public void PanUp() {
        panUp();
    }

    public void PanLeft() {
        panLeft();
    }

    public void PanRight() {
        panRight();
    }

    // Quality parameter
    public void setQuality(int q){setRenderQuality(q);showString();};
    /**
     * Shows the new quality label for 1.5 seconds through a showString thread.
     */
    public void toggleQuality(){setQuality(rQuality+1);};
    public void SetQuality(int q){setQuality(q);}
    public void ToggleQuality(){setQuality(rQuality+1);}
  
    /**
     * Each value is rounded to two decimals; the FOV is converted from radians.
     */
    public void showLocation(){
        showStatus("Locations: pan="+(Math.round(render.getYaw()*100)/(float)100)+" tilt="+(Math.round(render.getPitch()*100)/(float)100)+" fov="+(Math.round(Math.toDegrees(render.getHFOV())*100)/(float)100));
    };





    // command processing
    void runCommand(String url, String target) {
        // A "viewer:" or "ptviewer:" prefix runs the text after the first colon as viewer
        // commands. Anything else is opened as a URL relative to the applet's document base.
        if (url != null) {
            if (url.startsWith("viewer:") || url.startsWith("ptviewer:")) {
                viewer(url.substring(url.indexOf(":") + 1));
                
            } else {
                showDocument(url,target);
            }
        }
    }

    /**
     * Opens plain URLs in a new window by default.
     */
    void runCommand(String url) {
         runCommand(url, "_blank");
    }


    /**
     * Counts from pano1.file upward, so n ends one past the last index and the array includes pano
     * 0. With pano1.file and pano2.file present it returns three names, each a title when one is
     * given or else "pano"+i.
     */
    public String []getPanoNames(){
        Object k;
        int n=1;

        while(getParameter("pano"+n+".file") != null) n++;
        String s[] = new String[n];

        for(int i=0; i<s.length; i++ ) {
            k = p.get("pano"+i+".title");
            if(k == null) s[i] = ("pano"+i);
            else s[i] = (String)p.get("pano"+i+".title");
        }

        return s;

    }



    // Parameter Information
    public String[][] getParameterInfo() {
        // Reports parameter names with example values. The fallbacks the code actually uses are
        // set in getValue calls and resetProperty.
        String[][] info =
        {
            {"file", "01.jpg"},
            {"wait", "loading.gif"},
            {"ai_x", ""},
            {"ai_y", ""},
            {"view_width", ""},
            {"view_height", ""},
            {"showFPS", "off"},
            {"cpu_usage", "normal"},
            {"quality", "1"},
            {"MouseSen", "10.0"},
            {"auto", "0"},
            {"inits", ""},
            {"cache", "on"},
            {"autoStart", "off"},
            {"pano", "Sphere"},
            {"numpano", "1"},
            {"tilt", "0"},
            {"tiltmax", "90"},
            {"tiltmin", "-90"},
            {"pan", ""},
            {"panmax", "180"},
            {"panmin", "-180"},
            {"fov", "75"},
            {"fovmin", "15"},
            {"fovmax", "165"},
            {"imageURL", ""},
            {"panofov", "0"},
            {"panotilt", "0"},
            {"bar_x", ""},
            {"bar_y", ""},
            {"bar_width", ""},
            {"bar_height", ""},
            {"bar_show", "1"},
            {"barcolor", ""},
            {"view_x", "0"},
            {"view_y", "0"},
            {"bgcolor", "ffffff"}
        };
        return info;
    }
    
    /**
     * Returns true until ALLBITS arrives, so AWT keeps delivering updates for the image.
     */
    public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        return ((infoflags & ALLBITS) != ALLBITS);
       
    }

    // average clock granularity in milliseconds
    long DefineMinTimeDelta() {
        // Busy-waits for the millisecond clock to tick five times and averages the steps. Ticks of
        // 15,16,16,15,16 give 78/5 = 15. The result is used as the show loop's sleep and as the
        // frame-time cap.
        long time0, time, total = 0;
        int NumTrials = 5;

        for (int i = 0; i < NumTrials; i++) {
            time0 = System.currentTimeMillis();

            do {
                time = System.currentTimeMillis();
            } while (time == time0);

            total += time - time0;
        }

        return total / NumTrials;
    }

    /**
     * Starting point of the panel. It measures clock granularity, resets defaults, stores the
     * table, creates the loader from the applet and fixes the view size. It then starts the loader
     * thread, whose run() calls ginit. A null table sets ERRORIN and returns false before any
     * thread starts.
     */
    public boolean init(Hashtable  table) {
        lStatus = L_WAIT;
        MinTimeDelta = DefineMinTimeDelta();

        tSleep = (int) MinTimeDelta;


        resetProperty();

        if (table == null) {
            status |= ERRORIN;

            return false;
        }

        p = table;
        lc = new LoadingCenter(applet.getDocumentBase());
        lc.applet = applet;
        lc.isUseCaches = getParameter("cache").equalsIgnoreCase("on");
        numpano = getValue(getParameter("numpano"), numpano);
        int viewWidth = getValue(getParameter("view_width"), 0);
        int viewHeight = getValue(getParameter("view_height"), 0);

        // view_width and view_height apply only when both are non-zero; otherwise the constructor
        // size is used.
        if (viewWidth != 0 && viewHeight != 0) {
            width = viewWidth;
            height = viewHeight;
            setSize(width, height);
        } else {
            width = pwidth;
            height = pheight;
        }

        try {
            setBackground(new Color(Integer.parseInt(getParameter("bgcolor"), 16)));
        } catch (Exception e) {
        }

        // Starts the loader thread only once; run() clears the reference when ginit returns.
        if(loadThread == null) {
            loadThread = new Thread(this);
            loadThread.start();
        }
        return true;
    }

    /**
     * Drops the previous source pixels before decoding, so two large images are not held at once.
     * It builds the producer and image for the viewport and initializes the render with the
     * pixels. It returns false when the file cannot be loaded or decoded, when no render exists,
     * or after destroy.
     */
    private boolean initData() {
        
        dat = null;
        System.gc();

        String imageString = getParameter("file");
        Image img = null;

        
        if(lc!=null && (img = lc.getImage(imageString,true)) != null) {
            if(!is_destroyed) lc.prepareImage(this, img);

        }
        if(!is_destroyed && img != null) {
        Dimension srcDim = new Dimension(0,0);
        int[] dat1 = getImageData(img,srcDim);
        
        iwidth = srcDim.width;
        iheight = srcDim.height;

        // The 0xff0000, 0xff00 and 0xff masks read vdata ints as 0xRRGGBB with no alpha channel.
        source = new ImagePanelProducer(new Dimension(width, height), new DirectColorModel(32, 0xff0000, 0xff00, 0xff, 0x0));
        image = Toolkit.getDefaultToolkit().createImage(source);
        applet.prepareImage(image, this);

        if (render == null || dat1==null || iwidth <= 0 || iheight <= 0) {
            j_out("A3D PV E: Invalid render or image data.");
            return false;
        }
        // The FOV and tilt are passed as ints, so fractions are truncated.
        if(panofov==0 && panotilt==0) render.init(new Object[]{dat1}, new int[]{iwidth, iheight});
        else render.init(new Object[]{dat1}, new int[]{iwidth, iheight, (int) panofov, (int) panotilt});
        
        dat = dat1;
        return true;
        }
        
        j_out("A3D PV E: Image "+ imageString+" is not found.");
        
        return false;
    }



    /**
     * Maps the projection type to a render class and creates it with its no-argument constructor.
     * For a custom type the "pano" value itself must be a fully qualified class name. Failure sets
     * ERROR_CNF and leaves render unchanged. The default branch is unreachable, because rStatus is
     * set to one of the four cases just above.
     */
    private boolean initRender() {
        
        String s = getParameter("pano");

        if (s != null && s.equalsIgnoreCase("Sphere")) {
            rStatus = SPHERERENDER;
        } else if (s != null && s.equalsIgnoreCase("Cylinder")) {
            rStatus = CYLINDERRENDER;
        } else if (s != null && s.equalsIgnoreCase("Cube")) {
            rStatus = CUBERENDER;
        } else {
            rStatus = CUSTOMRENDER;
        }
            try {
                switch (rStatus) {
                    case SPHERERENDER:
                        s = "a3d.imagerender.renders.ImageSphereRender";
                        break;

                    case CYLINDERRENDER:
                        s = "a3d.imagerender.renders.ImageCylRender";
                        break;

                    case CUBERENDER:
                        s = "a3d.imagerender.renders.ImageCubeRender";
                        break; 

                    case CUSTOMRENDER:
                        // the pano parameter names the render class
                        break;

                    default:
                        s = null;
                        break;
                }
                // The loaded class must be a subtype of ImagePanoRender, or the cast throws and
                // the catch reports ERROR_CNF.
                if (s != null) {
                	java.lang.Class renderCls = Class.forName(s);
                	render = (ImagePanoRender)renderCls.getConstructor(new java.lang.Class[0]).newInstance(new Object[0]);

                }
            } catch (Exception e) {
                status = ERROR_CNF;
                e.printStackTrace();
                return false;
            }

        return true;
    }

    /**
     * Allocates vdata for the viewport and sets the initial view. It returns true even if the view
     * setup threw, so the pano still finishes loading.
     */
    private boolean initSource() {
        vdata = new int[width * height];


        render.setupViewPort(vdata, width, height);

        try {
            double curFL = render.getFocalLength();
            // Turns FOV limits into focal length limits by setting each FOV and reading back the
            // focal length. The widest FOV gives the smallest focal length; the current one is
            // restored afterwards.
            render.setHFOV(MaxFOV);

            MinFocalLength = render.getFocalLength();
            render.setHFOV(MinFOV);

            MaxFocalLength = render.getFocalLength();

            render.setFocalLength(curFL);
            render.setHFOV(getValue(getParameter("fov"), 75));

            setFocalLength(render.getFocalLength());

            // When "tilt" is outside the open range, pitch goes to the midpoint, so limits 10 and
            // 50 give 30.
            if (!setPitch(getValue(getParameter("tilt"), 0))) {
                render.setPitch((MaxPitch + MinPitch) / 2D);
            }


            double yaw=0.0;

            // A partial panorama defaults to its center yaw; "pan" overrides that.
            if (render.isPartial()) {
                yaw = render.getYawCenter();
            }

            yaw = getValue(getParameter("pan"), yaw);
            render.setYaw(yaw);
            render.setPitch(render.getPitch());
            render.setFocalLength(render.getFocalLength());
        } catch (Exception e) {
           
            e.printStackTrace();
        }
        Render();
        return true;
    }

    /**
     * Null, empty or unparsable text gives the default; surrounding spaces are trimmed.
     */
    double getValue(String s, double defaultValue) {
        try {
            if (s == null || s.equals("")) {
                return defaultValue;
            }

            return (new Double(s.trim()).doubleValue());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Integer only, so "1.5" gives the default.
     */
    int getValue(String s, int defaultValue) {
        try {
            if (s == null || s.equals("")) {
                return defaultValue;
            }

            return (Integer.parseInt(s.trim()));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Runs on the loader thread. Once the first pano is set up, "inits" is sent through
     * runCommand, so it needs a viewer prefix to run as commands rather than open as a page.
     */
    public void ginit() {
        switchPano(0);
        String inits = getParameter("inits");
        if (inits != null && !inits.equals("")) runCommand(inits);
    };

    /**
     * Each call starts a new thread that shows the quality label for 1.5 seconds.
     */
    void showString() {
        showStringThread = new Thread(this);        
        showStringThread.start();
    }
    
    /**
     * Creates the show thread only when none is recorded; otherwise it raises the existing
     * thread's priority.
     */
    synchronized void start() {
        if (showThread == null) {
        	showThread = new Thread(this);
            isShow = true;
            showThread.start();
        }

        try {
        	showThread.setPriority(Thread.MAX_PRIORITY);
        } catch (Exception e) {
        }
    }

    /**
     * Only drops the show thread to normal priority. Its loop ends only when isShow or
     * is_destroyed changes.
     */
    synchronized void stop() {

        if (showThread != null) {
            try {
            	showThread.setPriority(Thread.NORM_PRIORITY);
            } catch (Exception e) {
            }
        }
    }

    
    
/*********************** Page navigation **********************/
    public void showVersion() {
        showStatus("Anything3D Panoramic Viewer v.2.1 Pro Demo");
    }

    /**
     * Both wrap around: with numpano 3, previous from 0 is 2 and next from 2 is 0.
     */
    public void prevPano() {
        switchPano(panoNum > 0 ? panoNum - 1 : numpano - 1);
    }

    public void nextPano() {
        switchPano(panoNum + 1 < numpano ? panoNum + 1 : 0);
    }

    public void newPanoFromList(int n) {
          switchPano(n);
    }

    public void PrevPano() {
        prevPano();
    }

    public void NextPano() {
        nextPano();
    }

    public void NewPanoFromList(int n) {
        newPanoFromList(n);
    }

    /**
     * Resolves url against the document base. Malformed URLs are ignored, and nothing happens
     * without an applet.
     */
    public void showDocument(String url, String target) {
        if (applet == null) {
            return;
        }
        URL url1 = null;
        try {
            url1 = new URL(applet.getDocumentBase(), url);
        } catch (MalformedURLException e) {
        }
        if (url1 != null) {
            applet.getAppletContext().showDocument(url1, target);
        }
    }

    // status region
    public void showCoordLocation(int x, int y) {
        showStatus("Coordinates: x=" + x + " y=" + y);
    }

    /**
     * The flag lets callers suppress the message; without an applet there is nothing to show.
     */
    void showStatus(String s, boolean w) {
        if (applet == null || !w) {
            return;
        }

        applet.showStatus(s);
    }

    void showStatus(String s) {
        showStatus(s, true);
    }


    /**
     * Draws into an offscreen buffer of viewport size, created on first use. While loading it
     * shows the wait image and progress bar. When loaded, allowRender advances and renders the
     * view, then the produced image and the optional label are copied to the screen. Clearing
     * painting at the end lets the show loop compute the next frame.
     */
    public synchronized void paint(Graphics g) {
           if(is_destroyed) return;

           try {
            if (offImage == null) {
                offImage = createImage(width, height);
                offGraphics = offImage.getGraphics();
            }

            // Any status other than L_OK, failure included, shows the loading screen.
            if (lStatus != L_OK) {

                offGraphics.clearRect(panox, panoy, width, height);

                if (aImage != null) {
                    offGraphics.drawImage(aImage, ai_x, ai_y, this);
                }
                paintProgressBar(getParameter("file"), offGraphics);
                g.drawImage(offImage, 0, 0, this);
            } else {
            	allowRender();
                if(image!=null){
                	offGraphics.drawImage(image, 0, 0, this);

                if (isShowString) {
                    paintString(offGraphics, getStringVS());
                }

                g.drawImage(offImage, panox, panoy, this);

                }
            }
        } catch (Exception e) {
        }
        painting = false;
    }

    /**
     * Advances the view by one frame using the smoothed speeds. At 20 fps a yaw speed of 30
     * degrees per second adds 1.5 degrees. Focal length grows by a fraction of itself, so zoom
     * feels uniform at every scale.
     */
    void allowRender() {
    	double LocalFrameTime = 1. / LocalFPS;
        double focal = render.getFocalLength();
        double newFocal = focal + focal * LocalFrameTime * ZoomSpeed;
        double yaw = render.getYaw();

        yaw += LocalFrameTime * YawSpeedDeg;
        double pitch = render.getPitch();

        pitch += LocalFrameTime * PitchSpeedDeg;
        turnPano(yaw, pitch, newFocal);
        LocalFramesCount++;
    }

    /**
     * When auto-panning hits a yaw limit, the direction reverses. is_max_min_rendered lets one
     * frame render at the limit, then skips rendering until yaw moves again.
     */
    public void turnPano(double yaw, double pitch, double aFocalLength) {
        

        if (!setYaw(yaw)) {
            if(isAutoPan){         
                reverseAutoPan();

                if (is_max_min_rendered) return;
                is_max_min_rendered = true;
            }
           
        } else is_max_min_rendered = false;

        setPitch(pitch);
        setFocalLength(aFocalLength);

        Render();
    }

    /**
     * Accepts the angle only strictly inside the limits. When MaxYaw <= MinYaw the range wraps
     * through 0: panmin -90 (stored as 270) with panmax 90 accepts 300 and rejects 180. An
     * accepted angle returns render.setYaw's own result.
     */
    boolean setYaw(double angle) {
        return (MaxYaw <= MinYaw && (angle > MinYaw || angle < MaxYaw)) ||
                (MaxYaw > MinYaw && angle > MinYaw && angle < MaxYaw) ?
                render.setYaw(angle) : false;
    }

    /**
     * Open range: an angle equal to a limit is rejected and pitch stays unchanged.
     */
    boolean setPitch(double new_pitch) {

        if (MinPitch < new_pitch && new_pitch < MaxPitch) {
            render.setPitch(new_pitch);
            return true;
        }

        return false;
    }

    /**
     * Always sets the focal length, clamped into range, but returns false when the request was at
     * or beyond a limit. With limits 20 and 2000, a request of 2500 sets 2000 and returns false.
     */
    boolean setFocalLength(double f) {
        boolean res = !(MinFocalLength >= f || MaxFocalLength <= f);

        if (f > MaxFocalLength) {
            f = MaxFocalLength;
        } else if (f < MinFocalLength) {
            f = MinFocalLength;
        }


        return res & render.setFocalLength(f);
    }


    /**
     * Renders the panorama into vdata, overlays hotspots and hands the pixels to the producer. It
     * does nothing after destroy, and exceptions are swallowed.
     */
    private synchronized void Render() {
        if(is_destroyed) return;
        try {
            render.renderScene();
            paintHotSpot();
            source.setPixels(vdata);
        } catch (Exception e) {}
    };

    // mouse processing

    protected void processMouseEvent(MouseEvent e) {
        
        // Handles only left-button presses and releases once loaded. A press first tries hotspots.
        // If none fired, a double click reverses auto-pan, and a single click records the drag
        // origin, with Ctrl starting zoom in and Shift zoom out. A release not on a hotspot stops
        // all motion.
        int et = e.getID();

        if (lStatus == L_OK && (et == MouseEvent.MOUSE_PRESSED || et == MouseEvent.MOUSE_RELEASED)) {
            if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
                int x = e.getX();
                int y = e.getY();

                if (et == MouseEvent.MOUSE_PRESSED) {
                    hsDown(x, y);
                    // A press that fired a hotspot does nothing more.
                    if(isHSDown) ;
                    else if (e.getClickCount() > 1) {
                        reverseAutoPan();
                    } else {

                        mouse0.x = x;
                        mouse0.y = y;

                        if ((e.getModifiers() & MouseEvent.CTRL_MASK) != 0) {
                            startZoomIn();
                        }
                        if ((e.getModifiers() & MouseEvent.SHIFT_MASK) != 0) {
                            startZoomOut();
                        }
                    }
                } else if (et == MouseEvent.MOUSE_RELEASED) {
                    // Reversing the direction before stopping makes the next auto-pan start the
                    // other way.
                    if (!isHSDown && e.getClickCount() < 2) {
                    	if(isAutoPan) direction = -direction;
                        stopAutoPan();
                    }
                }
            }
        } else if (et == MouseEvent.MOUSE_ENTERED) {
            // Focus is requested on entry so key events reach processKeyEvent.
            if (lStatus != L_OK) {
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
            } else {
                setCursor(new Cursor(Cursor.MOVE_CURSOR));
                requestFocus();
            }

        } else if (et == MouseEvent.MOUSE_EXITED) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        super.processMouseEvent(e);
    }

    // drag origin
   Point mouse0;

    /**
     * Dragging sets the targets from the distance to the press point rather than from the last
     * position, so holding still off-center keeps the view turning. With MouseSen 10, a drag 30
     * pixels right gives movx 300, and 20 pixels down gives movy 100.
     */
    protected void processMouseMotionEvent(MouseEvent e) {
        if (lStatus != L_OK) {
            super.processMouseMotionEvent(e);
            return;
        }

        double mx = e.getX(),  my = e.getY();

        int et = e.getID();

        // Modifiers must be exactly BUTTON1_MASK, so drags with Ctrl or Shift held only zoom.
        if (et == MouseEvent.MOUSE_DRAGGED && !isHSDown && e.getModifiers() == MouseEvent.BUTTON1_MASK) {
            if (isAutoPan) {
                autoPan(false);
            }

            movx = (mx - mouse0.x) * MouseSen;
            movy = (my - mouse0.y)*MouseSen*0.5;
        } else if (et == MouseEvent.MOUSE_MOVED) {
            hsMove((int) mx, (int) my);
        }

        super.processMouseMotionEvent(e);
    }

    /**
     * Overlays panorama hotspots, then screen hotspots on vdata; screen hotspots therefore end up
     * on top.
     */
    void paintHotSpot() {
        try {
            paintHotSpot(hs);
            paintSHotSpot(shs, vdata, width, false);
        } catch (Exception e) {
        }
    }

    /**
     * Copies one hotspot into img, whose row width is w. An unwrapped hotspot is centered on its
     * projected anchor. When is_backup is set, the covered pixels are saved first so HideHSImage
     * can restore them.
     */
    void paintHotSpot(HotSpot h, int[] img, int w, boolean is_backup) {
        try {
            if (!h.isVisible || h.transparency == 0) {
                return;
            }

            if (h.data == null) {
                return;
            }

            int xx = h.x;
            int yy = h.y;

            if (!h.isWrapped) {
                // pano to screen coordinates
                float[] f = render.getPanoToScreen(h.x, h.y);

                if (f == null) {
                    return;
                }

                xx = (int) f[0] - h.size.width / 2;  
                yy = (int) f[1] - h.size.height / 2; 
            }

            // Skips hotspots wholly outside the target. Rows above the top are skipped and the
            // right side is clipped per row.
            if (xx <= w && yy <= img.length / w &&
                    xx + h.size.width >= 0 && yy + h.size.height >= 0) {
                int bottom = yy + h.size.height;
                int hsWidth = h.size.width;
                int row = 0,  offSource,  offDest;

                if (is_backup) {
                    h.buf_data = new int[h.data.length];
                }

                for (int y = yy; y < bottom; y++, row++) {
                    if (y < 0) continue;
                    offSource = hsWidth * row;
                    offDest = y * w + xx;

                    int rowWidth = hsWidth;
                    if (xx + hsWidth > w) {
                        rowWidth = w - xx;
                    }
                    
                    // Clips the left side: with xx = -10 and width 40, both offsets move 10 pixels
                    // right and 30 pixels are copied.
                    if (xx < 0) {
                        offSource -= xx;
                        offDest -= xx;
                        rowWidth += xx;
                    }

                    if (is_backup) {
                        System.arraycopy(img, offDest, h.buf_data, offSource, rowWidth);
                    }

                    arrayAlphaCopy(h.data,offSource,img,offDest,rowWidth,h.transparency,h.isShape);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unwrapped hotspots are redrawn over vdata each frame. Wrapped ones are stamped into dat with
     * a backup only on the first pass, because they then stay in the source; resetProperty clears
     * isShowHs.
     */
    void paintHotSpot(HotSpot h[]) {
        if (h == null || h.length < 1) return;
        for (int i = 0; i < h.length; i++) {
            if(isShowHs && h[i].isWrapped) continue;
                paintHotSpot(h[i], h[i].isWrapped ? dat : vdata, h[i].isWrapped ? iwidth : width, h[i].isWrapped);
        }
        isShowHs = true;
    }

    void paintSHotSpot(HotSpot h[], int[] img, int w, boolean is_backup) {
        if (h == null || h.length < 1) return;

        for (int i = 0; i < h.length; i++) {
            paintHotSpot(h[i], img, w, is_backup);
        }
    }


    /**
     * Draws the label on a yellow raised box at a fixed position in the top-left corner.
     */
    void paintString(Graphics g, String s) {
        Font anFont = new Font("Arial", Font.BOLD, 16);
        FontMetrics fm = getFontMetrics(anFont);

        g.setColor(Color.yellow);
        g.fill3DRect(15, 5, 15 + fm.stringWidth(s), 18, true);

        g.setFont(anFont);
        g.setColor(Color.darkGray);
        g.drawString(s, 20, 20);

    }

    /**
     * Same as Render without its lock or destroyed check, and it also requests a repaint. It is
     * used after hotspot visibility changes.
     */
    void repaintRender() {
        render.renderScene();
        paintHotSpot();
        source.setPixels(vdata);
        repaint();
    }

    /**
     * These set targets only. With MouseSen 10, horizontal turns give ±300 and vertical ones ±150.
     * Left and right also record the direction used by later auto-pan.
     */
    public void turnPanoLeft() {
        direction = -1;
        turnPanoHorizontal(-1);
    }

    public void turnPanoRight() {
        direction = 1;
        turnPanoHorizontal(1);
    }

    public void turnPanoUp() {
        turnPanoVertical(-3);
    }

    public void turnPanoDown() {
        turnPanoVertical(3);
    }

    public void turnPanoVertical(double dt) {
        is_max_min_rendered = false;
        movy = dt * 5 * MouseSen;

    }

    public void turnPanoHorizontal(double dt) {
        movx = dt * 30 * MouseSen;

    }

    /**
     * Ignores keys until loaded. On release, arrows stop motion, space toggles auto-pan, zoom
     * characters stop zooming and C hides coordinates. On press, arrows turn the view, zoom
     * characters start zooming, C shows coordinates, Q cycles quality, R reverses auto-pan, F
     * shows the view and V the version.
     */
    protected void processKeyEvent(KeyEvent e) {
        if (lStatus != L_OK) {
            super.processKeyEvent(e);

            return;
        }

        int et = e.getKeyCode();

        boolean isRun = true;

        // isRun stays true for arrows and space, so those keys skip the character switch below.
        if (e.getID() == KeyEvent.KEY_RELEASED) {
            switch (et) {
                default:
                    isRun = false;
                    break;

                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_LEFT:
                case KeyEvent.VK_UP:
                case KeyEvent.VK_DOWN:
                    stopPano();
                    break;

                case KeyEvent.VK_SPACE:
                    autoPan();
            }

            if (!isRun) switch (e.getKeyChar()) {
                case '+':
                case '<':
                case '>':
                case '-':
                case ',':
                case '.':
                case '_':
                case 'z':
                case 'Z':
                case 'a':
                case 'A':
                case '=':
                    zoomStop();
                    break;

                case 'C':
                case 'c':
                    isShowCoord = false;
                    break;
            }
        } else if (e.getID() == KeyEvent.KEY_PRESSED) {
            // Arrow keys are matched by key code; the other keys below by character.
            switch (et) {
                case KeyEvent.VK_RIGHT:
                    turnPanoRight();
                    break;

                case KeyEvent.VK_LEFT:
                    turnPanoLeft();
                    break;
                case KeyEvent.VK_DOWN:
                    turnPanoDown();
                    break;
                case KeyEvent.VK_UP:
                    turnPanoUp();
                    break;
                default:
                    isRun = false;
            }

            if (!isRun) switch (e.getKeyChar()) {
                case '+':
                case '.':
                case '=':
                case '>':
                case 'A':
                case 'a':
                    startZoomIn();
                    break;
                case ',':
                case '-':
                case '<':
                case 'Z':
                case '_':
                case 'z':
                    startZoomOut();
                    break;
                
                case 'C':
                case 'c':
                    isShowCoord = true;
                    break;
                case 'q':
                case 'Q':
                    toggleQuality();
                    break;
                case 'r':
                case 'R':
                    reverseAutoPan();
                    break;
                case 'f':
                case 'F':
                    showLocation();
                    break;
                case 'v':
                case 'V':
                    showVersion();
                    break;
            }
        }
        super.processKeyEvent(e);
    }



    /**
     * Restores defaults before each pano loads and drops the hotspot arrays, so initParameter
     * rebuilds them.
     */
    void resetProperty() {

        LocalStartTime = 0;
        LocalFramesCount = 0;
        // Starting estimate of 20 frames per second, used until frame timing is measured.
        LocalFPS = 0.5 / 0.025; //number of frames rendered per second
        LocalDelta = 3;

        MaxPitch = 90;
        MinPitch = 270;
        MaxYaw = 360;
        MinYaw = 0;
        MaxFOV = 165;
        MinFOV = 15;
        MaxFocalLength = 2000;
        MinFocalLength = 20;
        MaxYawSpeed = 120;
        MaxPitchSpeed = 30;

        MouseSen = 10.0;
        Viscosity = 6;
        YawSpeedDeg = PitchSpeedDeg = ZoomSpeed = 0;
        zoomStep = 0;

        isShowHs = false;
        hs=shs=null;
        
        rFX = 0;
        rQuality = 1;

    }

    /**
     * One step of the show loop: measure frame rate, then integrate motion. When nearly still and
     * quality is unchanged, it resets the timing window, clears painting itself and idles for 64
     * ms. Otherwise it adjusts quality and requests a repaint, and paint clears painting.
     */
    synchronized void Estimate() {
    	EstimateFrameTime();
        EstimateFrameMotion();
        double s = Math.abs(YawSpeedDeg)+Math.abs(PitchSpeedDeg)+Math.abs(ZoomSpeed);
        if(s<0.1 && Math.abs(ZoomSpeed)<0.01 && curRQuality==rQuality) { 
            LocalStartTime = 0;
            painting = false;
            Sleep(64);
            return;
        }
        EstimateQuality(s);
        repaint();
    }


    /**
     * Frame time is capped at MinTimeDelta. Over a long window the ratio is small, the measured
     * rate replaces LocalFPS and a new window starts: 10 frames in 500 ms with a cap of 16 give a
     * ratio of 0.032 and 20 fps. Over short windows the old and new rates are blended. It returns
     * early while the clock has not advanced.
     */
    private void EstimateFrameTime() {
    	long Delta, now;
        if (LocalStartTime == 0) LocalStartTime = System.currentTimeMillis();
        
        if (LocalFramesCount >= 1) {
            now = System.currentTimeMillis();
            Delta = now - LocalStartTime;

            if (now == LastTime) return;
            if (Delta <= 0) return;
            LastTime = now;
            long FrameTime = Delta / LocalFramesCount;

            if (FrameTime > MinTimeDelta) FrameTime = MinTimeDelta;
            double Ratio = (double) FrameTime / Delta;
            double CurrentFPSValue = 1000. * LocalFramesCount / Delta;

            if (Ratio < 0.5) {
            	LocalFPS = CurrentFPSValue;
            	LocalStartTime = now;
                LocalFramesCount = 0;
            } else {
                if (Ratio > 1) Ratio = 1;
                double IncompRatio = 1 - Ratio;
                LocalFPS = Ratio * LocalFPS + IncompRatio * CurrentFPSValue;
            }
        }
    }

    /**
     * Fixed low or high quality is applied once per change. Normal quality is re-evaluated each
     * moving frame, dropping to low while the summed speed exceeds 3 and going back to normal when
     * slower.
     */
    void EstimateQuality(double s){
        if(curRQuality==rQuality && rQuality != qNORMAL) return;

        switch(rQuality){
            case qLOW:
                render.setQuality(qLOW);
                break;

            case qNORMAL:
                if (s > 3) render.setQuality(qLOW);
                else render.setQuality(qNORMAL);
                break;


            case qHIGH:
                    render.setQuality(qHIGH);
                    break;
        }
        curRQuality = rQuality;
    }

    /**
     * Integrates a damped first-order lag over one frame in steps of at most 0.05 s. Each speed
     * settles at target/Viscosity, so movx 300 with Viscosity 6 settles at 50 degrees per second.
     * At 5 fps the 0.2 s frame takes four steps.
     */
    private void EstimateFrameMotion() {
    	double remains = 1. / LocalFPS;

        while (remains > 0) {
        	double step = remains;

            if (step > 0.05) step = 0.05;
            remains -= step;
            // Pitch follows the negated vertical target, so dragging down gives a negative pitch
            // speed.
            YawSpeedDeg += step * (movx - YawSpeedDeg * Viscosity);
            PitchSpeedDeg += step * (-movy - PitchSpeedDeg * Viscosity);
            ZoomSpeed += step * (zoomStep - ZoomSpeed * Viscosity);
        }
   }


    /**
     * An interruption just ends the sleep early.
     */
    private void Sleep(int d) {
        try { Thread.currentThread().sleep(d);
        }catch (InterruptedException e) {}
    }




    /**
     * Marks the panel destroyed first, so paint, Render and logging stop. It clears thread
     * references so the progress loop exits, ends the show loop and waits for it, then releases
     * loader, buffers, render and hotspots. Exceptions are swallowed.
     */
    public void destroy() {
        try {
            is_destroyed = true;
            stop();

            // Pauses briefly when no load is in progress before tearing down shared state.
            if (progressThread == null && loadThread==null) Sleep(100);
            loadThread = null;
            progressThread = null;
            showStringThread = null;

            // With isShow false the show loop exits; join(0) waits until it does.
            if (showThread != null) {
                isShow = false;
                try {
                    showThread.join(0);
                } catch (InterruptedException e) {
                }
            }

            showThread = null;

            if(lc!=null) lc.destroy();

            lStatus = L_FAIL;
            lc = null;
            p.clear();
            p = null;
            offImage = null;
            image = null;
            vdata = null;

            aImage = null;
            dat = null;
            source = null;
            offGraphics = null;
            render = null;
            
            shs = hs = null;
        } catch (Exception ex) {
        }
        System.gc();
    }

    // per-pano value first, then the global one
    String getParameter(String s){ 
        // With panoNum 2, "file" is looked up as "pano2.file" and then as "file". A null table
        // gives null.
        if(p == null) return null;

        String key = "pano"+panoNum+"."+s;
        String u = (String)p.get(key);
        
        if(u == null){
            // Global hotspot keys are not inherited by panos after the first; each needs its own
            // pano-prefixed ones.
            if((panoNum>0 && s.startsWith("hotspot") )) return null;
            
            return (String)p.get(s);
        } else return u;
     }

    /**
     * Calls paint directly instead of clearing the background first, since paint covers the panel
     * from its offscreen buffer.
     */
    public void update(Graphics g) {
            paint(g);
            return;
    }


    /**
     * Label for the requested quality; any value other than low or high reads as normal.
     */
    String getStringVS() {
        String s = "";

        switch (rQuality) {
            case qLOW:
                s+="Low";
                break;

            case qHIGH:
                s+="High";
                break;

            default:
                s+="Normal";
                break;
        }

       
        
        return s+" quality";

    }



    /**
     * Any value other than qHIGH or qNORMAL becomes qLOW.
     */
    public void setRenderQuality(int q){
            if(q==qHIGH) rQuality = qHIGH;
            else if(q==qNORMAL) rQuality = qNORMAL;
            else rQuality = qLOW;
    };


    
    // for show str.
    boolean isShowString=false;

    /**
     * Dispatches on the current thread. The show thread runs Estimate whenever the last frame has
     * been painted and reports FPS about every eleventh step. The progress thread repaints while
     * loading, the loader runs ginit, and the label thread flashes the quality label. Any other
     * thread's name is run as a viewer command string.
     */
    public void run() {

        Thread current = Thread.currentThread();

        if(current == showThread) {
            int frames = 0;
            while (isShow && !is_destroyed) {
               
                    // painting is set here and cleared by paint or by an idle Estimate, so at most
                    // one frame is pending at a time.
                    if(!painting) {
                    painting = true;
                    Estimate();
                      if (isShowFPS && (frames++ > 10)) { // fps
                        showStatus("FPS: " + (Math.floor(LocalFPS*100))/100.);frames=0;
                      }
                } else Sleep(tSleep);
                Thread.currentThread().yield();

        }//while
        }// show
        else if(current == progressThread) {
            Graphics g=null;
            long delay = 200;

            // The loop ends when loading leaves L_WAIT or when switchPano or destroy clears
            // progressThread.
            while (lStatus == L_WAIT && current==progressThread ) {
                    Thread.currentThread().yield();
                    Sleep((int)delay);
                    // The first pass only waits 200 ms, so fast loads never show the bar; after
                    // that it repaints every 20 ms.
                    if(delay==200) { delay = 20;continue;}
                    try {
                    if(g!=null || (g = getGraphics()) != null) paint(g); 
                     if (getCursor().getType() != Cursor.WAIT_CURSOR) setCursor(new Cursor(Cursor.WAIT_CURSOR));
                        
                    
                   } catch(Exception e){}
            }
            if(g!=null) g.dispose();

        } // if progress
        else if(current == loadThread){
            // Start init
            try{ ginit(); }catch(Exception e){}
            // Cleared so init could start a new loader later.
            loadThread = null;
        }
        else if(current == showStringThread){
            isShowString = true;
            repaint();
            Sleep(1500);
            isShowString = false;
            repaint();
            
        }
        else viewer(current.getName());
    }


}
