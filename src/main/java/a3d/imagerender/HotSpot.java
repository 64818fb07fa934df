/*
 * Holds the state of one hotspot region on a rendered image: its position, size, pixel buffers,
 * colour, name, link and target, and flags for visibility, hover and shape. The constructor sets
 * only a default size, and toString prints most of the fields for debugging.
 */
package a3d.imagerender;

import java.awt.Color;
import java.awt.Dimension;

public class HotSpot {

    public int x, y;

    public int X = -1;
    public int Y = -1;

    public int w, h;
    public int buf_data[];
    public int data[];

    int mask_color = 0xFFFFFF;

    Color color;

    public Dimension size;

    public double transparency = 1.0;

    boolean isAbsolutCoord = true;
    boolean isWrapped = true;

    boolean isVisible = false;  // are we drawed ?
    boolean isAlwaysVisible = false;  // One click objects ?
    boolean isPopupVisible = false;  // Special case for popups

    String target = "_blank";

    boolean isOverUrl;
    boolean isOverMouse;
    boolean isShape;
    boolean isShapeMouse;

    String name;
    String url;

    public HotSpot() {
        // The 20x20 default size is the only value set here; w and h stay 0 and both pixel arrays
        // stay null until they are assigned.
        size = new Dimension(20, 20);
    }

    /**
     * One click object default
     */
    public boolean isToggled() {
        // This is true only when neither isAlwaysVisible nor isPopupVisible is set, so a new
        // HotSpot, with both false, counts as toggled.
        return !isAlwaysVisible && !isPopupVisible;
    }

    public String toString() {

        StringBuffer buff = new StringBuffer("HotSpot {");
        buff.append("\n");
        buff.append("x=");
        buff.append(x);
        buff.append(",\n");
        buff.append("y=");
        buff.append(y);
        buff.append(",\n");
        buff.append("size=");
        buff.append(size);
        buff.append("\n");
        buff.append("X=");
        buff.append(X);
        buff.append("\n");
        buff.append("Y=");
        buff.append(Y);
        buff.append("\n");
        buff.append("w=");
        buff.append(w);
        buff.append("\n");
        buff.append("h=");
        buff.append(h);
        buff.append("\n");
        buff.append("data=");
        // StringBuffer.append(Object) on an int array prints its type-and-hash identity, not its
        // elements; a null array prints "null".
        buff.append(data);
        buff.append("\n");
        buff.append("buf_data=");
        buff.append(buf_data);
        buff.append("\n");
        buff.append("isAbsolutCoord=");
        buff.append(isAbsolutCoord);
        buff.append("\n");
        buff.append("isAlwaysVisible=");
        buff.append(isAlwaysVisible);
        buff.append("\n");
        buff.append("isPopupVisible=");
        buff.append(isPopupVisible);
        buff.append("\n");
        buff.append("isOverUrl=");
        buff.append(isOverUrl);
        buff.append("\n");
        buff.append("isOverMouse=");
        buff.append(isOverMouse);
        buff.append("\n");
        buff.append("isVisible=");
        buff.append(isVisible);
        buff.append("\n");
        buff.append("isWrapped=");
        buff.append(isWrapped);
        buff.append("\n");
        buff.append("isShape=");
        buff.append(isShape);
        buff.append("\n");
        buff.append("isShapeMouse=");
        buff.append(isShapeMouse);
        return buff.toString();
    }
}
