package unnamed;

import com.velvavio.j2me.browser.nWeb;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AboutPage extends ComponentFactory {
	public AboutPage(BrowserCanvas canvas)
	{
		super(canvas, 122);

		container.formatted = true;
		container
				.setScrollPosition(canvas.getContentWidth(), canvas.getVisibleHeight());
		container.setPageIndex(0xFFFFFF);
		container.view.setAlignment(2);

		Image[] ary = new Image[1];
		ary[0] = BrowserCanvas.loadImage("www-about.png");
		addImages(ary);

		addText(Strings2.get(1), BrowserCanvas.smallFont);

		// getAppProperty returns null when the property is not defined, so the link target may be
		// null here.
		LinkElement feedback = addField(((MIDlet) nWeb.getInstance()).getAppProperty("Velvavio-FeedbackUrl"), Strings2.get(58));
		feedback.activateSelf();

		ary = new Image[1];
		ary[0] = BrowserCanvas.loadImage("nweb-velvavio.png");
		addImages(ary);

		// String concatenation turns a missing property into the text "null" rather than failing.
		addText("Version " + ((MIDlet) nWeb.getInstance()).getAppProperty("MIDlet-Version") + " (" + ((MIDlet) nWeb.getInstance()).getAppProperty("Velvavio-Version") + ")", BrowserCanvas.smallFont);
		addText("\u00A9 Example Software 1999-2007", BrowserCanvas.smallFont);
	}
}
