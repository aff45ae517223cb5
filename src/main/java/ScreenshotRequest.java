import javax.microedition.lcdui.Image;

/**
 * Holds the same settings as ScreenshotSaver but only builds the initial file name; it does no
 * saving itself.
 */
public final class ScreenshotRequest
{
  ScreenshotListener listener;

    
    /** The directory. */
    String directory;
    
    /** The format. */
    int format;
    
    /** The base name. */
    String baseName;
    
    /** The extension. */
    String extension;
    
    /** The file name. */
    String fileName;
    
    /** The image. */
    Image image;
    
    /** The Delete file on failure flag. */
    boolean deleteOnFailure  = true;
    
    /**
     * Instantiates a new ScreenshotRequest
     *
     * @param l the ScreenshotListener
     * @param dir the destination Directory
     * @param img the Image to be Saved to file
     * @param format The format of Image File to be generated.
     * 1 for PNG, any other value for JPEG.
     */
    public ScreenshotRequest(ScreenshotListener l,String dir,Image img,int format, boolean deleteonfailure)
    {
	if(l!=null)
	    {
		this.listener=l;
	    }
	
	this.directory=dir;
	this.format=format;
	this.deleteOnFailure=deleteonfailure;
	
	// A trailing slash is added so fileName can later be appended to directory.
	if(!directory.endsWith("/"))
	    {
		directory=new StringBuffer().append(directory).append("/").toString();
	    }
	this.baseName="ScreenShot";
	// Format 1 picks ".png"; any other value picks ".jpeg".
	this.extension=(format==1)?(".png"):(".jpeg");
	fileName=new StringBuffer().append(baseName).append(extension).toString();
	this.image=img;
    }

}
