/*
 * Thread that saves an Image through the JSR-75 FileConnection API, as PNG when format is 1 and as
 * JPEG otherwise. The constructor ensures the directory ends with a slash and sets the default
 * name. run creates the directory if it is absent. It picks the first name not already listed
 * there, matching case-insensitively. It then creates the file, encodes the image into it and
 * reports the result through the optional listener. On an exception or OutOfMemoryError it reports
 * the failure and, when deleteOnFailure is set, removes the file it opened.
 */
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class ScreenshotSaver extends Thread
{
    private ScreenshotListener listener;
    private int format;
    private boolean deleteOnFailure = true;
    private String fileName;
    private String directory;
    private String baseName;
    private String extension;
    private Image image;

    public ScreenshotSaver(ScreenshotListener l, String dir, Image img, int format, boolean deleteOnFailure)
    {
        if (l != null)
        {
            this.listener = l;
        }
        this.directory = dir;
        this.format = format;
        this.deleteOnFailure = deleteOnFailure;
        if (!this.directory.endsWith("/"))
        {
            this.directory = new StringBuffer().append(this.directory).append("/").toString();
        }
        this.baseName = "ScreenShot";
        this.extension = this.format == 1 ? ".png" : ".jpeg";
        this.fileName = new StringBuffer().append(this.baseName).append(this.extension).toString();
        this.image = img;
    }

    public final void run()
    {
        FileConnection fconn = null;
        try
        {
            fconn = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(this.directory).toString());
            if (!fconn.exists())
            {
                fconn.mkdir();
            }
            // Subdirectory names come with a trailing slash; trimming it lets a folder named like
            // the target also count as taken.
            Enumeration enumeration = fconn.list();
            Vector vector = new Vector();
            String name;
            while(enumeration.hasMoreElements())
            {
                name = (String) enumeration.nextElement();
                if (name.endsWith("/"))
                {
                    name = name.substring(0, name.length() - 1);
                }
                vector.addElement(name);
            }
            int next = 1;
            // This guard is needed because the inner scan reads elementAt(0) before it checks the
            // size.
            if (vector.size() != 0)
            {
                int index;
                do
                {
                    // A pass ends with index equal to size only when no entry matches. With
                    // ScreenShot.png and ScreenShot-1.png listed, the loop tries those two in turn
                    // and settles on ScreenShot-2.png.
                    index = 0;
                    while ( !((String) vector.elementAt(index)).equalsIgnoreCase(this.fileName) ) {
                        ++index;
                        if (index == vector.size())
                        {
                            break;
                        }
                    }
                    if (index == vector.size())
                    {
                        break;
                    }
                    this.fileName = new StringBuffer().append(this.baseName).append("-").append(next++).append(this.extension).toString();
                }
                while(true);
            }
            // From here on fileName holds the directory plus the name, so later messages show the
            // full path.
            this.fileName = new StringBuffer().append(this.directory).append(this.fileName).toString();
            // Nulling fconn between close and reopen means a failed open leaves fconn null, so the
            // cleanup below does not touch the closed directory connection.
            fconn.close();
            fconn = null;
            fconn = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(this.fileName).toString());
            if (!fconn.exists())
            {
                fconn.create();
            }
            OutputStream os = fconn.openOutputStream();
            byte[] imageData;
            // PNG is encoded wholly in memory and then written, while the JpegEncoder is given the
            // output stream itself along with 100 as its quality argument.
            if (this.format == 1)
            {
                imageData = PngEncoder.encode(this.image);
                os.write(imageData, 0, imageData.length);
            }
            else
            {
                new JpegEncoder(this.image, 100, os);
            }
            os.flush();
            os.close();
            // This requests a collection after encoding, which can leave large buffers
            // unreferenced.
            System.gc();
            if (this.listener != null)
            {
                this.listener.showMessage("ScreenShot Saved:", this.fileName);
            }
            fconn.close();
            return;
        }
        catch (Exception e)
        {
            if (this.listener != null)
            {
                this.listener.showMessage("ScreenShot Saving Failed", new StringBuffer().append(this.fileName).append("\n").append(e.toString()).toString());
            }
        }
        catch (OutOfMemoryError e)
        {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own clause; it
            // reports the same way as the clause above.
            if (this.listener != null)
            {
                this.listener.showMessage("ScreenShot Saving Failed", new StringBuffer().append(this.fileName).append("\n").append(e.toString()).toString());
            }
        }
        // Reached only after a failure; fconn then refers to the directory, the file or nothing, and
        // only the file is deleted.
        try
        {
            if (this.deleteOnFailure && fconn != null && !fconn.isDirectory())
            {
                fconn.delete();
            }
            if (fconn != null)
            {
                fconn.close();
            }
            return;
        }
        catch (Exception e)
        {
            if (this.listener != null)
            {
                this.listener.showMessage("Delete Failed", new StringBuffer().append(this.fileName).append("\n").append(e.toString()).toString());
            }
        }
    }
}
