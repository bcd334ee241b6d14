/*
 * Page element for a hyperlink, built either from parsed attributes during page building or
 * directly from an href and a hint. It keeps href, title, a lowercased rel and the builder's
 * linkId as its order, and reports them through Labelled. While built, it turns builder.bold on,
 * and each appended text run turns it off. Selecting it notifies the parent, and when flag 262144
 * is set its children's flag follows focus.
 */
package unnamed;

public final class LinkElement extends Section implements Labelled {
	public String title;
	public int order;
	public String rel;
	public String href;
	
	public LinkElement() {
		this.title = null;
		this.order = -1;
		this.href = null;
	}
	
	public LinkElement(Attributes attributes, HtmlPageBuilder builder) {
		this.title = null;
		this.order = -1;
		this.href = null;
		// The title is whatever text the builder holds when the link is created.
		this.title = builder.peekText();
		builder.bold = true;
		String style;
		// An exact substring match, so "text-decoration: none" with a space does not clear bold.
		if ((style = attributes.stringByKey(14021)) != null && style.indexOf("text-decoration:none") >= 0) {
			builder.bold = false;
		}
		this.rel = attributes.stringByKey(12990);
		if (this.rel != null) {
			// rel stays null when attribute 12990 is absent.
			this.rel = this.rel.toLowerCase();
		}
		this.href = builder.href;
		// Flag 65536 follows builder.linkActive; flag 131072 marks that attribute 13089 is
		// present.
		if (builder.linkActive) {
			this.setFlag(65536, true);
		}
		if (attributes.containsKey(13089)) {
			this.setFlag(131072, true);
		}
		this.order = builder.linkId;
	}
	
	/**
	 * This form leaves title null and order -1, and shows linkHint as the element's text.
	 */
	public LinkElement(String href, String linkHint) {
		this.title = null;
		this.order = -1;
		this.href = null;
		this.href = href;
		this.setText(linkHint);
	}
	
	public final int getIndex() {
		return this.order;
	}

	public final int getPriority() {
		return 2;
	}
	
	public final String getLabel() {
		return this.href;
	}

	public final String getHint() {
		return this.title;
	}
	
	public final boolean isSelectable() {
		return true;
	}
	
	public final boolean activateSelf() {
		// The items nested in the link are highlighted only while it is focused, and only when flag
		// 262144 is set.
		if (this.hasFlag(262144)) {
			this.setChildrenFlag(true);
		}
		return super.activateSelf();
	}
	
	public final void detachFromParent() {
		if (this.hasFlag(262144)) {
			// Clears what activateSelf set on the children, under the same flag.
			this.setChildrenFlag(false);
		}
		super.detachFromParent();
	}
	
	public final boolean hitTestParent(int keyAction, int modifiers) {
		// 1029 is the select action
		if (keyAction == 1029) {
			// Select is consumed here by queuing this link on the parent; other actions go to the
			// superclass.
			parent.addToNotifier(this);
			return true;
		}
		return super.hitTestParent(keyAction, modifiers);
	}
	
	public final void appendText(char[] chars, int offset, int length, HtmlPageBuilder htmlPageBuilder, TextStyle textStyle, boolean flag) {
		super.appendText(chars, offset, length, htmlPageBuilder, textStyle, flag);
		// Bold is cleared after each text run so only the text inside the link is affected.
		htmlPageBuilder.bold = false;
	}
	
	/**
	 * Null when href is null; otherwise whatever TextUtil.resolveUrl returns for the title and
	 * href, which may also be null.
	 */
	public final String getLabel2() {
		final String href;
		if ((href = this.href) == null) {
			return href;
		}
		final String url;
		if ((url = TextUtil.resolveUrl(this.title, href)) != null) {
			return url;
		}
		return null;
	}
}
