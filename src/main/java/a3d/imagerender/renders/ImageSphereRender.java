/*
 * Renders a perspective view from a panorama stored as packed 0xRRGGBB ints in row-major order.
 * init stores the image and builds column and row lookup tables over a virtual strip one full turn
 * wide. InitSCalc then fills the fixed-point arctangent and square-root tables, so init must run
 * before renderScene. a_math_sphere_proj walks each output row from its middle outwards, computes
 * an exact source position every few pixels and steps linearly in between. Quality picks nearest
 * or bilinear sampling. getPanoToScreen and getScreenToPano convert single points using the same
 * Yaw, Pitch and focal length.
 */
package a3d.imagerender.renders;

public class ImageSphereRender extends ImageAbstractRender
{
  static final int SQRT_SHIFT=12;
  static final int SQRT_Z=4096;
  static final int ATAN_SHIFT=12;
  static final int ATAN_Z=4096;

  /**
   * Blends four packed colours with weights tx and ty in 0..255, doing red and blue together
   * through the 0xff00ff mask and green alone; the top byte of the result is always zero.
   */
  static final int Bilerp32(int c00,int c10,int c01,int c11,int tx,int ty)
  {
    int dur=255-tx;
    int dvr=255-ty;
    int rb=( ( ( ( ((c00&0xff00ff)*dur) + ((c10&0xff00ff)*tx) )>>8 ) & 0xff00ff) * dvr )+
           ( ( ( ( ((c01&0xff00ff)*dur) + ((c11&0xff00ff)*tx) )>>8 ) & 0xff00ff) * ty );
    int g=( ( ((c00&0xff00)*dur) + ((c10&0xff00)*tx) )*dvr )+
          ( ( ((c01&0xff00)*dur) + ((c11&0xff00)*tx) )*ty );
    return ( (rb>>8)&0xff00ff ) |
           ( (g>>16)&0xff00 );
  }

  int[] SImage;
  int SW;
  int SH;

  int VSW;
  int VSH;
  double SPitch;

  int MaxTagCount;
  int TagCount;

  /**
   * VPColms maps a virtual column to a source column, and VPLines maps a row to its start offset
   * in SImage; each has one extra entry so the bilinear path can read index+1.
   */
  int[] VPColms=null;
  int[] VPLines=null;
  int[] AT_X=null;
  int[] AT_XN;
  int[] AT_Y;
  int[] AT_YN;
  int[] SQRTS;

  public ImageSphereRender()
  {
    TagCount=0;
    MaxTagCount=4;
  }

  final void InitSCalc(int VW,int VH,double Pitch)
  {
    if(AT_X==null)
    {
      AT_X=new int[ATAN_Z+1];
      AT_XN=new int[ATAN_Z+1];
      AT_Y=new int[ATAN_Z+1];
      AT_YN=new int[ATAN_Z+1];
      SQRTS=new int[SQRT_Z+1];
      int i=0;
      // SQRTS[i] is sqrt(1+t*t)*4096 with t=i/4096, so max*SQRTS[(min<<12)/max]>>12 approximates
      // sqrt(a*a+b*b); for i=2048, sqrt(1.25)*4096 rounds to 4580.
      while(i<SQRT_Z)
      {
        double t=i/(double)SQRT_Z;
        SQRTS[i]=(int)Math.round(Math.sqrt(1+t*t)*SQRT_Z);
        i++;
      }
      SQRTS[SQRT_Z]=(int)Math.round(Math.sqrt(2)*SQRT_Z);
    }
    int SShift=8;
    double I=1<<SShift;
    int halfWidth=(VW<<8)/2;
    double pixelsPerRadian=VW/(2.*Math.PI);
    // The centre row is shifted by the pitch offset, and 128 is added as half a pixel in 8.8 fixed
    // point.
    int centerY=(int)Math.round((Pitch*pixelsPerRadian+0.5*VH)*I);
    centerY+=(int)(I/2.);
    int i=0;
    while(i<ATAN_Z+1)
    {
      // The last entry, where t/(1-t) would be infinite, is set directly to a quarter turn.
      if(i<ATAN_Z)
      {
        double t=i/(double)ATAN_Z;
        // Callers index with ATAN_Z*d/(a+d), which makes t/(1-t) equal d/a, so the entry is
        // atan(d/a) without dividing by zero; index 2048 gives atan(1), an eighth of the virtual
        // width.
        double angle=pixelsPerRadian*Math.atan(t/(1.-t));
        AT_X[i]=(int)Math.round(angle*I);
      }else
        AT_X[i]=(int)(pixelsPerRadian*(Math.PI*.5)*I+.5);
      AT_XN[i]=halfWidth-AT_X[i];
      AT_Y[i]=centerY+AT_X[i];
      AT_YN[i]=centerY-AT_X[i];

      // clamp to half a pixel at the top and the last row at the bottom
      if(AT_Y[i]<128) AT_Y[i]=128;
      if(AT_YN[i]<128) AT_YN[i]=128;

      if(AT_Y[i]>>SShift>=VH) AT_Y[i]=(VH<<SShift)-1;
      if(AT_YN[i]>>SShift>=VH) AT_YN[i]=(VH<<SShift)-1;

      i++;
    }
  }

  private double YawOffset=0.;

  /** Render projection from panoramic image.
   */
  final void a_math_sphere_proj(int[]SImage,int SW,int SH,int[]DImage,int DW,int DH,double F,double ay,double ax)
  {
    int quality=Quality!=0?1:0;

    // the steeper the view, the fewer pixels are interpolated between exact samples
    double double_tmp=ax;if(double_tmp<0) double_tmp=-double_tmp;
    // Half the vertical view angle is added to |ax|: below a quarter turn, exact samples come
    // every 16 pixels, below a half turn every 8, otherwise every 4.
    double_tmp=double_tmp+Math.atan(DH*0.5/F);
    int ntxShift=2;
    if(double_tmp<Math.PI*0.5)
    {
      ntxShift=3;
      if(double_tmp<Math.PI*0.25)
        ntxShift=4;
    }
    int ntx=1<<ntxShift;

    // horizontal start position, 8 fractional bits
    int SPer2=SW<<8;
    int startX=(int)(SPer2*0.5+SPer2*ay/(2.*Math.PI));
    // Wraps startX into [0, SPer2) even for a negative yaw; with ay=0 it is the middle column,
    // SW*128.
    startX=((startX)%SPer2+SPer2)%SPer2;

    //SIN COS
    double sinPitch=Math.sin(ax);
    double cosPitch=Math.cos(ax);

    // Ray coordinates are scaled by 2^18 over the largest of F, SW and SH; SPer8 is one output
    // pixel in that scale.
    double_tmp=262144./Math.max(F,Math.max(SW,SH));
    int SPer8=(int)(.5+double_tmp);
    int DW2, DW4;
    DW4=DW2=DW/2;
    int firstStep=1;
    // For an even width the halves start half a pixel either side of the centre, with the backward
    // writer at DW2-1; for an odd width both start on the centre column.
    if(DW%2==0)
    {
      DW4=DW2-1;
      firstStep=(SPer8+1)/2;
    }
    int DW8=(DW+1)/2;

    int y=0;
    while(y<DH)
    {
      double dy=y+.5-DH/2.;
      // x is the vertical and x1 the forward component of this row's ray after pitching by ax.
      int x=(int)(double_tmp*(dy*cosPitch-F*sinPitch));
      int x1=(int)(double_tmp*(dy*sinPitch+F*cosPitch));
      int absX1=Math.abs(x1);
      if(absX1==0) absX1=1;
      int absX=Math.abs(x);

      int dist=firstStep;
      int dst=DW2+y*DW;
      int dstBack=DW4+y*DW;

      // The sign of the forward component picks the horizontal table and the sign of the vertical
      // one picks the upper or lower row table, so the tables only hold non-negative angles.
      int[] xs = x1<0 ? AT_X : AT_XN;
      int[] ys = x<0 ? AT_YN : AT_Y;

      int xFixed=absX*ATAN_Z;
      int left=startX-128;
      int stepDist=SPer8*ntx;

      // the scanline is drawn from the middle outwards in both directions
      int sx=xs[ATAN_Z*dist/(absX1+dist)];
      int len;
      // len is the horizontal length sqrt(dist²+absX1²), using the larger side as multiplier:
      // dist=100 and absX1=200 give index 2048, then 200*4580>>12=223. sy then takes
      // atan(absX/len).
      if(dist<absX1)
        len=Math.max(1,
          absX1*SQRTS[(dist<<SQRT_SHIFT)/absX1]>>SQRT_SHIFT);
      else
        len=Math.max(1,
          dist*SQRTS[(absX1<<SQRT_SHIFT)/dist]>>SQRT_SHIFT);
      int sy=ys[xFixed/(absX+len)];

      int n=0;
      while(n<=DW8)
      {
        // Each pass jumps ntx pixels to the next exact sample; the last pass is cut to the pixels
        // left in DW8 and may draw none.
        dist+=stepDist;
        int sx2=xs[ATAN_Z*dist/(absX1+dist)];
        int len2;
        if(dist<absX1)
          len2=Math.max(1,
            absX1*SQRTS[(dist<<SQRT_SHIFT)/absX1]>>SQRT_SHIFT);
        else
          len2=Math.max(1,
            dist*SQRTS[(absX1<<SQRT_SHIFT)/dist]>>SQRT_SHIFT);
        int sy2=ys[xFixed/(absX+len2)];

        // linear steps between two exact samples
        int dsx=sx2-sx>>ntxShift;
        int dsy=sy2-sy>>ntxShift;
        int count=ntx;
        n+=ntx;
        if(n>DW8)
          count=DW8-(n-ntx);

        if(quality==0)
        {
          while(count-->0)
          {
            // The row wraps once by SH; the left half reads column left-sx and the right half
            // reads left+sx.
            int row=sy>>8;
            if(row<0)
              row+=SH;
            else if(row>=SH)
              row-=SH;
            int line=VPLines[row];
            int col=left-sx>>8;
            if(col<0)
              col+=SW;
            DImage[dst++]=SImage[line+VPColms[col]];
            col=left+sx>>8;
            if(col<0)
              col+=SW;
            else if(col>=SW)
              col-=SW;
            DImage[dstBack--]=SImage[line+VPColms[col]];
            sx+=dsx;
            sy+=dsy;
          }
        }else
        {
          while(count-->0)
          {
            // Subtracting 128 centres the sample, so the low 8 bits weight the neighbouring rows
            // and columns out of 256.
            int fy=sy-128;
            int wy=fy&0xff;
            int wy1=256-wy;
            int row=fy>>8;
            if(row<0)
              row+=SH;
            else if(row>=SH)
              row-=SH;
            int line0=VPLines[row];
            int line1=VPLines[row+1];

            int fx=left+sx-128;
            int wx=fx&0xff;
            int wx1=256-wx;
            int col=fx>>8;
            if(col<0)
              col+=SW;
            else if(col>=SW)
              col-=SW;
            int col0=VPColms[col];
            int col1=VPColms[col+1];
            int c00=SImage[line0+col0];
            int c10=SImage[line0+col1];
            int c01=SImage[line1+col0];
            int c11=SImage[line1+col1];
            DImage[dstBack--]=((c00&0xff00ff)*wx1+(c10&0xff00ff)*wx>>8&0xff00ff)*wy1
                +((c01&0xff00ff)*wx1+(c11&0xff00ff)*wx>>8&0xff00ff)*wy>>8
                &0xff00ff|((c00&0xff00)*wx1+(c10&0xff00)*wx)*wy1
                +((c01&0xff00)*wx1+(c11&0xff00)*wx)*wy>>16&0xff00;

            fx=left-sx-128;
            wx=fx&0xff;
            wx1=256-wx;
            col=fx>>8;
            if(col<0)
              col+=SW;
            col0=VPColms[col];
            col1=VPColms[col+1];
            c00=SImage[line0+col0];
            c10=SImage[line0+col1];
            c01=SImage[line1+col0];
            c11=SImage[line1+col1];
            DImage[dst++]=((c00&0xff00ff)*wx1+(c10&0xff00ff)*wx>>8&0xff00ff)*wy1
                +((c01&0xff00ff)*wx1+(c11&0xff00ff)*wx>>8&0xff00ff)*wy>>8
                &0xff00ff|((c00&0xff00)*wx1+(c10&0xff00)*wx)*wy1
                +((c01&0xff00)*wx1+(c11&0xff00)*wx)*wy>>16&0xff00;

            sx+=dsx;
            sy+=dsy;
          }
        }
        // Restarting from the exact sample discards the drift from the truncated >>ntxShift steps.
        sx=sx2;
        sy=sy2;
      }

      y++;
    }
  }

  /**
   * Places a panorama pixel on a sphere of radius f, rotates it by Yaw and -Pitch, and returns
   * null when it lies behind the viewer.
   */
  public float[] getPanoToScreen(float x, float y)
  {
    // convert to 3D -> project ->...
    double longitude = 2.*Math.PI * x / VSW;
    double latitude = 2.*Math.PI * (y - 0.5*SH) / VSW - SPitch;

    longitude = longitude + 0.5*Math.PI; // ...rotate POV ready for projection

    double f = getFocalLength();

    // change from polar to Euclidian
    double X = - f * Math.cos(latitude) * Math.cos(longitude);
    double Y = f * Math.sin(latitude);
    double Z = f * Math.cos(latitude) * Math.sin(longitude);

    double screenLon = Math.atan2(X, Z);
    double screenLat = Math.atan2(Y, Math.sqrt(X*X + Z*Z));

    double sy = Math.sin(Yaw);
    double cy = Math.cos(Yaw);
    double sp = Math.sin(-Pitch);
    double cp = Math.cos(-Pitch);

    // rotate due to Yaw & Pitch
    double px = X*cy - Z*sy;
    double py = X*sy + Z*cy;
    double pz = Y*cp - py*sp;
    py = Y*sp + py*cp;

    if(py <= 0)
    {
      return null;
    }

    // project onto 2D screen
    px = px * f / py;
    pz = pz * f / py;

    return new float[]{(float)(px + 0.5*DW), (float)(pz + 0.5*DH)};
}

  /**
   * Pitches and yaws the screen ray back, then scales longitude and latitude by
   * SW*360/getPanaFOV() pixels per turn, wrapping x by at most one SW.
   */
  public float[] getScreenToPano(float x, float y)
  {
    // We should do the opposite to getPanoToScreen.

    double sy = Math.sin(-Yaw);
    double cy = Math.cos(-Yaw);
    double sp = Math.sin(Pitch);
    double cp = Math.cos(Pitch);

    double f = getFocalLength();

    double v = y - DH/2.;
    double u = x - DW/2.;

    double py, pz, px = u;

    py = v*sp + f*cp;
    pz = v*cp - f*sp;

    // rotate due to Yaw & Pitch
    double x1 = px*cy - py*sy;
    double y1 = px*sy + py*cy;
    double z1 = pz;

    // back to polar
    double longitude = Math.atan2(x1, y1);
    double latitude = Math.atan2(z1, Math.sqrt(x1*x1 + y1*y1)) + SPitch;

    // scale
    double screenX = SW * (360.0/getPanaFOV())*longitude/(2.*Math.PI);
    double screenY = 0.5*SH + SW * (360.0/getPanaFOV())*latitude/(2.*Math.PI);

    if(screenX > SW) screenX -= SW;
    if(screenX < 0) screenX += SW;

    return new float[]{(float)screenX, (float)(screenY)};
  }

  public void init(int[] data, int SW, int SH)
  {
    init(data, SW, SH, 360, 0);
  }

  /**
   * data[0] holds the pixels; args holds width, height, and optionally FOV (default 360) and FOV0
   * (default 0).
   */
  public void init(Object[] data, int[] args)
  {
    init((int[])data[0], args[0], args[1],
      args.length>2 ? args[2] : 360,
      args.length>3 ? args[3] : 0);
  }

  public void init(int[] data, int SW, int SH, double FOV, double FOV0)
  {
    SPitch = ImageAbstractRender.Rad(FOV0);

    if(FOV <= 0 || FOV >= 360)
    {
      FOV = 360;
    }

    this.SImage=data;
    this.SW=SW;
    this.SH=SH;

    // figure out how big the output rectangle is...
    VSW = 360*SW/(int)(0.5 + FOV);
    VSH = SH;

    // Entries past the real size clamp to SW-1 and SH-1, so the virtual strip beyond the image
    // repeats its last column.
    VPColms = new int[VSW+1 ];
    VPLines = new int[VSH+1 ];

    int i = 0;
    while( i < VPColms.length)
    {
      int j = i;
      if(j >= SW) j = SW-1;
      VPColms[i] = j;
      i++;
    }
    i = 0;
    while( i < VPLines.length)
    {
      int j = i;
      if(j >= SH) j = SH-1;
      VPLines[i] = j*SW;
      i++;
    }

    InitSCalc(VSW,
      VSH,
Rad(FOV0));
    // For a 4000x1000 strip the vertical span is 90 degrees, and pitch is kept within half of it
    // either side of FOV0.
    MaxVFOV = Rad(VSH * 360.0 / VSW);
    MinPitch = Rad(FOV0) - MaxVFOV*0.5;
    MaxPitch = Rad(FOV0) + MaxVFOV*0.5;

    // nearly full vertical coverage: pitch is not restricted
    if(MaxVFOV/Math.PI > 0.9)
    {
      MaxVFOV = Math.PI;
      MinPitch = -Math.PI;
      MaxPitch = Math.PI;
    }

    setPanaFOV(FOV);
  }

  public boolean renderScene()
  {
    if(super.renderScene())
    {
      // The virtual size is passed, so the projection wraps over the full-turn strip.
      a_math_sphere_proj( SImage, VSW, VSH,
          DImage, DW, DH,
          getFocalLength(),
          Yaw + YawOffset, Pitch);

      return true;
    }

    return false;
  }

  /**
   * Copies every MaxTagCount-th row straight from the source image,
   * starting at a row that changes with each call.
   */
  final void tag_math_sphere_proj(int[]SImage,int SW,int SH,int[]DImage,int TW,int TH,double SHPER2,
                                  double ax,double ay)
  {
    // TagCount is compared before it increments, so with MaxTagCount=4 the start rows cycle
    // 1,2,3,4,5,0.
    if(TagCount++ > MaxTagCount) TagCount=0;
    int row=TagCount;
    while(row<TH)
    {
      int dst=TW*row;
      // A negative offset is negated, and one that would run past the array is reduced with %SW
      // into the first row.
      int src=SW*(((int)(ay*SH/Math.PI)+row)%SH)+(int)(ax*SW/Math.PI);
      int length=SImage.length;
      if(src<0)
        src=-src;
      if(src+TW>=length)
        src%=SW;
      System.arraycopy(SImage, src, DImage, dst, TW);

      row+=MaxTagCount;
    }
  }

}
