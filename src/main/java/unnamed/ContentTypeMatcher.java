package unnamed;

/**
 * Sorts a page into a media type and subtype. A value of -1 in both fields means the page is
 * unclassified.
 */
public final class ContentTypeMatcher implements UiConstants {

    /** Определяет, является ли содержимое текстом.
     *
     * @return boolean      Признак текстового содержимого
     */
    public final boolean isText() {
        // Only type 102 with subtypes 1 to 4 counts as text. These are the subtypes classifyMime
        // assigns for plain text, html, xml and velvavio.
        if (mediatype == 102 &&
                (subtype == 1 ||
                subtype == 2 ||
                subtype == 3 ||
                subtype == 4)) {
            return true;
        }
        return false;
    }

    /** Определяет, является ли содержимое изображением.
     *
     * @return boolean      Признак изображения
     */
    public final boolean isImage() {
        if (mediatype == 101) {
            return true;
        }
        return false;
    }

    /** Тип. */
    private int mediatype = -1;
    /** Подтип. */
    public int subtype = -1;

    /** Конструктор.
     *
     * @param aMessagae   Сообщение
     */
    public ContentTypeMatcher(Page aMessagae) {
        classify(aMessagae);
    }

    /** Определение типа содержимого сообщения.
     *
     * @param aMessagae   Сообщение
     */
    public final void classify(Page aMessagae) {
        if (aMessagae == null) {
            mediatype = -1;
            subtype = -1;
            return;
        }
        mediatype = -1;
        subtype = -1;
        // content-type
        if (mediatype == -1 || subtype == -1) {
            classifyMime(aMessagae.contentType);
        }
        // url
        if (mediatype == -1 || subtype == -1) {
            classifyExtension(aMessagae.url);
        }
    }

    /** Определение mime-типа сообщения.
     * Поддержка ограниченного числа mime-типов.
     *
     * @param anMIME   Тип сообщения
     */
    private void classifyMime(String anMIME) {
        if (anMIME == null) {
            mediatype = -1;
            subtype = -1;
            return;
        }
        String lType = anMIME.toLowerCase();
        // images
        if (lType.startsWith("image/jpg") || lType.startsWith("image/jpeg")) {
            mediatype = 101;
            subtype = 8;
        } else if (lType.startsWith("image/pngbanded")) {// banding image
            mediatype = 101;
            subtype = 7;
        } else if (lType.startsWith("image/png")) {
            mediatype = 101;
            subtype = 0;
        // texts
        } else if (lType.startsWith("text/plain")) {
            mediatype = 102;
            subtype = 1;
        } else if (lType.indexOf("html") >= 0) {
            mediatype = 102;
            subtype = 2;
        } else if (lType.indexOf("xml") >= 0) {
            mediatype = 102;
            subtype = 3;
        } else if (lType.indexOf("velvavio") >= 0) {
            mediatype = 102;
            subtype = 4;
        } else {
            mediatype = -1;
            subtype = -1;
        }
    }

    /** Определение расширения в сообщении.
     * Поддержка ограниченного числа расширений.
     *
     * @param aUrl   URL.
     */
    private void classifyExtension(String aUrl) {
        if (aUrl == null) {
            mediatype = -1;
            subtype = -1;
            return;
        }
        String lType = aUrl.toLowerCase();
        // The last dot-suffix of the whole URL is tested, so a query string after the extension
        // defeats the match.
        if (lType.endsWith(".png")) {
            mediatype = 101;
            subtype = 0;
        } else if (lType.endsWith(".txt")) {
            mediatype = 102;
            subtype = 1;
        } else if (lType.endsWith(".html") || lType.endsWith(".htm")) {
            mediatype = 102;
            subtype = 2;
        } else {
            mediatype = -1;
            subtype = -1;
        }

    }
}
