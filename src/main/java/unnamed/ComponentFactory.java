/*
 * Builds page items and appends them to the BrowserController that the constructor creates and
 * shows on the BrowserCanvas, so a subclass fills one page through the add methods. When
 * autoFormat is set, addText, addTitle, addField and addImages call requestFocus on the new item.
 * addText, addTitle and addField also surround the item with SplitPane spacers: marginAfter sizes
 * a type-1 spacer placed before it, marginBefore a type-2 spacer placed after it, and a zero
 * margin adds none. The remaining methods read and write options kept in Strings, treating
 * "Enabled" and "Disabled" as boolean values.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public abstract class ComponentFactory implements Drawable {
    public BrowserCanvas display;
    public int spacing, indent;
    public BrowserController container;
    public boolean autoFormat = true; // call applyAutoFormat() on each added item
    public int marginBefore, marginAfter; // sizes of the spacers placed around added items

    public ComponentFactory(BrowserCanvas display, int indent) {
        this.display = display;
        container = new BrowserController();
        container.setPageIndex(BrowserCanvas.accentColor);
        display.showPageLayer(container);
        this.indent = indent;
    }

    // set a selection option for the current menu list
    public final void setFlag(int index, boolean value) {
        if (index == 30) {
            // enabling option 30 stores option 5 in 37 and disables 5; disabling restores 5
            if (value && Strings.getOption(index).equals("Disabled")) {
                Strings.setOption(index, "Enabled");
                Strings.setOption(37, Strings.getOption(5));
                // This call takes the general path because its index is 5, so option 5 becomes
                // Disabled only if it currently reads Enabled.
                setFlag(5, false);
            } else
                if (!value && Strings.getOption(index).equals("Enabled")) {
                    Strings.setOption(index, "Disabled");
                    Strings.setOption(5, Strings.getOption(37));
                }
            // Returning here keeps option 30 out of the general toggle below.
            return;
        }
        // An option holding any string other than Enabled or Disabled is left unchanged in either
        // direction.
        if (value && Strings.getOption(index).equals("Disabled")) {
            Strings.setOption(index, "Enabled");
        } else
            if (!value && Strings.getOption(index).equals("Enabled")) {
                Strings.setOption(index, "Disabled");
            }
    }


    // get the string representation of the attribute parameter
    public final String getSetting(int name) {
        String value = Strings.getOption(name);
        return value;
    }


    // set attribute description as required
    public final void setSetting(String value, int name) {
        // The write is skipped when the stored value already matches.
        if (!Strings.getOption(name).equals(value)) {
            Strings.setOption(name, value);
        }
    }


    // add an html-aware text item callable from outside component factory class
    public final Section addText(String text, Font font) {
        Section item;

        item = new Section();
        item.setText(text);
        item.style = new TextStyle(font, BrowserCanvas.accentColor, 0, 0);
        if (autoFormat)
            item.requestFocus();

        // The order of additions decides placement: with both margins set to 4 the page receives a
        // type-1 spacer, the item, then a type-2 spacer.
        if (marginAfter > 0)
            container.onPageAdded(new SplitPane((byte) 1, marginAfter));
        container.onPageAdded(item);
        if (marginBefore > 0)
            container.onPageAdded(new SplitPane((byte) 2, marginBefore));
        return item;
    }


    // add a type-in title item callable from outside component factory class
    public final TextField2 addTitle(String label) {
        TextField2 field = new TextField2(BrowserCanvas.smallFont, label);
        if (autoFormat)
            ((Item2) field).requestFocus();

        if (marginAfter > 0) {
            container.onPageAdded(new SplitPane((byte) 1, marginAfter));
        }
        container.onPageAdded(field);
        if (marginBefore > 0) {
            container.onPageAdded(new SplitPane((byte) 2, marginBefore));
        }
        return field;
    }


    public final CheckBox addList(Vector label, boolean style, boolean multiple) {
        CheckBox list = null;
        // Multiple selection passes the small font's size as the second argument, single selection
        // the fixed value 10; no spacers or focus request are added for lists.
        if (multiple)
            list = new CheckBox(style, BrowserCanvas.smallFont.getSize(), label);
        else
            list = new CheckBox(style, 10, label);
        container.onPageAdded(list);
        return list;
    }


    // add a choice item callable from outside component factory class
    public final OptionList addChoice(String[] options, int style) {
        OptionList choice = new OptionList(options, style);
        // Focus is requested whether or not autoFormat is set, and only the trailing marginBefore
        // spacer is added.
        choice.requestFocus();

        container.onPageAdded(choice);

        if (marginBefore > 0) {
            container.onPageAdded(new SplitPane((byte) 2, marginBefore));
        }
        return choice;
    }


    // add a link item callable from outside component factory class
    public final LinkElement addField(String address, String label) {
        LinkElement item = new LinkElement(address, label);

        // Links use a font built from 10 and 4 and the colour 0xffffff, not the accent colour that
        // addText uses.
        item.style = new TextStyle(BrowserCanvas.createFont(10,
                4), 0xffffff, 0, 0);
        if (autoFormat)
            item.requestFocus();
        if (marginAfter > 0) {
            container.onPageAdded(new SplitPane((byte) 1, marginAfter));
        }
        container.onPageAdded(item);
        if (marginBefore > 0) {
            container.onPageAdded(new SplitPane((byte) 2, marginBefore));
        }
        return item;
    }


    public final Group addImages(Image[] frames) {
        // The first frame sets the group's width and height, so frames must hold at least one
        // image.
        Group object = new Group(frames[0].getWidth(), frames[0].getHeight());
        if (autoFormat)
            object.requestFocus();
        object.setImages(frames);

        container.onPageAdded((Item2) object);
        return object;
    }
}
