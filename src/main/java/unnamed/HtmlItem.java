/*
 * Plain holder for one laid-out item of a page. It stores a type code, alignment, bounding box
 * edges and a form index, plus slots for the image, link text, input, button, select field, text
 * area or checkbox it carries.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * One laid-out item of an HtmlPage
 */
public class HtmlItem {

    public int type;
    public int align;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int formIndex;

    public Image image;

    public LinkText text;
    public InputField input;
    public GradientButton button;
    public SelectItem field;
    public WrappedText textArea;
    public CheckBox checkbox;

    static {
        MultiME.classLoaded("f");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("f");
    }

    public static void staticSuperCleaningRoutine() {}

}
