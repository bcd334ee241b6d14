package unnamed;

import com.velvavio.j2me.browser.nWeb;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Represents the "About" screen.
 * <p>
 *  It is built from the image and text objects
 *  {@link ImageElement} and {@link WrappedText}.
 * </p>
 */
public final class AboutScreen extends ToggleSetting {

    public AboutScreen(BrowserCanvas midlet) {
        super(midlet, 122);

        // set background to white
        pageState.opaque = true;
        pageState.setSize(midlet.getBarWidth(), midlet.getVisibleHeight());
        pageState.setBackgroundColor(0xffffff);

        // centered content:
        AlignedElement container = HtmlPageBuilder.getInstance().elementFactory.create(AlignedElement.ALIGN_CENTER);
        pageState.addChild(container);

        // logo image
        Image[] image = new Image[1];
        image[0] = BrowserCanvas.loadImage("www-about.png");
        // The element is created with the image's own width and height, so the logo is laid out at
        // its natural size.
        ImageElement imageNode = midlet.createPage(image[0].getWidth(), image[0].getHeight(), true);
        imageNode.setImages(image);

        pageState.addChild(imageNode);

        // text title
        WrappedText text1 = midlet.createTextLayout(StringTable.getString(1), BrowserCanvas.largeFont, 0, 0, true);
        pageState.addChild(text1);

        // feedback link
        Widget feedback = midlet.createFormLabel(((MIDlet)nWeb.getInstance()).getAppProperty("Velvavio-FeedbackUrl"), StringTable.getString(48), 0, 0, true);
        pageState.addChild(feedback);

        // The feedback link is the only child given focus here, so it is the selected item when
        // the screen opens.
        feedback.requestFocus();

        // company image
        Image[] velvavio = new Image[1];
        velvavio[0] = BrowserCanvas.loadImage("nweb-velvavio.png");
        ImageElement velvavioImage = midlet.createPage(velvavio[0].getWidth(), velvavio[0].getHeight(), true);
        velvavioImage.setImages(velvavio);

        pageState.addChild(velvavioImage);

        // version
        WrappedText version = midlet.createTextLayout("Version " + ((MIDlet)nWeb.getInstance()).getAppProperty("MIDlet-Version") + " (" + ((MIDlet)nWeb.getInstance()).getAppProperty("Velvavio-Version") + ")", BrowserCanvas.largeFont, 0, 0, true);
        pageState.addChild(version);

        WrappedText copyright = midlet.createTextLayout("© Acme Mobile Corp. 1999-2006", BrowserCanvas.largeFont, 0, 0, true);
        pageState.addChild(copyright);

    }
}
