package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/** Helpers shared by the form, cookie, authentication and settings job tests. */
final class FormSupport {

    private FormSupport() {
    }

    /**
     * Starts the emulator and opens an origin page. A load asked for right as the start page
     * shows is sometimes never sent (the start-up is still busy), so it waits a moment first.
     */
    static BrowserCanvas open(String path, String title) throws Exception {
        BrowserCanvas canvas = Emulator.start();
        Thread.sleep(2000);
        canvas.loadUrl("http://127.0.0.1:8000" + path, 0);
        try {
            Emulator.waitForTitle(title);
        } catch (AssertionError e) {
            System.out.println("open: the page did not come; state=" + canvas.screenState + " dialog=" + read(canvas, "activeDialog") + " queued="
                    + read(canvas, "queuedResponse") + " loadState=" + read(canvas, "loadState") + " overlays=" + read(canvas, "overlays")
                    + " title=" + canvas.currentPage.title + " current=" + Emulator.display().getCurrent());
            throw e;
        }
        return canvas;
    }

    /** Every item of the shown page that is an instance of type, in page order. */
    static Vector find(Class type) {
        Vector found = new Vector();
        collect(Emulator.canvas.currentPage.view, type, found);
        return found;
    }

    /** The class names of the shown page's items, indented by depth (for failure messages). */
    static String dump() {
        StringBuffer b = new StringBuffer();
        dump(Emulator.canvas.currentPage.view, "", b);
        return b.toString();
    }

    private static void dump(Item2 item, String indent, StringBuffer b) {
        if (item == null) {
            return;
        }
        b.append(indent).append(item.getClass().getName()).append('\n');
        if (item instanceof Container && ((Container) item).children != null) {
            Container container = (Container) item;
            for (int i = 0; i < container.getChildCount(); i++) {
                dump(container.getChild(i), indent + "  ", b);
            }
        }
    }

    private static void collect(Item2 item, Class type, Vector found) {
        if (item == null) {
            return;
        }
        if (type.isInstance(item)) {
            found.addElement(item);
        }
        if (item instanceof Container && ((Container) item).children != null) {
            Container container = (Container) item;
            for (int i = 0; i < container.getChildCount(); i++) {
                collect(container.getChild(i), type, found);
            }
        }
    }

    /** Presses DOWN until the focused item is target (at most 30 times). */
    static void focus(Item2 target) throws InterruptedException {
        for (int i = 0; i < 30 && Emulator.canvas.currentPage.getCurrentPage() != target; i++) {
            Emulator.key(Emulator.DOWN);
        }
        org.junit.Assert.assertTrue("focus reaches " + target.getClass().getName() + "\n" + dump(),
                Emulator.canvas.currentPage.getCurrentPage() == target);
    }

    /** Waits until the display shows a screen of the given type and returns it. */
    static Displayable waitForScreen(final Class type) throws InterruptedException {
        Emulator.waitFor("a " + type.getName() + " on the display", new Emulator.Condition() {
            public boolean holds() {
                return type.isInstance(Emulator.display().getCurrent());
            }
        });
        return Emulator.display().getCurrent();
    }

    /** Waits until the origin has received a request that starts with prefix and returns it. */
    static String waitForOrigin(final String prefix) throws InterruptedException {
        final String[] seen = new String[1];
        Emulator.waitFor("an origin request " + prefix + " in " + Emulator.originRequests, new Emulator.Condition() {
            public boolean holds() {
                for (int i = 0; i < Emulator.originRequests.size(); i++) {
                    String r = (String) Emulator.originRequests.elementAt(i);
                    if (r.startsWith(prefix)) {
                        seen[0] = r;
                        return true;
                    }
                }
                return false;
            }
        });
        return seen[0];
    }

    static Object read(Object owner, String name) throws Exception {
        Class c = owner.getClass();
        while (true) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}
