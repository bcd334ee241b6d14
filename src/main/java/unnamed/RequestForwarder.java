package unnamed;

public final class RequestForwarder implements TagHandler { 

    public BrowserCanvas engine;

    private HtmlPageBuilder target = null;


    public RequestForwarder(HtmlPageBuilder target){
        this.target = target;
    }


    public final void forwardResponse(Node response){
        PageResponse pageData = new PageResponse();
        PageResponse previousPage = this.target.page;
        // a "more" page keeps the items of the current page
        if(previousPage != null && response.url != null && response.url.startsWith("http://more/")){
            pageData.items = previousPage.items;
        }
        else{
            pageData.items.removeAllElements();
        }
        pageData.code = response.code;
        pageData.url = response.url;
        pageData.body = response.body;
        pageData.data = response.data;
        pageData.contentType = response.contentType;
        pageData.expires = response.expires;
        pageData.length = response.length;
        pageData.priority = response.priority;

        pageData.engine = this.engine;

        if(response.altData == null){
            pageData.setBody(response.body);
        }
        else{
            pageData.setBody(response.altData);
        }

        pageData.title = response.title;

        ResultHolder holder = new ResultHolder();
        this.target.result = holder;
        this.target.deliver(pageData);

        if(this.engine != null){
            this.engine.showPage(pageData);
        }
    }


    public final void dispatchTask(StreamBuffer loader, Node request)
    throws Exception{
        
        RequestRouter.route(loader.getTarget(), this, request);
    }


    public final void handleOpen(Node node)
    throws Exception{

        this.target.handleOpen(node);
    }


    public final void handleClose(Node node){

        this.target.handleClose(node);
    }


    public final void handleTag(Node node, int blockId, Attributes source, boolean isInline)        
    throws Exception{

        this.target.handleTag(node, blockId, source, isInline);
    }


    public final void handleEndTag(Node node, int tagHash)
    throws Exception{

        this.target.handleEndTag(node, tagHash);
    }


    public final void handleText(int tag, char[] buf, int blockId, int length, boolean ignore, boolean concat)
    throws Exception{

        this.target.handleText(tag, buf, blockId, length, ignore, concat);
    }
}
