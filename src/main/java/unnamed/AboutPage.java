package unnamed;

import com.velvavio.j2me.browser.nWeb;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The about screen: a logo, a title, a feedback link whose URL comes from an application property,
 * a second image, and a version line built from two more application properties.
 */
public final class AboutPage extends ComponentFactory {
	public AboutPage(BrowserCanvas canvas)
	{
		super(canvas, 122);

		container.trueValue = true;
		container
				.setSize(canvas.getCanvasWidth() + BrowserCanvas.iconInset, canvas.getCanvasHeight());
		container.setBackgroundColor(0xFFFFFF);
		container.children.setAlignment(2);

		Image[] ary = new Image[1];
		ary[0] = BrowserCanvas.loadImageResource("www-about.png");
		addImages(ary);

		addText(StringTable.get(1), BrowserCanvas
				.getBoldFont());

		LinkElement feedback = addField(((MIDlet) nWeb.getInstance()).getAppProperty("Velvavio-FeedbackUrl"), StringTable.get(58));
		// The feedback link starts out focused.
		feedback.onFocus();

		ary = new Image[1];
		ary[0] = BrowserCanvas.loadImageResource("nweb-velvavio.png");
		addImages(ary);

		addText("Version " + ((MIDlet) nWeb.getInstance()).getAppProperty("MIDlet-Version") + " (" + ((MIDlet) nWeb.getInstance()).getAppProperty("Velvavio-Version") + ")", BrowserCanvas.getBoldFont());
		addText("\u00A9 Example Software 1999-2007", BrowserCanvas.getBoldFont());
	}
}
