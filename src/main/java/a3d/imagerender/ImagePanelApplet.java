/*
 * Gathers the page's parameters into one Hashtable for an ImagePanelRender sized to the applet,
 * then calls panel.init with it. Each listed name gets the page's value or else its default.
 * Numbered hotspots and the per-panorama prefixed names are added only where the page gives them.
 */
package a3d.imagerender;

import java.applet.Applet;
import java.util.Hashtable;

/**
 * The applet that holds an ImagePanelRender in a web page and hands it the page's parameters.
 */
public class ImagePanelApplet extends Applet {

    ImagePanelRender panel;

    public void init() {
        panel = new ImagePanelRender(getSize().width, getSize().height);
        panel.applet = this;
        setLayout(null);
        panel.setBounds(0, 0, getSize().width, getSize().height);
        add(panel);

        String[][] info = panel.getParameterInfo();
        Hashtable table = new Hashtable();
        for (int i = 0; i < info.length; i++) {
            String v = getParameter(info[i][0]);
            // Hashtable rejects null values, so each default in info[i][1] must be non-null.
            table.put(info[i][0], v != null ? v : info[i][1]);
        }
        putNumbered(table, "", "hotspot");
        putNumbered(table, "", "shotspot");

        String[] prefixes = panel.getEnumerateParameter();
        int numpano = panel.getValue((String) table.get("numpano"), 1);
        for (int k = 0; k < prefixes.length; k++) {
            for (int n = 0; n < numpano; n++) {
                // For a prefix pano and n = 1 this gives pano1., as in pano1.file.
                String prefix = prefixes[k] + n + ".";
                for (int i = 0; i < info.length; i++) {
                    putGiven(table, prefix + info[i][0]);
                }
                putGiven(table, prefix + "title");
                putNumbered(table, prefix, "hotspot");
                putNumbered(table, prefix, "shotspot");
            }
        }
        panel.init(table);
    }

    void putNumbered(Hashtable table, String prefix, String name) {
        // Stops at the first missing index: with hotspot0 and hotspot2 given, only hotspot0 is
        // kept.
        for (int n = 0; putGiven(table, prefix + name + n); n++) ;
    }

    boolean putGiven(Hashtable table, String name) {
        String v = getParameter(name);
        if (v != null) table.put(name, v);
        return v != null;
    }

    public void destroy() {
        panel.destroy();
    }

    /**
     * Runs a command string as hotspots do, for page scripts.
     */
    public void viewer(String command) {
        // The command goes only as the new thread's name, and the call does not wait for it to
        // run.
        new Thread(panel, command).start();
    }
}
