package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// handle the bullet and numbered list structures.

// if a list style type is defined, use it as the list style, otherwise if the current list is an
// ordered list, defaults to "1" (decimal) order, and defaults to "disc" otherwise.

// style codes: 30/40 lower letters, 50 lower roman, 150/160 upper letters, 170 upper roman,
// 230/490/710 icon markers (710 = disc), 770 none, 1090 decimal, 1120 decimal with leading zero.
// flags: 16384 ordered list, 32768 inline display.
public final class ListBlock extends Container {
    private int depth = 0; // depth of current list terms

    public Container nestedBlock = null; // block receiving the list's child items
    // child layout is deferred by this block to the nested block

    private Stack counterStack = null; // manage the counters to make counting
                                                                // up ordered lists easier
    private Stack markerStack = null; // manage the list style markers to keep
                                                                // consistent
    public Attributes styleSource = null;


    public ListBlock(int style, int width) {
        super(style, width);
        setFlag(16384, false);
        setFlag(32768, false);
        counterStack = new Stack(); // pre-allocate a structure for manipulating index values
        markerStack = new Stack();
        if (hasFlag(512))
            setFlag(512, false);

        // Constructor starts unordered and not inline; flag 512 is cleared and 1024 set.
        setFlag(1024, true);
    }


    // start a new ordered list level
    public final void enterList() {
        setFlag(16384, true);
        incrementDepth();
        // Each level pushes one counter and one marker; finishItem pops both, so calls must pair.
        pushCounter();
        pushMarker();
    }


    // start a new unordered list level
    public final void enterUnorderedList() {
        setFlag(16384, false);
        incrementDepth();
        pushCounter();
        pushMarker();
    }


    // add the prefix marker for a new item. A two-pane layout holds the marker beside the
    // nested block
    public final void addItem(Group surrogate, Font font, int fgColor) {
        Item2 prefix;

        updateInline();
        // These run on every item, so a start or reset value on the item replaces the running
        // counter, e.g. 5 gives "5." then 6.
        applyStartAttr();
        applyCounterReset();

        int currVal, attrStyle;
        if (hasFlag(32768)) {
            attrStyle = 770;
        } else
            attrStyle = resolveStyleType();

        currVal = currentCounter();

        if (surrogate == null)
            prefix = createMarker(currVal, attrStyle, font, fgColor);
        else
            prefix = surrogate;
        // Replaces the top counter rather than pushing, so one counter per level is kept.
        pushValue(counterStack, new Integer(currVal + 1));

        // Items are wrapped in a two-pane row with the marker beside the indent and nested block.
        if (prefix != null) {
            TwoPaneLayout defineBlock = new TwoPaneLayout(bgColor);
            IndentBlock block = new IndentBlock();
            block.setState(depth);
            defineBlock.setLeftPane(block);
            defineBlock.setRightPane(prefix);

            if (nestedBlock != null) {
                // The marker is shown only while the nested block is.
                prefix.setVisible(nestedBlock.isVisible());
                defineBlock.setMainPane(nestedBlock);
            }
            super.addChild(defineBlock);
        }
    }


    // add a child item for the container; it is passed on to the nested block
    public final void addChild(Item2 item) {
        if (item == null)
            return;
        if (nestedBlock != null) {
            nestedBlock.addChild(item);
            // A selectable item also marks the nested block's parent selectable.
            if (nestedBlock.parent != null && item.isSelectable())
                nestedBlock.parent.setFlag(256, true);
        }
        if (item.isSelectable())
            setFlag(256, true);
    }


    // get a marker item for the definition block
    private MarkerItem createMarker(int index, int style, Font font, int color) {
        int tempStyle = -1;
        // A style of -1 falls back to the current level's marker; otherwise the given code is
        // used.
        if (style == -1 && markerStack != null && !markerStack.empty()) {
            String defaultStyleVal = (String) markerStack.peek();
            if (defaultStyleVal != null)
                tempStyle = styleCode(defaultStyleVal);
        } else
            tempStyle = style;
        StringBuffer prefix = new StringBuffer();
        MarkerItem item = new MarkerItem(font, color);
        item.setState(depth);

        // icon type 5 is a text marker, 1 an icon marker
        if (tempStyle != -1) {
            switch (tempStyle) {
                case 30:
                case 40:
                    prefix.append(TextUtil.toLowerLetters(index));
                    prefix.append(". ");
                    item.iconType = 5;
                    item.text = prefix.toString();
                    break;
                case 50:
                    prefix.append(TextUtil.toLowerRoman(index));
                    prefix.append(". ");
                    item.iconType = 5;
                    item.text = prefix.toString();
                    break;
                case 150:
                case 160:
                    prefix.append(TextUtil.toUpperLetters(index));
                    prefix.append(". ");
                    item.iconType = 5;
                    item.text = prefix.toString();
                    break;
                case 170:
                    prefix.append(TextUtil.toUpperRoman(index));
                    prefix.append(". ");
                    item.iconType = 5;
                    item.text = prefix.toString();
                    break;
                case 230:
                case 490:
                case 710:
                    item.setIconFromCode(tempStyle);
                    break;
                case 770:
                    // "none" leaves text unset, so nothing but the default icon type shows.
                    prefix.append(" ");
                    break;
                case 1090:
                    prefix.append(index);
                    prefix.append(". ");
                    item.iconType = 5;
                    item.text = prefix.toString();
                    break;
                case 1120:
                    // Pads only one digit, e.g. 7 gives "07. " and 12 gives "12. ".
                    if (index < 10) {
                        prefix.append('0');
                    }
                    prefix.append(index);
                    prefix.append(". ");
                    item.iconType = 5;
                    item.text = prefix.toString();
                    break;
                default:
                    prefix.append(index);
                    prefix.append(". ");
                    item.iconType = 5;
                    item.text = prefix.toString();
            }
        } else
            item.iconType = 1;
        return item;
    }


    // Adjust the depth record for the current sub-list
    public final void incrementDepth() {
        depth++;
    }


    // Adjust the depth record for the current sub-list
    public final void decrementDepth() {
        depth--;
    }


    public final void finishItem() {
        decrementDepth();
        popIfNotEmpty(markerStack);
        if (!markerStack.empty()) {
            int styleCode = styleCode((String) markerStack.peek());
            // Restores ordered/unordered state from the enclosing level's marker after a sublist
            // ends.
            setFlag(16384, isOrdered(styleCode));
        }
        popIfNotEmpty(counterStack);
    }


    // pop a stack out if the stack is not empty without result returning
    private static void popIfNotEmpty(Stack stack) {
        if (stack != null && !stack.empty())
            stack.pop();
    }


    // Check if the current list is at the top level
    public final boolean isTopLevel2() {
        if (depth == 0)
            return true;
        else
            return false;
    }


    // push a new counter initial value into the stack
    private void pushCounter() {
        if (counterStack == null)
            counterStack = new Stack();
        int startVal;

        if (hasFlag(16384)) {
            // A missing start attribute reads as negative, so the counter starts at 1.
            if ((startVal = getIntAttr(11276)) < 0) // no start value given
                startVal = 1;
            try {
                counterStack.push(new Integer(startVal));
            } catch (NumberFormatException ex) {
                counterStack.push(new Integer(1)); // the list naturally starts from 1
            }
        } else {
            counterStack.push(new Integer(1));
        }
    }


    // check if the following block will be inline to the previous
    private void updateInline() {
        String display = getStringAttr(14021);
        // Inline only when the style begins with "display:inline".
        if (display != null && (display.indexOf("display:inline") == 0)) {
            setFlag(32768, true);
        } else
            setFlag(32768, false);
    }


    // apply the start value for the current list
    private void applyStartAttr() {
        int value;
        if ((value = getIntAttr(11276)) > 0) {
            try {
                pushValue(counterStack, new Integer(value));
            } catch (NumberFormatException ex) {
                pushValue(counterStack, new Integer(1)); // the list naturally starts from 1
            }
        }
    }


    // peek the integer value of the current top of the counter stack
    private int currentCounter() {
        int result = 1;

        // peek the counter stack
        Integer counterVal;
        if (counterStack != null && !counterStack.empty()) {
            counterVal = (Integer) counterStack.peek();
            if (counterVal != null)
                result = counterVal;
        }
        return result;
    }


    // add a new marker style into the style stack
    private void pushMarker() {
        String display, styleType;
        if (((display = getStringAttr(14021)) != null) && display.indexOf("list-style-type:none") >= 0) {
            markerStack.push("list-style-type:none");
            return;
        }

        if ((styleType = getStringAttr(13028)) != null) {
            markerStack.push(styleType);
            return;
        }
        if (hasFlag(16384)) {
            markerStack.push("1");
        } else
            markerStack.push("disc");
    }


    // find out the current marker style in the stack and convert it to its style code
    private int resolveStyleType() {
        if (markerStack == null)
            markerStack = new Stack();
        String styleType = null;

        // An explicit type attribute wins over the stacked marker; with neither, ordered lists use
        // decimal and others an icon.
        if ((styleType = getStringAttr(13028)) == null) {
            if (markerStack != null && !markerStack.empty())
                styleType = (String) markerStack.peek();
        }
        int typeCode;
        if (styleType != null)
            typeCode = styleCode(styleType);
        else
            typeCode = hasFlag(16384) ? 1090 : -1;
        return typeCode;
    }


    // check if the style type used is an ordered list
    private static boolean isOrdered(int styleType) {
        boolean ordered;
        switch (styleType) {
            case 30:
            case 40:
            case 50:
            case 150:
            case 160:
            case 170:
            case 1090:
            case 1120:
                ordered = true;
                break;
            case 230:
            case 490:
            case 710:
            case 770: // "list-style-type:none"
                ordered = false;
                break;
            default:
                // Unknown codes count as ordered.
                ordered = true;
        }
        return ordered;
    }


    // if the following item is inline display
    public final boolean isInline() {
        return hasFlag(32768);
    }


    // get style code from its description to resolve a marker style
    private static int styleCode(String label) {
        int type = -1;

        if ("1".equals(label))
            type = 1090;
        else
            if ("A".equals(label))
                type = 150;
            else
                if ("a".equals(label))
                    type = 30;
                else
                    if ("I".equals(label))
                        type = 170;
                    else
                        if ("i".equals(label))
                            type = 50;
                        else
                            if ("disc".equals(label))
                                type = 710;
                            else
                                if ("list-style-type:none".equals(label))
                                    type = 770;

        return type;
    }


    // obtain a new counter value from the predefined attribute of the item
    private void applyCounterReset() {
        int value;
        if ((value = getIntAttr(12850)) > 0) {
            try {
                pushValue(counterStack, new Integer(value));
            } catch (NumberFormatException ex) {
                pushValue(counterStack, new Integer(1)); // the list naturally starts with 1
            }
        }
    }


    // replace the top value with the updating value of the stack, if the stack is empty then simply
    // create a new element
    private static void pushValue(Stack stack, Object value) {
        // A new stack made here is not stored, so the value is lost; callers pass counterStack,
        // which is never null after construction.
        if (stack == null)
            stack = new Stack();

        if (!stack.empty())
            stack.pop();
        stack.push(value);
    }


    // attribute look up mechanism
    private int getIntAttr(int name) {
        // -1 means no style source; an absent attribute gives -666.
        int attr = -1;
        if (styleSource != null)
            attr = styleSource.decimalByKey(name);
        return attr;
    }


    // attribute look up mechanism, for the String type
    private String getStringAttr(int name) {
        String attr = null;
        if (styleSource != null)
            attr = styleSource.stringByKey(name);
        return attr;
    }


    public final void layoutChildren(int width, int height) {
        super.layoutChildren(width, height);
    }


    public final void paint(Graphics g) {
        super.paint(g);
    }


    // Fill the background unless it is transparent (-2)
    public final void paintContent(Graphics g) {
        if (bgColor != -2) {
            int oldColor = g.getColor();
            g.setColor(bgColor);
            g.fillRect(0, 0, width, height);
            g.setColor(oldColor);
        }
    }
}
