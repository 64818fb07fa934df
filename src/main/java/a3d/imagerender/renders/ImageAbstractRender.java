package a3d.imagerender.renders;

/**
 * abstract class all image render should derive from.
 * it provides
 * <ul>
 * <li> shared variables</li>
 * <li> quality constants</li>
 * <li> transformation functions (spherical &lt;-&gt; screen)
 * </ul>
 *
 */
public abstract class ImageAbstractRender implements ImagePanoRender {
    // system value parameters

    // render quality values
    /**
     * render quality : Nearest Neighbor
     */
    public final static int rqNN = 0;
    /**
     * render quality :  Bilinear
     */
    public final static int rqBil = 1;
    /**
     * render quality : Bicubic
     */
    public final static int rqBic = 2;

    /**
     * render CPU usage : High
     */
    public final static int rcuHigh    =  0;
    /**
     * render CPU usage : Normal
     */
    public final static int rcuNormal  =  5;
    /**
     * render CPU usage : Low
     */
    public final static int rcuLow     = 10;
    /**
     * render CPU usage : Lowest
     */
    public final static int rcuLowest  = 20;

    /**
     * Render FX : none
     */
    public final static int    rfxNA        = 0;
    /**
     * Render FX : Simple motion blur (frame delta)
     */
    public final static int    rfxMBlur     = 1;
    /**
     * Render FX : interlace
     */
    public final static int    rfxInterlace = 2;

    /**
     * Clamped to 0..20 by setCPUUsage and used as milliseconds of sleep on each renderScene call.
     */
    private int    FCPUUsage = 0;   // 0 = no delay, >0, add delay between rendering frames
    int    FX;
    private double FocalLength;
    private double HFOV;

    private double MaxFocalLength;

    /**
     * Stored in radians; 2*PI means a full 360 degree panorama.
     */
    private double PanaFOV = 2 * Math.PI;      // Panoramic range

    double Pitch;
    double Yaw;
    int    DBeg;     // First line of assigned rectangle
    int    DRL;
    int[]  DImage;
    int    DW, DH;
    int    Quality;
    double MaxPitch;
    double MaxYaw;
    double MaxVFOV;
    double MinYaw, MinPitch;
    private double MinFocalLength;



    private int VW = 0;
    boolean LastHFOV;

    /**
     * constructor
     *
     */
    public ImageAbstractRender() {
        DW         = 320;
        DH         = 200;
        Yaw        = 0;
        Pitch      = 0;
        FocalLength= 600;
        DBeg       = 0;
        // -1 until setupViewPort sets it to the raster width.
        DRL        = -1;

        MaxYaw     = 2 * Math.PI;
        MinYaw     = 0;
        MaxPitch   = Math.PI / 2;
        MinPitch   = -Math.PI / 2;

        MinFocalLength = 1;
        MaxFocalLength = 16384;
        MaxVFOV = Math.PI;
        LastHFOV = false;
        Quality = 0;
        FX = 0;
    }


    static double Deg(double Rad) {
        return Rad*180/Math.PI;
    }

    static double Rad(double Deg ) {
        return Deg*Math.PI/180;
    }


    /**
     *
     * adjust Min Yaw and Max Yaw values according to PanaFOV
     */
    public void adjustMinMaxYaw( ) {

        double PFOV = getPanaFOV();

        if (PFOV < 360) {
            // Keeps the view edges inside the panorama. For example, PanaFOV 180 and HFOV 60 give
            // a yaw range of 30..150 degrees.
            double hFov = getHFOV()/ 2.0;
            MinYaw = Rad(
                    Deg(hFov)
                    );
            MaxYaw = Rad(
                    getPanaFOV()
                    - Deg(hFov)
                    );
        } else {
            MinYaw = 0;
            MaxYaw = 2*Math.PI;
        }
        // Re-applies the current yaw so it is clamped to the new bounds.
        setYaw( getYaw() );
    }

    private void checkCPUUsage( ) {
        if (FCPUUsage > 0) {
            try {
                // An interrupt is swallowed, so the delay may end early.
                Thread.currentThread().sleep(FCPUUsage);
            } catch (InterruptedException e){
            }
        }
    }



    /**
     * get render CPU usage
     * @see #rcuLow
     * @see #rcuNormal
     * @see #rcuLowest
     * @return render CPU usage
     */
    public int getCPUUsage( ) {
        return FCPUUsage;
    }



    /**
     * return Focal length
     * @return Focal length
     */
    public double getFocalLength() {
        return FocalLength;
    }

    /**
     * Return the horizontal field of view for this view
     * @return Horizontal FOV
     */
    public double getHFOV( ) {
        int HW = DW;
        if (HW < 0) HW = 320;
        // The result is in radians, unlike getYaw and getPitch, which return degrees. Example: DW
        // 320 and focal 600 give 2*atan(160/600) ≈ 0.521 rad (about 29.9 degrees).
        return 2 *  Math.atan(HW / 2.0 / getFocalLength());
    }

    /**
     * Get Maximum yaw : MaxYaw in Degrees
     * @return MaxYaw
     */
    public double getMaxYaw( ) {
        return Deg(MaxYaw);
    }

    /**
     * Get Minimum yaw : MinYaw in degrees
     * @return MinYaw
     */
    public double getMinYaw( ) {
        return Deg(MinYaw);
    }

    /**
     * Get panorama field of view in Degrees
     * @return panorama field of view in Degrees
     */
    public double getPanaFOV( ) {
        return Deg(PanaFOV);
    }

    /**
     * Convert coordinates from spherical view to screen view
     * @param x X screen coordinates
     * @param y Y screen coordinates
     * @return XY screen coordinates
     */
    public float[] getPanoToScreen (float x, float y) {
        return null;
    }

    /**
     * Get pitch in Degrees
     * @return Pitch in Degrees
     */
    public double getPitch( ) {
        return Deg(Pitch);
    }


    /**
     * Convert coordinates from screen view to spherical view
     * @param x X screen coordinates
     * @param y Y screen coordinates
     * @return XY spherical coordinates
     */
    public float[] getScreenToPano (float x, float y) {
        return null;
    }

    /**
     * Return the vertical field of view for this view
     * @return Vertical field of view for this view
     */
    public double getVFOV() {
        int HW = DH;
        if (HW < 0) HW = 200;
        return 2 *  Math.atan(HW / 2.0 / getFocalLength());

    }

    /**
     * get yaw in degrees
     * @return yaw in degrees
     */
    public double getYaw( ) {
        return Deg(Yaw);
    }
    /**
     * @return Center Yaw in Degrees
     */
    public double getYawCenter( ) {
        return Deg(
                    MinYaw + ((MaxYaw-MinYaw)/2.0)
                    );
    }


    /**
     * initialization routine ; called after each setupViewPort
     * @param data
     * @param width
     * @param height
     */
    public abstract void init(int[] data, int width,int height);



    /**
     * initialization routine ; called after each setupViewPort
     * @param data
     * @param buf_data
     */
    public abstract void init(Object[] data, int[] buf_data);


    /**
     *
     * @return true when partial picture
     */
    public boolean isPartial( ) {
        // A value just under 360 also counts as partial.
        return getPanaFOV() < 360;
    }

    /**
     * generate rendering
     * @see ImageAbstractRender#checkCPUUsage
     * @return true if it worked
     */
    public boolean renderScene( ) {
        checkCPUUsage( );
        return true;
    }


    /**
     * Define target view
     * @param data  Pixel raster
     * @param width Width of the decoded rectangle
     * @param height Height of the decoded rectangle
     * @return true if initialisation succeeded
     */
    public boolean setupViewPort( int[] data, int width, int height) {
        DImage  = data;
        DW      = width;
        // The row length equals the width, and drawing starts at row 0.
        DRL     = width;
        DH      = height;
        DBeg    = 0;
        return true;
    }

    /**
     * define how much CPU (time) the render will take
     * @param Usage  CPUUsage range in 0..20
     */
    public void setCPUUsage( int Usage ) {
        FCPUUsage =  Math.min( Math.max( 0, Usage), 20);
    }


    /**
     * set Comprehensive camera focal length and its effect on frame
     * Focal length is measured in pixels
     * @param FL value of focal length
     * @return true if parameter is inside limits
     */
    public boolean setFocalLength(double FL) {
        // Clamps to [MinFocalLength, MaxFocalLength] and returns false when clamped.
        FocalLength = FL;
        boolean changed = true;
        if (FocalLength > MaxFocalLength) {
            FocalLength = MaxFocalLength;
            changed = false;
        } else
            if (FocalLength < MinFocalLength) {
                FocalLength = MinFocalLength;
                changed = false;
            }
        if (changed) {
            // keep the vertical field of view within MaxVFOV
            double MinFocalLength2 = (DH/2.0)/ Math.tan(MaxVFOV/2.0);
            if (FocalLength < MinFocalLength2) {
                FocalLength = MinFocalLength2;
                changed = false;
            }
        }
        // The yaw limits depend on HFOV, which depends on focal length, so they are recomputed
        // after every change.
        adjustMinMaxYaw();
        return changed;
    }

    /**
     * Set renderer Quality
     * @param Q quality value
     * @see #rqNN
     * @see #rqBil
     * @see #rqBic
     */
    public void setQuality( int Q ) {
        Quality = Q;
    }


    /**
     * Set a new horizontal field of view
     * @param HFOV new horizontal field of view
     * @return change OK
     */
    public boolean setHFOV( double HFOV ) {
        LastHFOV = true;
        this.HFOV = Rad(HFOV);
        int HW = DW;
        if (HW < 0) HW = 320;
        // Example: HFOV 90 and DW 320 give 160 / tan(45 degrees) = 160.
        double newFocal =  (HW / 2.0)/ Math.tan(this.HFOV/2.0);
        setFocalLength( newFocal );
        return true;
    }

    /**
     * Set orientation of rectangular frame and camera focal length.
     * Comprehensive routine, for fast processing of new orientation
     * @param yaw
     * @param pitch
     * @param f_length
     * @return true if it worked
     */
    public boolean setOrientation( double yaw, double pitch, double f_length) {
        boolean result = setFocalLength( f_length );
        // Uses & rather than &&, so the yaw and pitch setters still run when an earlier setter
        // returns false.
        result = result & setYaw( yaw );
        result = result & setPitch( pitch );
        return result;
    }

    /**
     * Sets PanaFOV
     * Adjust camera focal length to keep picture size
     * @param PanoFOV new panorama field of view (in degrees)
     * @return change OK
     */
    public boolean setPanaFOV( double PanoFOV ) {       // camera with given angle covering panorama
        // Values of 0 or less, and values of 360 or more, all mean a full panorama.
        if ( ( PanoFOV <= 0) || (PanoFOV >= 360)) PanoFOV = 360;
        PanaFOV = Rad(PanoFOV);
        int HW = DW;
        if (HW < 0) HW = 320;
        // Scales the width to the pixel length of a full turn; the 0.5 rounds the FOV to an int.
        // Example: DW 320 and PanoFOV 90 give HW = 1280, and focal = 1280 / (2*PI) ≈ 203.7,
        // because 2*PI*focal = HW.
        HW = 360 * HW / (int) (0.5 + PanoFOV);
        double newFocal = 0.5 * HW / Math.PI;
        setFocalLength( newFocal );
        return true;
    }


    /**
     * Set view pitch
     * Checks Max/MinPitch limitations taking VFOV/2 in account
     * @see #MinPitch
     * @see #MaxPitch
     * @param Pitch pitch (in degrees)
     * @return change OK
     */
    public boolean setPitch( double Pitch ) {
        double NewPitch = Rad(Pitch);

        if (NewPitch > Math.PI/2) NewPitch = Math.PI/2;
        if (NewPitch <-Math.PI/2) NewPitch =-Math.PI/2;

        //          Make borders
        int HW = DH;
        if (HW < 0) HW = 200;
        // This is half the vertical field of view, computed from DH.
        double HalfVFOV = Math.atan(HW / 2.0 / getFocalLength());
        // Keeps the top and bottom view edges inside MaxPitch and MinPitch. Example: DH 200 and
        // focal 600 give atan(100/600) ≈ 9.46 degrees, so pitch stops at about 80.5 degrees.
        if ((NewPitch+HalfVFOV) > MaxPitch) {
            NewPitch  = MaxPitch -HalfVFOV;
        }
        if ((NewPitch-HalfVFOV) < MinPitch) {
            NewPitch = MinPitch + HalfVFOV;
        }
        this.Pitch = NewPitch;
        return true;
    }


    /**
     * Set view yaw
     * Control of MaxYaw limitation
     * @param Yaw Yaw in degrees
     * @return change OK
     */
    public boolean setYaw( double Yaw ) {
        // Don't use floats here ! We are dealing with angles in radians here !!!

        double NewYaw = Rad(Yaw);
        if (!isPartial()) {
            // Wraps by one turn only. Example: 370 becomes 10, and 720 becomes exactly 2*PI, which
            // is still allowed.
            if (NewYaw > 2*Math.PI) NewYaw -= 2*Math.PI;
            if (NewYaw < 0)     NewYaw += 2*Math.PI;
        }
        this.Yaw = NewYaw;
        // For a partial panorama there is no wrapping, only this clamp to MinYaw..MaxYaw, which
        // returns false when it applies.
        if (this.Yaw > MaxYaw) {
            this.Yaw = MaxYaw;
            return false;
        }
        if (this.Yaw < MinYaw) {
            this.Yaw = MinYaw;
            return false;
        }
        return true;
    }

    /** does nothing */
    public void MotionBlur( int a, int b ) {
    }

    public void setFX ( int FX ) {
        this.FX = FX;
    }
}
