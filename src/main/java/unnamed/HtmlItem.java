package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Layout structure for UI components
 */
public class Layout {

    public int width;
    public int height;
    public int left;
    public int top;
    public int padding;
    public int rowSpacing;
    public int maxWidth;

    public Image background;

    public LinkText header;
    public ParamItem list;
    public GradientButton scrollBar;
    public FieldItem menu;
    public WrappedText dialog;
    public CheckBox footer;

    static {
        MultiME.classLoaded("f");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("f");
    }

    public static void staticSuperCleaningRoutine() {}

}
