/*
 * Loads files named relative to a base URL as byte arrays and turns them into AWT images, while
 * keeping a per-file progress percentage and an optional in-memory cache of the raw bytes.
 * getImage by name calls file_read, which checks the cache, then tries a non-file URL connection
 * and then a classpath resource, and reads the stream in chunks that update progress. If no image
 * results, loading by URL through Toolkit or the applet is tried. Once destroy has run,
 * setProgress does nothing.
 */
package a3d.utils;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class LoadingCenter {
    ImageObserver io;  
    public LoadingCenter(URL url, ImageObserver io, boolean isUseCaches, boolean isUseWebCaches) {
	this.url = url;
	this.isUseCaches = isUseCaches;
	this.isUseWebCaches = isUseWebCaches;
	this.io = io;
	progressHash = new Hashtable(2);
	file_Cache = new Hashtable(2);
    }

    public LoadingCenter(URL url) {
	this(url, null, true, true);
    }

    Image bufferToImage(byte buffer[]) {
	if (buffer == null)
	    return null;
	return Toolkit.getDefaultToolkit().createImage(buffer);
    }

    
    public void destroy(){
    	if(progressHash!= null)
    		progressHash.clear();
    	if(file_Cache!= null)
    		file_Cache.clear();
    	progressHash= null;
    	file_Cache= null;
    }


    byte[] file_read(InputStream in, int contentLength, boolean isShowProgress, String fileName) {
	int n = 0;
	int k = 0;
	int m = 0;
	// Chunk size is about a tenth of the known length: 1000 bytes gives chunks of 101 bytes in a
	// 1000-byte buffer. An unknown length uses 50000 for both.
	int incr = contentLength > 0 ? contentLength / 10 + 1 : 50000;
	byte buffer[] = new byte[contentLength > 0 ? contentLength : 50000];

	try {
	    // read in chunks of incr bytes, growing the buffer before each chunk
	    while (n != -1) {
		m = 0;
		// Growing the buffer before each chunk means the read of up to incr-m bytes at offset k
		// always fits.
		if (buffer.length < k + incr) {
		    byte tmp[] = new byte[k + incr];
		    System.arraycopy(buffer, 0, tmp, 0, k);
		    buffer = tmp;
		}
		while (m < incr && ((n = in.read(buffer, k, incr - m)) != -1)) {
		    m += n;
		    k += n;
		    // Progress while reading is scaled to 0–80 and rounded: k=500 of 1000 gives
		    // (400000/1000+5)/10 = 40. Only the final call reports 100.
		    if (contentLength > 0 && isShowProgress)
			setProgress(fileName, (int) ((800L * k / contentLength + 5) / 10));
		}
	    }

	    // Trims the array to exactly the k bytes read, so callers can use its length as the file
	    // size.
	    if (buffer.length > k) {
		byte tmp[] = new byte[k];
		System.arraycopy(buffer, 0, tmp, 0, k);
		buffer = tmp;
	    }

	    setProgress(fileName, 100);

	    return buffer;

	} catch (Exception e) {
	    // Any read failure yields null, and callers treat null as "not loaded".
	    buffer = null;
	}

	return buffer;
    }

    byte[] file_read(String fName, boolean isShowProgress) {
	byte buffer[] = null;
	synchronized(file_Cache) {
	    buffer = (byte [])file_Cache.get(fName);
	}
	if (buffer != null) {
		if (isShowProgress)
		    setProgress(fName, 100);
		return buffer;
	}

	URLConnection urc = null;
	InputStream in = null;
	int contentLength = 0;
	URL waitURL = null;

	try {
	    waitURL = new URL(url, fName);

	    // Only non-file URLs are opened here, and their stream is used only when the server
	    // reports a positive length.
	    if (!isFileUrl(waitURL)) {
    		urc = waitURL.openConnection();
    		try {
    		    if (urc != null) {
    			urc.setUseCaches(isUseWebCaches);
    			contentLength = urc.getContentLength();
    			if (contentLength > 0)
    			    in = urc.getInputStream();
    		    }
    		} catch (Exception e) {
    		    contentLength = 0;
                }
	    }

	    // Otherwise the name is loaded from the classpath root with length 0. That makes the
	    // reader use 50000-byte chunks and report no progress before 100.
	    if (contentLength <= 0) {
    		contentLength = 0;
    		in = getClass().getResourceAsStream("/" + fName);
	    }
            if (in != null) {

    		buffer = file_read(in, contentLength, isShowProgress, fName);
    		in.close();
            }
	} catch (Exception e) {
	    buffer = null;
	}


	if (buffer != null){
	    // The same array that was cached is returned, so later hits share it.
	    if (isUseCaches){
		synchronized(file_Cache) {
		    file_Cache.put(fName, buffer);
	    }
	}
    	    return buffer;
	}
	return null;
    }

    public Image getImage(String fileName, boolean isShowProgress) {
	Image im = null;
	try {
	    if (isShowProgress)
		setProgress(fileName, 0);
	    byte buf[] = file_read(fileName, isShowProgress);
	    if (buf != null) {
		im = bufferToImage(buf);
		buf = null;
	    }
	} catch (Exception e) {
	}

	// Falls back to loading by URL when reading or decoding gave nothing.
	if (im == null) {
	    im = getImage(url, fileName);
	}
	return im;
    }

    public Image getImage(String fileName) {
	return getImage(fileName, false);
    }


    /**
     * Resolves fileName against wUrl first. The base url is tried only if that produced no image.
     */
    public Image getImage(URL wUrl, String fileName) {
	// first try
	Image im = null;
	URL waitURL = null;
	try {
	    waitURL = new URL(wUrl, fileName);
	    im = Toolkit.getDefaultToolkit().getImage(waitURL);
	    if (im == null && applet != null)
		im = applet.getImage(waitURL);
	} catch (Exception e) {
	    im = null;
	}

	// second try
	if (im == null) {
	    try {
		waitURL = new URL(url, fileName);
		im = Toolkit.getDefaultToolkit().getImage(waitURL);
		if (im == null && applet != null)
		    im = applet.getImage(waitURL);
	    } catch (Exception e) {
		im = null;
	    }
	}

	return im;
    }

    URL url;
    public boolean isUseCaches;
    public boolean isUseWebCaches;
    public Applet applet;
    Hashtable progressHash;
    Hashtable file_Cache;

    public int getProgress(String imName) {
	if (imName == null)
	    return -1;
	try {
	    // Entries are int[1] so setProgress can update them in place. A missing name or any error
	    // gives -1.
	    return (((int [])progressHash.get(imName))[0]);
	} catch (Exception e) {
	    return -1;
	}
    }

    private boolean isFileUrl(URL urls) {
	return (urls != null && urls.getProtocol() != null && urls.getProtocol().equalsIgnoreCase("file"));
    }

    public Image prepareImage(Component c, Image im) {
	try {
	    // The MediaTracker blocks until the image is loaded. An interrupt or other exception
	    // returns null.
	    c.prepareImage(im,io);
	    MediaTracker mt = new MediaTracker(c);
	    mt.addImage(im, 0);
	    mt.waitForAll();
	    return im;
	}catch (Exception e) {
	    return null;
	}

    }

    public void setProgress(String imName, int pr) {
	if (progressHash == null)
	    return;
	if (progressHash.get(imName) == null) {
	    int []aa = new int[1];
	    aa[0] = pr;
	    progressHash.put(imName, aa);
	} else {
	    ((int[])progressHash.get(imName))[0] = pr;
	}
    }

}
