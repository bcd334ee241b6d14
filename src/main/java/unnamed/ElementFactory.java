/*
 * Creates the page elements that the HTML page builder asks for, one method per element type. Most
 * methods just pass their arguments to a constructor. newFloatBox and newImageElement also clear
 * flag 1024 and set flag 512, newImageElement takes its link id from the builder, and newBreak
 * passes only the attributes on.
 */
package unnamed;

import java.util.Vector;

public final class ElementFactory {
	public final Section newElement() {
		return new Section();
	}
	
	public final SpacerItem newFrame() {
		return new SpacerItem();
	}
	
	public final ScrollingPanel newWrapper(Attributes attributes) {
		return new ScrollingPanel(attributes);
	}
	
	/**
	 * Passes its arguments to the GridLayout constructor unchanged.
	 */
	public final GridLayout newSpan(int kind, Attributes attributes, int width, int height) {
		return new GridLayout(kind, attributes, width, height);
	}
	
	public final RowLayout newFloatBox(int kind, Attributes attributes, int width, int borderPadding) {
		RowLayout box;
		// Flag 1024 is cleared and 512 set; other flags keep what the constructor gave them.
		if ((box = new RowLayout(kind, attributes, width, borderPadding)).hasFlag(1024)) {
			box.setFlag(1024, false);
		}
		box.setFlag(512, true);
		return box;
	}
	
	public final HorizontalRule newParagraph(int kind, Attributes attributes, HtmlPageBuilder htmlPageBuilder) {
		return new HorizontalRule(kind, attributes, htmlPageBuilder);
	}
	
	public final Container newImageElement(int bgColor, HtmlPageBuilder builder, int colspan) {
		// The container gets 0, the builder's current linkId, colspan and 4; bgColor is assigned
		// after construction.
		Container element;
		(element = new Container(0, builder.linkId, colspan, 4)).
			bgColor = bgColor;
		if (element.hasFlag(1024)) {
			element.setFlag(1024, false);
		}
		element.setFlag(512, true);
		return element;
	}
	
	public final CheckBox newList(Attributes attributes, Vector vector, int size) {
		return new CheckBox(attributes, vector, size);
	}
	
	public final CheckItem newCell(Attributes attributes, HtmlPageBuilder htmlPageBuilder, int kind) {
		return new CheckItem(attributes, htmlPageBuilder, kind);
	}
	
	public final TextField2 newLine(Attributes attributes, HtmlPageBuilder htmlPageBuilder) {
		return new TextField2(attributes, htmlPageBuilder);
	}
	
	public final SplitPane newBreak(Attributes attributes, HtmlPageBuilder builder) {
		// The builder is not passed to the constructor.
		return new SplitPane(attributes);
	}
	
	public final OptionList newOptionGroup(Attributes attributes, HtmlPageBuilder htmlPageBuilder) {
		return new OptionList(attributes, htmlPageBuilder);
	}
	
	public final Group newStyleNode(int kind, Attributes attributes, HtmlPageBuilder htmlPageBuilder) {
		return new Group(kind, attributes, htmlPageBuilder);
	}
	
	public final LinkElement newLink(Attributes attributes, HtmlPageBuilder htmlPageBuilder) {
		return new LinkElement(attributes, htmlPageBuilder);
	}
	
	public final Spacer newButton(Attributes attributes, HtmlPageBuilder htmlPageBuilder) {
		return new Spacer(attributes, htmlPageBuilder);
	}
}
