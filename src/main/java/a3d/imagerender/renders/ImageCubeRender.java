package a3d.imagerender.renders;

/**
 * Renders a cube panorama: one picture holding the six square faces side by side in one row
 * (width = 6 * height), in the order front, right, back, left, up, down. The up face has the front
 * at its bottom edge and the down face has it at its top edge.
 */
public class ImageCubeRender extends ImageAbstractRender
{
	int[]SImage; //Source
	int SW;
	int SH;

	public ImageCubeRender(){}

	public void init(Object[] data,int[] dims)
	{
		// dims may also carry the panorama FOV and pitch, which a cube does not use.
		init((int[])data[0],dims[0],dims[1]);
	}

	public void init(int[]SImage,int SW,int SH)
	{
		this.SImage=SImage;
		this.SW=SW;
		this.SH=SH;
		// a cube covers every direction: pitch is not restricted
		MinPitch=-Math.PI;
		MaxPitch=Math.PI;
	}

	public boolean renderScene()
	{
		if(!super.renderScene())return false;
		int S=SH;
		double F=getFocalLength();
		double sy=Math.sin(Yaw),cy=Math.cos(Yaw);
		double sp=Math.sin(Pitch),cp=Math.cos(Pitch);
		boolean qa=Quality!=0;
		for(int j=0;j<DH;j++)
		{
			// view ray (u,v,F) with v up, turned up by the pitch
			double v=DH/2.0-j-0.5;
			double y=v*cp+F*sp;
			double z0=F*cp-v*sp;
			int dst=j*DW;
			for(int i=0;i<DW;i++)
			{
				// turned right by the yaw; x right, y up, z towards the front face
				double u=i+0.5-DW/2.0;
				double x=u*cy+z0*sy;
				double z=z0*cy-u*sy;
				double ax=Math.abs(x),ay=Math.abs(y),az=Math.abs(z);
				// the largest component picks the face; s and t are the face's right and down
				int face;
				double s,t,m;
				if(az>=ax&&az>=ay)
				{
					m=az;face=z>0?0:2;s=z>0?x:-x;t=-y;
				}
				else if(ax>=ay)
				{
					m=ax;face=x>0?1:3;s=x>0?-z:z;t=-y;
				}
				else
				{
					m=ay;face=y>0?4:5;s=x;t=y>0?z:-z;
				}
				double fs=(s/m+1)*0.5*S;
				double ft=(t/m+1)*0.5*S;
				int off=face*S;
				if(!qa)
				{
					int px=(int)fs;
					int py=(int)ft;
					if(px>=S)px=S-1;
					if(py>=S)py=S-1;
					DImage[dst+i]=SImage[py*SW+off+px];
				}
				else
				{
					// bilinear, weights in 1/256 measured from pixel centres, kept inside the face
					fs-=0.5;
					ft-=0.5;
					int px=(int)Math.floor(fs);
					int py=(int)Math.floor(ft);
					int wx=(int)((fs-px)*256);
					int wy=(int)((ft-py)*256);
					int wx1=256-wx;
					int wy1=256-wy;
					int px1=px+1,py1=py+1;
					if(px<0)px=0;
					if(py<0)py=0;
					if(px1>=S)px1=S-1;
					if(py1>=S)py1=S-1;
					int l0=py*SW+off,l1=py1*SW+off;
					int p00=SImage[l0+px];
					int p01=SImage[l0+px1];
					int p10=SImage[l1+px];
					int p11=SImage[l1+px1];
					DImage[dst+i]=((p00&0xff00ff)*wx1+(p01&0xff00ff)*wx>>8&0xff00ff)*wy1
							+((p10&0xff00ff)*wx1+(p11&0xff00ff)*wx>>8&0xff00ff)*wy>>8&0xff00ff
							|((p00&0xff00)*wx1+(p01&0xff00)*wx)*wy1
							+((p10&0xff00)*wx1+(p11&0xff00)*wx)*wy>>16&0xff00;
				}
			}
		}
		return true;
	}
}
