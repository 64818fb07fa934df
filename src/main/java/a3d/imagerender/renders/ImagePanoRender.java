/*
 * Declares the contract a viewer uses to drive a panorama renderer. The viewer binds a destination
 * pixel buffer with setupViewPort, loads source pixels through either init, sets orientation and
 * field of view through setters that return a boolean, and calls renderScene to draw. Quality, CPU
 * usage and effect flags tune the drawing.
 */
package a3d.imagerender.renders;

public interface ImagePanoRender
{
   /**
    * Interface fields are implicitly public static final, so AutoCutView is a compile-time
    * constant shared by every implementer.
    */
   static final boolean AutoCutView=true;
   public boolean setupViewPort( int[] DImage, int DW, int DH );

   public void init( int[] aImage, int Width, int Height );

   public void MotionBlur(int t,int r);

   public float[] getScreenToPano( float x, float y );

   public float[] getPanoToScreen( float x, float y );

   public boolean setOrientation( double yaw, double pitch, double roll );

   public boolean setYaw( double degrees );

   public boolean setPitch( double degrees );

   public double getYaw();

   public double getPitch();

   public boolean setHFOV( double degrees );

   public boolean setPanaFOV( double degrees );

   public boolean setFocalLength( double flength );

   public boolean renderScene();

   public double getHFOV();

   public double getPanaFOV();
   
   public double getVFOV();

   public double getFocalLength();

   public void setQuality( int quality );

   public int getCPUUsage();

   public void setCPUUsage( int cpuusage );

	public boolean isPartial();
	
	public void init(Object[]data,int[]dims);
	
	public double getMaxYaw();
	
	public double getMinYaw();
	
	public void setFX(int fx);
	
	public double getYawCenter();
}
