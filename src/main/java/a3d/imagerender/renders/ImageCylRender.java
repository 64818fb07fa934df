/*
 * Projects a cylindrical panorama onto a flat perspective view using fixed-point arithmetic and
 * lookup tables. init stores the source, scales its width up to a full 360-degree virtual
 * cylinder, builds clamping column and row maps, and fills the tables through InitSCalc, so it
 * must run before renderScene. math_cyl_proj then rotates each screen row's ray by pitch and fills
 * columns outward from the centre. Horizontal angle becomes the cylinder column, and height over
 * horizontal distance becomes the cylinder row.
 */
package a3d.imagerender.renders;

public class ImageCylRender extends ImageAbstractRender
{
	static final int ATAN_Z=4096;
	static final int SQRT_Z=4096;
	static final int ATAN_SHIFT=12;
	static final int SQRT_SHIFT=12;
	/**
	 * AT_X[Z] is the column offset, in 1/256 pixel, of the angle atan(x/(1-x)) with x=Z/4096.
	 * Indexed by 4096*i/(Vz+i), that angle is atan(i/Vz). AT_XN subtracts the offset from half the
	 * cylinder width.
	 */
	int[]AT_X=null;
	int[]AT_XN;
	int[]AT_Y;
	int[]AT_YN;
	int[]AT_YF;
	int[]AT_YNF;
	/**
	 * SQRTS[Z] is sqrt(1+(Z/4096)^2) scaled by 4096, e.g. SQRTS[4096]=round(1.41421*4096)=5793.
	 */
	int[]SQRTS;
	int[]SImage; //Source
	/**
	 * Each map has one extra entry so bilinear reads at index+1 stay in range. Indices past the
	 * real image clamp to its last column or row, and VPLines holds row*SW start offsets.
	 */
	int[]VPColms=null;
	int[]VPLines=null;
    int SW;
    int SH;
    int VSW;
    int VSH;
    int PHorizon;
    int PHorizon_Z;
    private double YawOffset=0.0;
    
    final void InitSCalc(int VSW,int VSH,double Pitch)
    {
	    if(AT_X==null)
	    {
	    	AT_X=new int[ATAN_Z+1];
	    	AT_XN=new int[ATAN_Z+1];
	    	AT_Y=new int[ATAN_Z+1];
	    	AT_YN=new int[ATAN_Z+1];
	    	AT_YF=new int[ATAN_Z+1];
	    	AT_YNF=new int[ATAN_Z+1];
	    	SQRTS=new int[ATAN_Z+1];
	    	for(int Z=0;Z<SQRT_Z;++Z)
	    	{
				double x=Z/(double)SQRT_Z;
				SQRTS[Z]=(int)Math.round(Math.sqrt(1+x*x)*SQRT_Z);
	    	}
			SQRTS[SQRT_Z]=(int)Math.round(Math.sqrt(2)*SQRT_Z);
	    }
    	
	    final int Torg_X=((VSW*256)/2);
	    final double Halfx=VSW/(2*Math.PI);
	    final int Torg_Y=(int)Math.round((Halfx*Pitch+0.5*VSH)*256)-128;
	    final int Torg_Y_NP=(int)Math.round((Halfx*Pitch+0.5*VSH));
	    for(int Z=0;Z<ATAN_Z+1;++Z)
	    {
				int y=0;
		    	if (Z<ATAN_Z)
		    	{
					double x=Z/(double)ATAN_Z;
					double dy=Halfx*Math.atan(x/(1-x));
					AT_X[Z]=(int)Math.round(dy*256);
					y=(int)Math.round(dy);
		    	}
		    	else
		    	{
					AT_X[Z]=(int)(Halfx*Math.PI/2*256+0.5);
					y=(int)(Halfx*Math.PI/2+0.5);
		    	}
				AT_XN[Z]=Torg_X-AT_X[Z];
		    	AT_Y[Z]=Torg_Y+AT_X[Z];
		    	AT_YN[Z]=Torg_Y-AT_X[Z];
		    	AT_YF[Z]=y+Torg_Y_NP;
		    	AT_YNF[Z]=-y+Torg_Y_NP;
		    	if(AT_Y[Z]<0)AT_Y[Z]=0;
		    	if(AT_YN[Z]<0)AT_YN[Z]=0;
		    	if(AT_Y[Z]>>8>=VSH)AT_Y[Z]=(VSH<<8)-1;
		    	if(AT_YN[Z]>>8>=VSH)AT_YN[Z]=(VSH<<8)-1;
		    	
		    	if(AT_YF[Z]<0)AT_YF[Z]=0;
		    	if(AT_YF[Z]>=VSH)AT_YF[Z]=VSH-1;
		    	if(AT_YNF[Z]<0)AT_YNF[Z]=0;
		    	if(AT_YNF[Z]>=VSH)AT_YNF[Z]=VSH-1;
		    	AT_YF[Z]*=VSW;
		    	AT_YNF[Z]*=VSW;
	    }
    }

	public float[] getProjected(float x,float y)
    {
    	return null;
    }
    
    public ImageCylRender(){}

	@Override
	public void init(Object[] data,int[] dims)
	{
		init((int[])data[0],dims[0],dims[1],dims.length>2?dims[2]:360,dims.length>3?dims[3]:0);
	}

	@Override
	public void init(int[]aImage,int Width,int Height)
	{
		init(aImage,Width,Height,360,0);
	}

	public void init(int[]SImage,int SW,int SH,double Pfov,double PPitch)
    {
       if(Pfov<=0||Pfov>=360)Pfov=360;
       this.SImage=SImage;
       this.SW=SW;
       this.SH=SH;
       // For example, SW=900 with Pfov=90 gives VSW=3600, so the real columns cover a quarter of
       // the cylinder and VPColms clamps the rest to column 899.
       VSW=(this.SW*360)/(int)(0.5+Pfov);
       VSH=this.SH;

       this.VPColms=new int[this.VSW+1];
       this.VPLines=new int[this.VSH+1];
       int ix=0;
       while(ix<this.VPColms.length)
       {
          this.VPColms[ix]=(ix>=this.SW)?this.SW-1:ix;
          ix++;
       }
       ix=0;
       while(ix<this.VPLines.length)
       {
          this.VPLines[ix]=((ix>=this.SH)?this.SH-1:ix)*this.SW;
          ix++;
       }
       this.InitSCalc(this.VSW,this.VSH,Rad(PPitch));
       double tf=(0.5*this.VSW)/Math.PI;
       double dPH=tf*Math.tan(Rad(PPitch));
       this.PHorizon=(int)Math.round(dPH+this.VSH/2.0);
       this.PHorizon_Z=(int)Math.round((dPH+this.VSH/2.0)*256);
       MaxPitch=Math.atan(this.PHorizon/tf);
       MinPitch=-Math.atan((this.VSH-this.PHorizon)/tf);
       MaxVFOV=MaxPitch-MinPitch;
       if(MaxVFOV/Math.PI>0.9)
       {
		  MaxVFOV=Math.PI;
          MinPitch=-Math.PI;
          MaxPitch=Math.PI;
       }
       setPanaFOV(Pfov);
    }

    final void math_cyl_proj(int[]SImage,int SW,int SH,int[]VImage,int PPW,int PPH,
      double SFOCAL,double PYaw,double PPitch)
    {
		int SW256=SW*256;
		// Yaw becomes a column in 1/256 pixel, offset by half the width and wrapped into [0,SW256)
		// even for negative yaw. For example, SW=1000 and yaw=π/2 give 128000+64000=192000, which
		// is column 750.
		int hXYaw=(int)(SW256/2.0+((SW256*PYaw)/(2*Math.PI)));
		hXYaw%=SW256;
		hXYaw=(hXYaw+SW256)%SW256;

		int Torg_YSL=(128+SH*256/2);
		double sp,cp;
		sp=Math.sin(PPitch);
		cp=Math.cos(PPitch);
		double Hf=SFOCAL;
		double Half=0.5*SW/Math.PI;
		double T=65536.0/Math.max(Hf,Math.max(SW,SH));
		int Ti=(int)(0.5+T);
		// start columns of the right and left halves of a screen line
		int PPW05=PPW/2;
		int PPWd2=PPW05;
		int XSMin=1;
		// With odd PPW, both halves start on the centre column. With even PPW, they start on the
		// two middle columns and i starts half a step in. For example, PPW=4 writes XL at 1,0 and
		// XR at 2,3, since XSMax allows (PPW+1)/2 steps per side.
		if(PPW%2==0)
		{
			XSMin=(Ti+1)/2;
			PPWd2=PPW05-1;
		}
		int XSMax=XSMin+((PPW+1)/2)*Ti;

		int Y1=0;int YY=1;
		if((FX&2)!=0)YY=2;

		boolean qa=Quality!=0;
		boolean fx1=(FX&1)!=0;
	for(int j=Y1;j<PPH;j+=YY)
	{
		// Rotating (y, Hf) by pitch gives the vertical part vx and the depth vz. vy is vx times
		// pixels per radian, so vy divided by the horizontal distance idx is the cylinder row
		// offset.
		double y=j+0.5-PPH/2.0;
		int vx=(int)(T*(y*cp-Hf*sp));
		int vz=(int)(T*(y*sp+Hf*cp));
		int vy=(int)(T*Half*(y*cp-Hf*sp));
		int Vz=Math.max(1,Math.abs(vz));
		int avx=Math.abs(vx);
		int i=XSMin;
		int XR=PPW05+j*PPW;
		int XL=PPWd2+j*PPW;
		int[]ATX=AT_X;
		// Forward rays use AT_XN, so after wrapping the left sample sits at the yaw column minus
		// the angle. Backward rays use AT_X and land half the cylinder away.
		int[]xtab=(vz<0)?AT_X:AT_XN;
		int avxz=avx*ATAN_Z;
		if(!qa)
		{
			int[]yf=(vx<0)?AT_YNF:AT_YF;
			// first part: i<Vz, second part: i>=Vz
			int XSM=XSMax;
			if(XSM>Vz)XSM=Vz;
			for(;i<XSM;i+=Ti)
			{
				int xins=xtab[ATAN_Z*i/(Vz+i)];
				int idx=Math.max(1,Vz*SQRTS[(i<<SQRT_SHIFT)/Vz]>>SQRT_SHIFT);
				int yb=PHorizon+vy/idx;
				if(yb<0)yb+=SH;
				else if(yb>=SH)yb-=SH;
				int yl=VPLines[yb];
				int xts=hXYaw+xins>>8;
				if(xts>=SW)xts-=SW;
				int xtn=hXYaw-xins>>8;
				if(xtn<0)xtn+=SW;
				if(fx1)
				{
					// Each channel's sum carries into the next channel's low bit, which 0xfefefe
					// cleared, and the shift moves that bit back. This averages the sample with
					// the existing pixel, and the top byte comes out zero.
					VImage[XL]=(SImage[yl+VPColms[xts]]&0xfefefe)+(VImage[XL]&0xfefefe)>>1;
					XL--;
					VImage[XR]=(SImage[yl+VPColms[xtn]]&0xfefefe)+(VImage[XR]&0xfefefe)>>1;
					XR++;
				}
				else
				{
					VImage[XL--]=SImage[yl+VPColms[xts]];
					VImage[XR++]=SImage[yl+VPColms[xtn]];
				}
			}
			int Vz12=Vz<<SQRT_SHIFT;
			for(;i<XSMax;i+=Ti)
			{
				int xins=xtab[ATAN_Z*i/(Vz+i)];
				int idx=Math.max(1,i*SQRTS[Vz12/i]>>SQRT_SHIFT);
				int yb=PHorizon+vy/idx;
				if(yb<0)yb+=SH;
				else if(yb>=SH)yb-=SH;
				int yl=VPLines[yb];
				int xts=hXYaw+xins>>8;
				if(xts>=SW)xts-=SW;
				int xtn=hXYaw-xins>>8;
				if(xtn<0)xtn+=SW;
				if(fx1)
				{
					VImage[XL]=(SImage[yl+VPColms[xts]]&0xfefefe)+(VImage[XL]&0xfefefe)>>1;
					XL--;
					VImage[XR]=(SImage[yl+VPColms[xtn]]&0xfefefe)+(VImage[XR]&0xfefefe)>>1;
					XR++;
				}
				else
				{
					VImage[XL--]=SImage[yl+VPColms[xts]];
					VImage[XR++]=SImage[yl+VPColms[xtn]];
				}
			}
		}
		else
		{
			int[]yt=(vx<0)?AT_YN:AT_Y;
			int hx=hXYaw;
			// bilinear interpolation, coordinates in 1/256 pixel
			for(;i<XSMax;i+=Ti)
			{
				int xins=xtab[ATAN_Z*i/(Vz+i)];
				int idx;
				if(i<Vz)idx=Math.max(1,Vz*SQRTS[(i<<SQRT_SHIFT)/Vz]>>SQRT_SHIFT);
				else idx=Math.max(1,i*SQRTS[(Vz<<SQRT_SHIFT)/i]>>SQRT_SHIFT);
				int yp=PHorizon_Z+(int)(256L*vy/idx);
				int wy=yp&0xff;
				int wy1=256-wy;
				int yb=yp>>8;
				if(yb<0)yb+=SH;
				else if(yb>=SH)yb-=SH;
				int l0=VPLines[yb];
				int l1=VPLines[yb+1];

				// Subtracting half a pixel aligns samples with pixel centres before the position
				// splits into column xs and weight wx.
				int xp=hx+xins-128;
				int wx=xp&0xff;
				int wx1=256-wx;
				int xs=xp>>8;
				if(xs>=SW)xs-=SW;
				int c0=VPColms[xs];
				int c1=VPColms[xs+1];
				int p00=SImage[l0+c0];
				int p01=SImage[l0+c1];
				int p10=SImage[l1+c0];
				int p11=SImage[l1+c1];
				// Red and blue interpolate together under 0xff00ff, and green interpolates alone.
				// The weights sum to 256, so each pass divides by 256.
				int pl=((p00&0xff00ff)*wx1+(p01&0xff00ff)*wx>>8&0xff00ff)*wy1
						+((p10&0xff00ff)*wx1+(p11&0xff00ff)*wx>>8&0xff00ff)*wy>>8&0xff00ff
						|((p00&0xff00)*wx1+(p01&0xff00)*wx)*wy1
						+((p10&0xff00)*wx1+(p11&0xff00)*wx)*wy>>16&0xff00;

				xp=hx-xins-128;
				wx=xp&0xff;
				wx1=256-wx;
				xs=xp>>8;
				if(xs<0)xs+=SW;
				c0=VPColms[xs];
				c1=VPColms[xs+1];
				p00=SImage[l0+c0];
				p01=SImage[l0+c1];
				p10=SImage[l1+c0];
				p11=SImage[l1+c1];
				int pr=((p00&0xff00ff)*wx1+(p01&0xff00ff)*wx>>8&0xff00ff)*wy1
						+((p10&0xff00ff)*wx1+(p11&0xff00ff)*wx>>8&0xff00ff)*wy>>8&0xff00ff
						|((p00&0xff00)*wx1+(p01&0xff00)*wx)*wy1
						+((p10&0xff00)*wx1+(p11&0xff00)*wx)*wy>>16&0xff00;
				if(fx1)
				{
					VImage[XL]=(pl&0xfefefe)+(VImage[XL]&0xfefefe)>>1;
					XL--;
					VImage[XR]=(pr&0xfefefe)+(VImage[XR]&0xfefefe)>>1;
					XR++;
				}
				else
				{
					VImage[XL--]=pl;
					VImage[XR++]=pr;
				}
			}
		}
  // interlaced mode: fill the skipped line from its neighbours
  if((FX&2)!=0)
  {
		// Only even rows are drawn, and row j-1 is averaged from rows j-2 and j. For example,
		// PPH=6 draws rows 0, 2 and 4, averages rows 1 and 3, and copies row 4 into row 5.
		int k=j-1;
     	if(k>0&&k+1<PPH)
     	{
     		int wk=k*PPW;
     		int zk=wk+PPW;
     		int d=PPW;
     		while(wk<zk)
     		{
     			VImage[wk]=(VImage[wk-d]&~0x10101)+
     				   (VImage[wk+d]&~0x10101)>>1;
     			wk++;
     		}
     	}
     	else 
     		if(k==0)
     			System.arraycopy(VImage,PPW,VImage,0,PPW);
     	if(j+1==PPH-1)
     		System.arraycopy(VImage,PPW*(PPH-2),VImage,PPW*(PPH-1),PPW);
  }
	}

	}

	@Override
	public boolean renderScene()
	{
		// Passing the virtual size lets columns wrap over 360 degrees, while VPColms and VPLines
		// clamp reads to the real pixels.
		if(super.renderScene())
			math_cyl_proj(SImage,VSW,VSH,DImage,DW,DH,getFocalLength(),Yaw+YawOffset,Pitch);
		else return false;
		return true;
	}
}
