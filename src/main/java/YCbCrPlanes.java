/*
 * Converts an Image's RGB pixels into three float planes, Y, Cb and Cr, for JPEG encoding. Each
 * plane is sized up to whole 8-pixel blocks. The block counts are held in public fields, along
 * with the sampling, table and scan settings. All the work runs in the constructor through
 * convertColorSpace.
 */
import javax.microedition.lcdui.Image;

final class YCbCrPlanes {


 String credit;

	private Image img;
	public int width;
	public int height;
	
	
	public int[] blocksPerRow;
	public int[] blocksPerColumn;
	public int blockSize = 8;	
	public int componentCount = 3;
	public Object[] componentPlanes;
	public int[] componentIds = {1,2,3};
	public int[] horizontalSampling = {1,1,1};
	public int[] verticalSampling = {1,1,1};
	
	
	public int[] quantTableIndex = {0,1,1};
	public int[] dcTableIndex = {0,1,1};
	public int[] acTableIndex = {0,1,1};
		
	
	private boolean[] widthPadded = {false,false,false};
	private boolean[] heightPadded = {false,false,false};
	
	
	public int spectralStart = 0;
	public int spectralEnd = 63;
	public int successiveHigh = 0;
	public int successiveLow = 0;
	
	
	private int[] paddedWidths;
	private int[] paddedHeights;
	private int maxHorizontalSampling, maxVerticalSampling;
	
	
	
	public YCbCrPlanes(JpegEncoder encoder, Image image) {
	
		componentPlanes = new Object[componentCount];
		paddedWidths = new int[componentCount];
		paddedHeights = new int[componentCount];
		blocksPerRow = new int[componentCount];
		blocksPerColumn = new int[componentCount];

	    
		this.img = image; 
	    width = img.getWidth();
	    height = img.getHeight();
	     credit = "JPEG Encoder Copyright 1998, Jane Q. Sample and Sample Imaging Works.  Opmin4.2LabsHandlerUI";
	    convertColorSpace();
	

	}

	

	private void convertColorSpace() {
	    int pixel, x, y, i;
	    int red, green, blue;
	    int[] rgb = new int[width * height];
	    img.getRGB(rgb,0,width,0,0,width,height);
	    
	    maxHorizontalSampling = 1; 
	    maxVerticalSampling = 1;
	    // With every sampling factor at 1, both maxima stay 1 and every plane keeps the full
	    // padded size.
	    for (i = 0; i < componentCount; i++) {
	    	maxHorizontalSampling = Math.max(maxHorizontalSampling, horizontalSampling[i]);
	    	maxVerticalSampling = Math.max(maxVerticalSampling, verticalSampling[i]);
	    }
	    
	    for (i = 0; i < componentCount; i++) {
		    // Rounds up to a multiple of 8: width 13 gives ceil(1.625)*8 = 16, which stays 16
		    // after sampling. Since 16 differs from 13, widthPadded is set and blocksPerRow is 2.
		    paddedWidths[i] = width % 8 != 0 ? ((int)Math.ceil(width/8.0)) * 8 : width;
            paddedWidths[i] = (paddedWidths[i] / maxHorizontalSampling) * horizontalSampling[i]; 
            if (paddedWidths[i] != ((width / maxHorizontalSampling) * horizontalSampling[i])) widthPadded[i] = true;
            blocksPerRow[i] = (int)Math.ceil(paddedWidths[i]/8.0);
		    // Height is handled the same way; 24 stays 24, so no padding flag is set.
		    paddedHeights[i] = height % 8 != 0 ? (((int)Math.ceil(height/8.0)) * 8) : height;
            paddedHeights[i] = (paddedHeights[i] / maxVerticalSampling) * verticalSampling[i];
            if (paddedHeights[i] != ((height / maxVerticalSampling) * verticalSampling[i])) heightPadded[i] = true;
            blocksPerColumn[i] = (int)Math.ceil(paddedHeights[i]/8.0);
	    }
	        

	    // All three planes use component 0's padded size, and cells beyond width and height stay
	    // 0.
	    float[][] Y = new float[paddedHeights[0]][paddedWidths[0]];
	    float[][] Cr = new float[paddedHeights[0]][paddedWidths[0]];
	    float[][] Cb = new float[paddedHeights[0]][paddedWidths[0]];


		pixel = 0;
		for (y = 0; y < height; y++) {
			for (x = 0; x < width; x++) {
				red = (rgb[pixel] >> 16) & 0xff;
				green = (rgb[pixel] >> 8) & 0xff;
				blue = (rgb[pixel]) & 0xff;
				// JFIF conversion with chroma offset by 128, so mid grey (128,128,128) gives Y=128
				// and Cb=Cr=128.
				Y[y][x] = (float)( 0.29900*red + 0.58700*green + 0.11400*blue);
				Cb[y][x] = 128 + (float)(-.16874 *red - .33126 *green + .50000*blue);
				Cr[y][x] = 128 + (float)(.50000*red - .41869 *green - .08131  *blue);
				pixel++;
			}
		}
		
		// The order Y, Cb, Cr matches componentIds 1, 2, 3 and table indices 0, 1, 1, so Y uses
		// table 0 and both chroma planes share table 1.
		componentPlanes[0] = Y;
		componentPlanes[1] = Cb;
		componentPlanes[2] = Cr;
	    
	  
	  }
	
}
