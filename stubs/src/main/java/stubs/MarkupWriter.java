package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Part of the proxy stand-in (see ProxyStandIn): turns an origin's HTML into the markup the
 * browser's HtmlTokenizer reads. Only tag names TagTable knows are written, every tag is closed
 * and nests exactly (void ones as {@code <br/>}), attribute values are double-quoted, text keeps
 * its characters with &amp; &lt; &gt; escaped, and script, style and the head are dropped.
 * Form fields and options get a {@code p} index, which is what the browser posts back for them.
 */
final class MarkupWriter {

    /** One form of a converted page: where it goes and which field index is which name. */
    static final class Form {
        String action;
        boolean post;
        final Map<String, String> names = new LinkedHashMap<String, String>();
        final Map<String, String> hidden = new LinkedHashMap<String, String>();
        /** Every field index in the form, named or not (its submit buttons too). */
        final Set<String> indices = new HashSet<String>();
        /** Checkbox, radio and option indices: the name and the value sent when it comes back as 1. */
        final Map<String, String[]> choices = new HashMap<String, String[]>();
    }

    /** Tags TagTable knows, written under their own name. */
    private static final String KNOWN = " a b i u p div pre br hr font form input select option textarea img"
            + " map area table caption tr td th col ol ul li frame marquee blink ";
    private static final String VOID = " br hr input img area col frame ";
    /** Dropped with everything inside. */
    private static final String DROP = " script style head template svg math object embed applet audio"
            + " video canvas noembed datalist ";
    /** Block tags the table doesn't know, written as div. */
    private static final String BLOCK = " center blockquote section article header footer nav main aside"
            + " figure figcaption fieldset legend details summary dl dt dd address hgroup menu dir ";
    /** The input types the builder knows; the others become text fields. */
    private static final String INPUT_TYPES = " text password checkbox radio hidden submit reset image ";
    /** The parser reads at most 262144 chars; stop a little before. */
    private static final int LIMIT = 250000;
    private static final int MAX_DEPTH = 200;

    final StringBuilder out = new StringBuilder();
    final List<Form> forms = new ArrayList<Form>();
    /** The absolute URLs of the page's images; image number N is images.get(N - 1). */
    final List<String> images = new ArrayList<String>();
    String title;
    private Form form;
    /** The name of the select whose options are being written. */
    private String select;
    private int fieldIndex = 1;
    private int depth;
    private boolean pre;

    /** Parses HTML bytes (charset from the origin, or null to detect) with base URL baseUrl. */
    static MarkupWriter html(byte[] bytes, String charset, String baseUrl) throws IOException {
        Document doc = Jsoup.parse(new ByteArrayInputStream(bytes), charset, baseUrl);
        MarkupWriter w = new MarkupWriter();
        w.title = doc.title();
        w.open("body", "");
        w.children(doc.body());
        w.close("body");
        return w;
    }

    /** Plain text as a preformatted page. */
    static MarkupWriter text(String text) {
        MarkupWriter w = new MarkupWriter();
        w.out.append("<body><pre>").append(escape(text, false)).append("</pre></body>");
        return w;
    }

    /** The whole page: title first, then the body. */
    String page() {
        if (title == null || title.trim().length() == 0) {
            return out.toString();
        }
        return "<title>" + escape(title.trim(), false) + "</title>" + out;
    }

    private void children(Element e) {
        for (Node n : e.childNodes()) {
            if (out.length() > LIMIT) {
                return;
            }
            if (n instanceof TextNode) {
                String s = ((TextNode) n).getWholeText();
                out.append(escape(pre ? s : s.replaceAll("\\s+", " "), false));
            } else if (n instanceof Element) {
                element((Element) n);
            }
        }
    }

    private void element(Element e) {
        String tag = e.normalName();
        if (DROP.contains(" " + tag + " ")) {
            return;
        }
        if (depth > MAX_DEPTH) {
            children(e);
            return;
        }
        if (e.id().length() > 0 && (tag.matches("h[1-6]|p|div") || BLOCK.contains(" " + tag + " "))) {
            // the target of #id links, as the named anchor the builder knows
            out.append("<a").append(attr("name", e.id(), false)).append("></a>");
        }
        if (tag.matches("h[1-6]")) {
            open("div", "");
            open("b", "");
            children(e);
            close("b");
            close("div");
        } else if (tag.equals("strong")) {
            wrap(e, "b", "");
        } else if (tag.equals("em") || tag.equals("cite") || tag.equals("dfn") || tag.equals("var")) {
            wrap(e, "i", "");
        } else if (tag.equals("ins")) {
            wrap(e, "u", "");
        } else if (tag.equals("center")) {
            wrap(e, "div", attr("align", "center", false));
        } else if (BLOCK.contains(" " + tag + " ")) {
            wrap(e, "div", "");
        } else if (tag.equals("iframe")) {
            empty("frame", url(e, "src") + attr("name", e.attr("name"), false));
        } else if (tag.equals("button")) {
            String type = e.hasAttr("type") ? e.attr("type").toLowerCase() : "submit";
            if (form != null && (type.equals("submit") || type.equals("reset"))) {
                empty("input", attr("type", type, false)
                        + field(e.attr("name"), e.attr("value").length() > 0 ? e.attr("value") : e.text(), false));
            }
        } else if (tag.equals("form")) {
            form = new Form();
            form.action = e.hasAttr("action") ? e.absUrl("action") : e.baseUri();
            if (form.action.length() == 0) {
                form.action = e.baseUri();
            }
            form.post = "post".equalsIgnoreCase(e.attr("method"));
            forms.add(form);
            // the browser builds action?query itself only for a <form>; a POST form's fields stand
            // without one, so they go back here as the Submit event
            wrap(e, form.post ? "div" : "form", attr("action", form.action, false) + attr("method", form.post ? "post" : "get", false)
                    + attr("name", e.attr("name"), false));
            form = null;
        } else if (tag.equals("input")) {
            String type = e.attr("type").toLowerCase();
            // a file can't be sent, and buttons do nothing without scripts or outside a form
            if (type.equals("file") || type.equals("button")
                    || form == null && (type.equals("submit") || type.equals("reset") || type.equals("image"))) {
                return;
            }
            if (!INPUT_TYPES.contains(" " + type + " ")) {
                type = "text";
            }
            empty("input", attr("type", type, false) + field(e.attr("name"), e.attr("value"), type.equals("hidden"))
                    + flag(e, "checked") + attr("size", e.attr("size"), false)
                    + attr("maxlength", e.attr("maxlength"), false) + attr("alt", e.attr("alt"), false)
                    + (type.equals("image") ? url(e, "src") : ""));
            if (type.equals("checkbox") || type.equals("radio")) {
                choice(fieldIndex - 1, e.attr("name"), e.hasAttr("value") ? e.attr("value") : "on");
            }
        } else if (tag.equals("select")) {
            select = e.attr("name");
            wrap(e, "select", field(e.attr("name"), null, false) + flag(e, "multiple") + attr("size", e.attr("size"), false));
            select = null;
        } else if (tag.equals("option")) {
            // the browser sends each option under its own p, 1 when chosen
            String value = e.hasAttr("value") ? e.attr("value") : e.text();
            choice(fieldIndex, select, value);
            open("option", attr("value", value, false) + flag(e, "selected") + attr("p", Integer.toString(fieldIndex++), false));
            out.append(escape(e.text(), false));
            close("option");
        } else if (tag.equals("textarea")) {
            open("textarea", field(e.attr("name"), null, false) + attr("rows", e.attr("rows"), false)
                    + attr("cols", e.attr("cols"), false));
            out.append(escape(e.wholeText(), false));
            close("textarea");
        } else if (tag.equals("a")) {
            String href = e.attr("href").trim();
            String name = e.hasAttr("name") ? e.attr("name") : e.id();
            String link = href.startsWith("#") ? attr("href", href, true)
                    : href.toLowerCase().startsWith("javascript:") ? "" : url(e, "href");
            // the builder gives an image inside a link the anchor's p, so the anchor carries the
            // number its (first) image is sent under
            Element img = e.selectFirst("img[src]");
            String index = img != null && img.absUrl("src").startsWith("http") ? Integer.toString(images.size() + 1) : "";
            if (link.length() == 0 && name.length() == 0) {
                children(e);
            } else {
                wrap(e, "a", link + attr("name", name, false) + attr("p", index, false));
            }
        } else if (tag.equals("img")) {
            // p is the image number the image is sent under after the page (Velvavio-Image-Index)
            String index = "";
            if (e.absUrl("src").startsWith("http")) {
                images.add(e.absUrl("src"));
                index = Integer.toString(images.size());
            }
            empty("img", url(e, "src") + attr("alt", e.attr("alt"), false) + attr("width", e.attr("width"), false)
                    + attr("height", e.attr("height"), false) + attr("usemap", e.attr("usemap"), false)
                    + attr("p", index, false));
        } else if (tag.equals("area")) {
            empty("area", url(e, "href") + attr("shape", e.attr("shape"), false)
                    + attr("coords", e.attr("coords"), false) + attr("alt", e.attr("alt"), false));
        } else if (tag.equals("frame")) {
            empty("frame", url(e, "src") + attr("name", e.attr("name"), false));
        } else if (tag.equals("pre")) {
            boolean was = pre;
            pre = true;
            wrap(e, "pre", "");
            pre = was;
        } else if (KNOWN.contains(" " + tag + " ")) {
            StringBuilder a = new StringBuilder();
            if (tag.equals("table")) {
                // the grid needs its row count and the cells of its widest row
                int cols = 0;
                Elements rows = e.select("> tr, > tbody > tr, > thead > tr, > tfoot > tr");
                for (Element row : rows) {
                    cols = Math.max(cols, row.select("> td, > th").size());
                }
                a.append(attr("rows", Integer.toString(rows.size()), false)).append(attr("cols", Integer.toString(cols), false));
            }
            for (String name : new String[] {"align", "valign", "colspan", "rowspan", "border", "size", "color",
                    "name", "type", "start", "span"}) {
                a.append(attr(name, e.attr(name), false));
            }
            if (VOID.contains(" " + tag + " ")) {
                empty(tag, a.toString());
            } else {
                wrap(e, tag, a.toString());
            }
        } else {
            // html, body, tbody, label, small, code, noscript and every other name: the children only
            children(e);
        }
    }

    private void wrap(Element e, String tag, String attrs) {
        open(tag, attrs);
        children(e);
        close(tag);
    }

    private void open(String tag, String attrs) {
        out.append('<').append(tag).append(attrs).append('>');
        depth++;
    }

    private void close(String tag) {
        out.append("</").append(tag).append('>');
        depth--;
    }

    private void empty(String tag, String attrs) {
        out.append('<').append(tag).append(attrs).append("/>");
    }

    /** name and p number of a form field; hidden values are kept to fill in on submit. */
    private String field(String name, String value, boolean hidden) {
        String index = Integer.toString(fieldIndex++);
        if (form != null) {
            form.indices.add(index);
        }
        if (form != null && name.length() > 0) {
            form.names.put(index, name);
            if (hidden) {
                form.hidden.put(name, value);
            }
        }
        return attr("name", name, false) + attr("p", index, false) + attr("value", value, false);
    }

    /** A checkbox, radio or option of the form: sent as name=value when it comes back as 1. */
    private void choice(int index, String name, String value) {
        if (form != null && name != null && name.length() > 0) {
            form.indices.add(Integer.toString(index));
            form.choices.put(Integer.toString(index), new String[] {name, value});
        }
    }

    private static String flag(Element e, String name) {
        return e.hasAttr(name) ? attr(name, name, false) : "";
    }

    /** A URL attribute, made absolute; href and src are read literally, so '&' stays raw. */
    private static String url(Element e, String name) {
        String abs = e.absUrl(name);
        if (abs.length() == 0) {
            return "";
        }
        return attr(name, asciiUrl(abs), name.equals("href") || name.equals("src"));
    }

    private static String attr(String name, String value, boolean literal) {
        if (value == null || value.length() == 0) {
            return "";
        }
        return " " + name + "=\"" + (literal ? value.replace("\"", "%22") : escape(value, true)) + "\"";
    }

    static String escape(String s, boolean quote) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                b.append("&amp;");
            } else if (c == '<') {
                b.append("&lt;");
            } else if (c == '>') {
                b.append("&gt;");
            } else if (c == '"' && quote) {
                b.append("&quot;");
            } else if (c < ' ' && c != '\n' && c != '\r' && c != '\t') {
                b.append(' ');
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Percent-encodes spaces, quotes, angle brackets and non-ASCII characters of a URL. */
    static String asciiUrl(String url) {
        StringBuilder b = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c > ' ' && c < 127 && c != '"' && c != '<' && c != '>') {
                b.append(c);
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
                try {
                    b.append(URLEncoder.encode(url.substring(i, end), "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException x) {
                    throw new IllegalStateException(x);
                }
                i = end - 1;
            }
        }
        return b.toString();
    }
}
