/*
 * Passes parser callbacks straight to an HtmlPageBuilder, and builds a new page when a response
 * arrives. forwardResponse copies the LinkInfo fields into a fresh BrowserController, installs it
 * on the builder together with a new ElementFactory, and shows it through engine when engine is
 * set. Each of the other methods delegates one-to-one to the matching builder method, propagating
 * any exception it throws.
 */
package unnamed;

import java.io.InputStream;

public final class RequestForwarder implements TagHandler { 

    /**
     * Assigned from outside after construction; while it is null, forwardResponse builds and
     * installs the page but shows nothing.
     */
    public BrowserCanvas engine;

    private HtmlPageBuilder target = null;


    public RequestForwarder(HtmlPageBuilder target){
        this.target = target;
    }


    public final void forwardResponse(LinkInfo response){
        BrowserController pageData = new BrowserController();
        BrowserController previousPage = this.target.page;
        // a "more" page keeps the items of the current page
        if(previousPage != null && response.linkText != null && response.linkText.startsWith("http://more/")){
            // The history Vector is shared, not copied, so changes made through either page appear
            // on both.
            pageData.history = previousPage.history;
        }
        else{
            // Every other response, including the first one with no previous page, starts with an
            // emptied history.
            pageData.history.removeAllElements();
        }
        pageData.mode = response.isBroken;
        pageData.baseUrl = response.linkText;
        pageData.url = response.linkTarget;
        pageData.selectedIndex = response.endOffset;
        pageData.focusIndex = response.linkKind;
        pageData.fragment = response.linkRel;
        pageData.loading = response.isExternal;
        pageData.source = response.linkClass;

        pageData.owner = this.engine;

        // The page's current URL is linkTitle when present and linkTarget otherwise.
        if(response.linkTitle == null){
            pageData.setCurrentUrl(response.linkTarget);
        }
        else{
            pageData.setCurrentUrl(response.linkTitle);
        }

        pageData.isLocalFile = response.isVisited;

        ElementFactory holder = new ElementFactory();
        this.target.elementFactory = holder;
        this.target.setPage(pageData);

        if(this.engine != null){
            this.engine.showPage(pageData);
        }
    }


    public final void dispatchTask(InputStream loader, LinkInfo request)
    throws Exception{
        
        this.target.parseStream(loader, 0, request);
    }


    public final void handleOpen(LinkInfo node)
    throws Exception{

        this.target.processNode(node);
    }


    public final void handleClose(LinkInfo node){

        this.target.flushNode(node);
    }


    public final void handleTag(LinkInfo node, int blockId, Attributes source, boolean isInline)        
    throws Exception{

        this.target.handleTagNode(node, blockId, source, isInline);
    }


    public final void handleEndTag(LinkInfo node, int tagHash)
    throws Exception{

        this.target.handleEndNode(node, tagHash);
    }


    public final void handleText(int tag, char[] buf, int blockId, int length, boolean ignore, boolean concat)
    throws Exception{

        this.target.appendChars(tag, buf, blockId, length, ignore, concat);
    }
}
