/*
 * A timer job that reloads a page relative to the request's referer. The target is resolved from
 * contentType, or from the request URL passed through UrlUtil.stripQuery when contentType is
 * empty. It is loaded with the request's sequence plus one and the current page title.
 */
package unnamed;

import java.util.TimerTask;

public final class ReloadTask extends TimerTask{

    private final FetchRequest request;

    public ReloadTask(FetchRequest request){
        this.request = request;
    }

    public final void run(){

        String property = request.contentType;
        String absoluteUrl;

        if(property == null || property.length() == 0){
            String queryString = UrlUtil.stripQuery(request.url);
            absoluteUrl = UrlUtil.resolveUrl(request.referer, queryString);
        }
        else{
            absoluteUrl = UrlUtil.resolveUrl(request.referer, property);
        }

        
        String currentUrl = BrowserCanvas.getInstance().getCurrentUrl();
        int flags = 4100;

        if(currentUrl.equals(absoluteUrl)){
            // Flag value 4108 replaces 4100 when the resolved target equals the URL currently
            // shown.
            flags = 4108;
        }

        BrowserCanvas.getInstance().loadUrlFull(absoluteUrl, flags, request.sequence + 1, BrowserCanvas.getInstance().getPageTitle(), null);
    }
}
