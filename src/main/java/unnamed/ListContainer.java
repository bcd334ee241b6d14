/*
 * Builds the rows of nested ordered and unordered lists. beginOrdered or beginUnordered raises the
 * depth and pushes one counter and one style onto parallel stacks. Each addEntry reads attributes
 * through image, picks a marker code, labels a MarkerItem with the current counter and attaches a
 * SplitLayout that holds an IndentBox, the marker and the nested container. endList pops both
 * stacks, so begin and end calls must pair up for the stacks to match the depth. When image is
 * null, no attributes are read and the defaults below apply.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Container for the entries of ordered and unordered lists.
 */
public final class ListContainer extends ItemContainer {
	/** Nesting depth of lists. */
	private int depth = 0;
	
	/**
	 * When set, each new entry places this container beside its marker, and onAttached forwards
	 * widgets to it as well.
	 */
	public ItemContainer nested = null;
	
	private Widget item = null;
	
	/** Counter of the next entry for each nesting level. */
	private Stack counterStack = null;
	
	/** List style for each nesting level. */
	private Stack styleStack = null;
	
	/**
	 * isOrderedType counts any code outside the four bullet or none codes as ordered, including -1
	 * for unknown style strings.
	 */
	private boolean ordered = false;
	
	/** Source of the element's attributes. */
	public TextIndex  image = null;
	/**
	 * Set by checkInline on each entry; when true, addEntry uses code 770, whose branch in
	 * makeMarker sets neither a label nor a marker type.
	 */
	public boolean inlineStyle = false;
	public int        digitStyle = AlignedElement.ALIGN_LEFT;
	
	public ListContainer(int i) {
		super(i);
		counterStack = new Stack();
		styleStack = new Stack();
		layoutMode = 1;
	}
	
	public final int computeSize() {
		return digitStyle;
	}
	
	/**
	 * Focusability is ORed in, so once any attached widget is focusable this container, and the
	 * nested container's parent, stay focusable.
	 */
	public final void onAttached(Widget addedWidget) {
		if (addedWidget == null) return;
		if (nested != null) {
			nested.onAttached(addedWidget);
			if (nested.parent != null) {
				nested.parent.focusable |= addedWidget.isFocused();
			}
		}
		focusable |= addedWidget.isFocused();
	}
	
	/** Starts an ordered list. */
	public final void beginOrdered() {
		ordered = true;
		incrementDepth();
		pushCounter();
		pushStyle();
	}
	public final void beginUnordered() {
		ordered = false;
		incrementDepth();
		pushCounter();
		pushStyle();
	}
	/**
	 * Order matters: resetCounter and then setCounter may overwrite the top counter, so a positive
	 * value for key 12850 wins over one for key 11276. The top is then replaced by value + 1. For
	 * example, a counter of 3 with neither attribute gives the label "3. " and leaves 4 for the
	 * next entry. A non-null prev is used as the marker instead.
	 */
	public final void addEntry(ImageElement prev, Font fontBehaviour, int markerBase) {
		checkInline();
		resetCounter();
		setCounter();
		int val = 0;
		int style = inlineStyle ? 770 : styleToType();
		int valCurr = currentCounter();
		item = (prev == null) 
				? makeMarker(valCurr, style, fontBehaviour, markerBase) 
				: prev;
		pushReplacing(counterStack, new Integer(valCurr + 1));
		if (null != item) {
			SplitLayout box = new SplitLayout(this, backgroundColor);
			IndentBox tab = new IndentBox();
			tab.setIndentLevel(depth);
			box.add(tab);
			box.setSidebar(item);
			if (nested != null) {
				item.setActionable(nested.isActionable());
				box.add(nested);
			}
			
			super.onAttached(box);
		}
	}
	
	/** Creates the marker of a list entry. */
	private MarkerItem makeMarker(int counter, int type, Font fontBehaviour, int markerType) {
		final int INVALID_META = -1;
		int after = INVALID_META;
		// A code of -1 falls back to the style on top of styleStack; a string typeCode doesn't
		// know, such as "circle", still gives -1, which results in markerType 1.
		if (type == INVALID_META && (null != styleStack && !styleStack.empty())) {
			String top = (String) styleStack.peek();
			if ( top != null ) {
				after = typeCode(top);
			}
		} else {
			after = type;
		}
		StringBuffer content = new StringBuffer();
		MarkerItem marker = new MarkerItem(fontBehaviour, markerType);
		
		marker.setVariant(this.depth);
		if (after == INVALID_META) {
			marker.markerType = 1;
		} else {
			switch (after) {
				case 770:
					content.append(" ");
					break;
				case 230:
				case 490:
				case 710:
					marker.setMarkerFromCode(after);
					break;
				case 1090:
					content.append(counter);
					content.append(". ");
					marker.markerType = 5;
					marker.label = content.toString();
					break;
				case 1120:
					// Pads only single digits: 7 gives "07. ", 12 gives "12. ".
					if (counter < 10) {
						content.append('0');
					}
					content.append(counter);
					content.append(". ");
					marker.markerType = 5;
					marker.label = content.toString();
					break;
				case 150:
				case 160:
					content.append(Numbering.toUpperAlpha(counter));
					content.append(". ");
					marker.markerType = 5;
					marker.label      = content.toString();
					break;
				case 50:
					content.append(Numbering.toLowerRoman(counter));
					content.append(". ");
					marker.markerType = 5;
					marker.label = content.toString();
					break;
				case 30:
				case 40:
					content.append(Numbering.toLowerAlpha(counter));
					content.append(". ");
					marker.markerType = 5;
					marker.label = content.toString();
					break;
				case 170:
					content.append(Numbering.toUpperRoman(counter));
					content.append(". ");
					marker.markerType = 5;
					marker.label = content.toString();
					break;
				default: 
					content.append(counter);
					content.append(". ");
					marker.markerType = 5;
					marker.label = content.toString();
					break;
			}
		}
		return marker;
	}

	public final void incrementDepth() {
		depth++;
	}

	public final void decrementDepth() {
		depth--;
	}

	/**
	 * The style is popped before ordered is recomputed, so ordered follows the enclosing list; if
	 * no style is left, ordered keeps its value.
	 */
	public final void endList() {
		decrementDepth();
		popIfNotEmpty(styleStack);
		if (!styleStack.empty()) {
			ordered = isOrderedType( typeCode((String) styleStack.peek()) );
		}
		popIfNotEmpty(counterStack);
	}
	private static void popIfNotEmpty(Stack stack) {
		if (stack != null && !stack.empty()) {
			stack.pop();
		}
	}
	public final boolean isTopLevel() {
		return (depth == 0) ? true : false;
	}
	private void pushCounter() {
		if (null == counterStack) {
			counterStack = new Stack();
		}
		if (ordered) {
			// A negative value falls back to 1, but zero is pushed as it is, unlike resetCounter,
			// which ignores anything that is not positive.
			int counterValue = readAttribute(11276);
			// fall back to 1 if the attribute is missing
			if (counterValue < 0) {
				counterValue = 1;
			}
			try {
				counterStack.push(new Integer(counterValue));
			} catch (NumberFormatException nf) {
				counterStack.push(new Integer(1));
			}
		} else {
			counterStack.push(new Integer(1));
		}
	}
	private void checkInline() {
		String keyName = readStringAttribute(14021);
		if (null != keyName) {
			// The style must start with "display:inline"; a match later in the string does not
			// count.
			if (0 == keyName.indexOf("display:inline")) {
				inlineStyle = true;
				return;
			}
		}
		inlineStyle = false;
	}
	private void resetCounter() {
		int counterValue = readAttribute(11276);
		if (counterValue > 0) {
			try {
				pushReplacing(counterStack, new Integer(counterValue));
			} catch (NumberFormatException nf) {
				pushReplacing(counterStack, new Integer(1));
			}
		}
	}
	private int currentCounter() {
		int counterValue = 1;
		Integer topStack;

		if (counterStack != null && !counterStack.empty() && (topStack = (Integer) counterStack.peek()) != null) {
			counterValue = topStack.intValue();
		}
		return counterValue;
	}
	private void pushStyle() {
		String listStyleName;

		// Precedence: "list-style-type:none" anywhere in the key 14021 string, then the key 13028
		// string, then "1" for ordered lists, else "disc". Exactly one entry is pushed per call.
		if ((listStyleName = readStringAttribute(14021)) != null && listStyleName.indexOf("list-style-type:none") >= 0) {
			styleStack.push("list-style-type:none");
			return;
		} else if ((listStyleName = readStringAttribute(13028)) != null) {
			styleStack.push(listStyleName);
			return;
		} else if (ordered) {
			styleStack.push("1");
			return;
		}
		styleStack.push("disc");
	}
	private int styleToType() {
		if (null == styleStack) {
			styleStack = new Stack();
		}
		int val = 0;
		String lsType = readStringAttribute(13028);
		// The entry's own key 13028 value wins over the enclosing list's style; if both are
		// missing, the code is 1090 for ordered lists and -1 otherwise.
		if (lsType == null && styleStack != null && !styleStack.empty()) {
			lsType = (String) styleStack.peek();
		}
		if (null != lsType) {
			val = typeCode(lsType);
		} else {
			val = (ordered) ? 1090 : -1;
		}
		return val;
	}
	
	private static boolean isOrderedType(final int tok) {
		boolean on = false;
		switch (tok) {
			case 230:
			case 490:
			case 710:
			case 770:
				break;
			default:
				on = true;
		}
		return on;
	}
	/**
	 * Maps exact style strings to the codes makeMarker switches on; any other string gives -1.
	 */
	private static int typeCode(String lsType) {
		int val = -1;
		if ("1".equals(lsType)) {
			val = 1090;
		} else if ("A".equals(lsType)) {
			val = 150;
		} else if ("a".equals(lsType)) {
			val = 30;
		} else if ("I".equals(lsType)) {
			val = 170;
		} else if ("i".equals(lsType)) {
			val = 50;
		} else if ("disc".equals(lsType)) {
			val = 710;
		} else if ("list-style-type:none".equals(lsType)) {
			val = 770;
		}
		return val;
	}
	
	private void setCounter() {
		int counterValue = readAttribute(12850);
		if (counterValue > 0) {
			try {
				pushReplacing(counterStack, new Integer(counterValue));
			} catch (NumberFormatException nf) {
				pushReplacing(counterStack, new Integer(1));
			}
		}
	}
	
	/**
	 * Replaces the top entry, or just pushes when the stack is empty, so the stack depth never
	 * grows here.
	 */
	private static void pushReplacing(Stack count, Object val) {
		if (count == null) {
			count = new Stack();
		}
		if (!count.empty()) {
			count.pop();
		}
		count.push(val);
	}
	
	/**
	 * Gives -1 when image is null, which the callers treat as a missing attribute.
	 */
	private int readAttribute(int attrType) {
		int value = -1;
		if (image != null) {
			value = image.getDecimal(attrType);
		}
		return value;
	}
	
	private String readStringAttribute(int attrType) {
		String value = null;
		if (image != null) {
			value = image.getStringByKey(attrType);
		}
		return value;
	}

	public final void onPointerPressed(int x, int y) {
		super.onPointerPressed(x, y);
	}
	public final void paint(Graphics g) {
		super.paint(g);
	}
	public final void paint2(Graphics g) {
		// 0xFFFFFFFE skips the fill; the previous colour is restored so later painting is
		// unaffected.
		if (backgroundColor != 0xFFFFFFFE) {
			int colorCurrent = g.getColor();
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
			g.setColor(colorCurrent);
		}
	}
}
