/*
 * Stand-in for a web browser's applet container: not part of the viewer. No package served here
 * runs applets, so this reads a page's <applet> tag and <param> tags, shows the applet in a window
 * of the tag's size, and plays the browser's part in AppletStub and AppletContext.
 *
 * Run: java -cp target/classes stubs/AppletHost.java PAGE   (PAGE: a file path or an http URL)
 * Each line read from standard input goes to the applet's public viewer(String), as a page script.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {

    static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    final URL page;
    final Map<String, String> attributes;
    final Map<String, String> parameters = new HashMap<String, String>();
    boolean active;

    AppletHost(URL page) throws Exception {
        this.page = page;
        InputStream in = page.openStream();
        String html = new String(readAll(in), "UTF-8");
        in.close();
        Matcher tag = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        if (!tag.find()) throw new IllegalArgumentException("no <applet> tag in " + page);
        attributes = attributes(tag.group(1));
        Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
        while (param.find()) {
            Map<String, String> a = attributes(param.group(1));
            if (a.get("name") != null) parameters.put(a.get("name").toLowerCase(), a.get("value"));
        }
    }

    static Map<String, String> attributes(String s) {
        Map<String, String> a = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(s);
        while (m.find()) {
            String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            a.put(m.group(1).toLowerCase(), v.replace("&quot;", "\"").replace("&#39;", "'")
                    .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return a;
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    /** Opens the page's applet in a window, then calls init() and start(). */
    public static Applet open(String pageName) throws Exception {
        URL page = pageName.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URL(pageName) : new File(pageName).getAbsoluteFile().toURI().toURL();
        final AppletHost host = new AppletHost(page);
        String code = host.attributes.get("code").replaceAll("\\.class$", "");
        final Applet applet = (Applet) Class.forName(code).getConstructor().newInstance();
        applet.setStub(host);
        Frame frame = new Frame(page.toString());
        applet.setPreferredSize(new Dimension(Integer.parseInt(host.attributes.get("width")), Integer.parseInt(host.attributes.get("height"))));
        frame.add(applet);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                host.active = false;
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.validate();
        host.active = true;
        applet.start();
        return applet;
    }

    public static void main(String[] args) throws Exception {
        Applet applet = open(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            applet.getClass().getMethod("viewer", String.class).invoke(applet, line.trim());
        }
    }

    // AppletStub

    public boolean isActive() { return active; }

    public URL getDocumentBase() { return page; }

    /**
     * Returns the page's own URL, whereas a browser gives the directory the applet's code comes
     * from.
     */
    public URL getCodeBase() { return page; }

    public String getParameter(String name) { return parameters.get(name.toLowerCase()); }

    public AppletContext getAppletContext() { return this; }

    /**
     * Ignores the request, unlike a browser, which can resize the applet.
     */
    public void appletResize(int width, int height) { }

    // AppletContext

    public void showStatus(String status) { System.out.println("status: " + status); }

    public void showDocument(URL url, String target) { System.out.println("showDocument: " + url + " " + target); }

    public void showDocument(URL url) { showDocument(url, "_self"); }

    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

    public AudioClip getAudioClip(URL url) { return null; }

    public Applet getApplet(String name) { return null; }

    /**
     * Null here, where a browser enumerates the page's applets, this one included.
     */
    public Enumeration<Applet> getApplets() { return null; }

    public void setStream(String key, InputStream stream) { }

    /**
     * Streams are never kept, so this gives null even for a key given to setStream.
     */
    public InputStream getStream(String key) { return null; }

    public Iterator<String> getStreamKeys() { return null; }
}
