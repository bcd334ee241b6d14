package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Holds the application's session state, such as the session cookies,
 * and runs page requests on a background connection.
 */
public final class SessionState extends Thread implements Drawable {
    public static String baseUrl = null;
    public static String lastUrl = null;
	public static boolean keepAlive = true;
	public static boolean debugMode = false;    

	/**
	 * Subscriber state from the registration answer, shared by PageLoader and CoverageMonitor.
	 */
	public static String msisdn = null;
	public static String partyId = null;
	public static boolean flatMode = false;
	public static boolean registering = false;

	/**
	 * The canvas that sends requests.
	 */
	public BrowserCanvas listener;

    /**
     * Currently running background connection.
     */
    public PageLoader connection;
    
    private static SessionState instance = null;
    private FetchRequest pendingRequest;
    private boolean stopped = false;


    /**
     * Waits for a pending request and starts a new connection
     * for it.
     */
    public final void run() {
		// Any exception, including an interrupted wait, is swallowed so the loop keeps running
		// until shutdown sets stopped.
		while (!stopped) {
			try {
				if (pendingRequest != null) {
					// Make a new connection to handle the request
					// we have received.
					synchronized (this) {
						this.connection = new PageLoader(this, pendingRequest);
						this.connection.start();
						// Clearing the request after starting its loader keeps the next pass from
						// starting it again.
						this.pendingRequest = null;
					}
				} else {
					synchronized (this) {
						// Sleeps until submit or shutdown calls notifyAll. A request submitted since the
						// check above is not waited for.
						if (this.pendingRequest == null) this.wait();
					}
				}
			} catch (Exception e) {
			}
		}
    	
    }


	public final void shutdown() {
		// The flag is set before notifying so the woken loop exits instead of waiting again.
		stopped = true;
		synchronized (this) {
			this.notifyAll();
		}
	}
    

    /**
     * Return the singleton of this class.
     */
    public static final SessionState getInstance() {
        // The first call also starts the request thread; later calls return the running instance.
        if (instance == null) {
            instance = new SessionState();
            instance.start();
        }
        return instance;
    }
    

    /**
     * Start a new connection, terminating any pending
     * connection.
     */
    public final void submit(FetchRequest newRequest) {
		// A running connection is torn down before the new request is queued, so only the latest
		// request proceeds; errors while disconnecting are ignored.
		if (this.connection != null) {
			try {
				connection.disconnect(true);
			} catch (Throwable e) {
			}
		}
		
		synchronized (this) {
        	// An earlier request not yet picked up is overwritten, not queued.
        	this.pendingRequest = newRequest;
        	this.notifyAll();
		}
    }
    

    /**
     * Hands an answer to its owner: item data (type 10) to the page builder, a zoom answer
     * (type 23) to the zoom screen, pages and errors to the canvas.
     */
    public final void deliverPage(FetchRequest response) throws IOException {
		// 401 and the script events 2001-2003 ask the user and resend the answer as types 5-8
		// (Authenticate, JSAlert, JSConfirm, JSPrompt); 2004 resends the request as type -1.
		if (response.error == null && response.status >= 2001 && response.status <= 2003) {
			String text = new String(PageLoader.readBody(response.stream, response.streamLength), "UTF-8");
			String reply;
			if (response.status == 2001) {
				DialogPrompt.showMessage(text);
				reply = "Cancel";
			} else if (response.status == 2002) {
				reply = DialogPrompt.askConfirm(text) ? "OK" : "Cancel";
			} else {
				String value = DialogPrompt.askText(text, "");
				reply = value == null ? "Cancel" : "OK=" + value;
			}
			resend(response, response.status - 1995, reply);
			return;
		}
		if (response.error == null && response.status == 401) {
			String credentials = DialogPrompt.askPair(response.url);
			if (credentials != null) {
				resend(response, 5, credentials);
			}
			return;
		}
		if (response.error == null && response.status == 2004) {
			resend(response, -1, response.query);
			return;
		}
		if (response.error == null && response.type == 23) {
			BrowserCanvas.getInstance().forwardToLoader(response);
		} else if (response.error == null && response.type == 10) {
			HtmlPageBuilder.getInstance().handleData(response, false);
		} else {
			BrowserCanvas.getInstance().onResponse(response);
		}
    }
    

    /**
     * Sends the user's answer to a dialog the proxy asked for, as a copy of the request with the
     * given type and body.
     */
    private void resend(FetchRequest response, int type, String body) {
		FetchRequest request = response.cloneWithType(type, body);
		request.listener = response.listener;
		BrowserCanvas.getInstance().startRequest(request);
    }

    /**
     * Cancel the current background connection.
     */
    public static final synchronized void cancelCurrent() {
        try {
        	// Before getInstance has run, instance is null and the resulting exception is caught,
        	// so this does nothing.
        	if (instance.connection != null) {
				instance.connection.cancel();
        	}
        } catch (Throwable e) {
        }
    }
 
    
    /**
     * Create a new instance of SessionState.
     */
    private SessionState() {
		// Grab the device id.  If valid, make a new entry
		// in the options file.
        String deviceId;
        
        deviceId = ((MIDlet)nWeb.getInstance()).getAppProperty("Velvavio-Device-ID");
        // The device id is copied into option 12 only while that option is empty, so an existing
        // value is never overwritten.
        if (deviceId != null && Strings.getOption(12).length() == 0) {
    		Strings.setOption(12, deviceId);
    		Strings.save();
        }
        
        // Load the sessions
		String cookies = Strings.getOption(51);
		// Option 51 holds the cookies written by saveSessions; empty means nothing was stored.
		if (!cookies.equals("")) {
			loadSessions(cookies);
		}
    }


    /**
     * Return the name for the given action code.
     */
    public static final String getActionName(int action) {
    	switch (action) {
    	case 2:
    		return "Submit";
    	case 5:
    		return "Authenticate";
    	case 6:
    		return "JSAlert";
    	case 7:
    		return "JSConfirm";
    	case 8:
    		return "JSPrompt";
    	case 13:
    		return "Changed";
    	case 14:
    		return "Click";
    	// Any unlisted action code falls back to this name.
    	default:
    		return "SecureClientConnection";
    	}
    }    
    

    /**
     * Build the view options string.
     *
     * @return The view options string
     */
    public final String buildViewOptions(int width, int height, int streaming_size) {
		// Gather together data from options    
		boolean javascript = "Enabled".equals(Strings.getOption(5));
		boolean chunked = false;
		// Chunking is requested only when neither the global switch nor the canvas has disabled or
		// paused it, whatever option 18 says.
		if (!BrowserCanvas.isSymbian && !BrowserCanvas.getInstance().suspended) {
			chunked = "Enabled".equals(Strings.getOption(18));
		}
		boolean cookies = Strings.getOption(6).equals("Enabled");
		boolean snapShot = "Enabled".equals(Strings.getOption(53));
		boolean autoJump = "Enabled".equals(Strings.getOption(50));
		
		// View mode
		String mode = new StringBuffer().append("View-Mode=")
				.append(snapShot ? "SnapShot" : "Full")
				.append(javascript ? ",Javascript" : "")
				.append(cookies ? ",Cookies" : "")
				.append(chunked ? ",Chunked" : "")
				.append(autoJump ? ",AutoJump" : "")
				.append("")
				.toString();
		
		// View capabilities (all are always enabled)
		String caps = new StringBuffer()
				.append(",Image-Fit-Size=")
				.append(width).append("x").append(height)
				.append(",Aca-Download").toString();
		
		// Batch data size
		String size = new StringBuffer()
			.append(",Batch-Data-Size=")
			.append(Strings.getOption(14)).toString();
		
		// E.g. snapshot off, javascript and cookies on, 240x320, option 14 = 4096 gives
		// "View-Mode=Full,Javascript,Cookies,Image-Fit-Size=240x320,Aca-Download,Batch-Data-Size=4096".
		return new StringBuffer().append(mode).append(caps).append(size).toString();
    }
    
    
    /**
     * Apply any config changes.
     *
     */
	public final void applyServerConfig(String config) {
		if (config == null) {
			return;
		}
		
		String[] options;
		String[] option;
		
		// split on , to get all options
		options = TextUtil.split(config, ',');
		
		// Entries without '=' get a null value and are ignored like empty ones; unknown names are
		// skipped.
		for (int i = 0; i < options.length; i++) {
			// Then split each option on = to get name and value
			option = TextUtil.split(options[i], '=');
			String value = null;
			String name = option[0];
			if (option.length == 2) {
				value = option[1];
			}
			if (name.equals("Host")) {
				if (value != null && !value.equals("")) {
					Strings.setOption(1, value);
				}
			} else if (name.equals("Port")) {
				if (value != null && !value.equals("")) {
					Strings.setOption(2, value);
				}
			} else if (name.equals("Secure-Port")) {
				if (value != null && !value.equals("")) {
					Strings.setOption(3, value);
				}
			} else if (name.equals("Homepage")) {
				if (value != null && !value.equals("")) {
					Strings.setOption(0, value);
					BrowserCanvas.getInstance().clearBusy();
				}
			// save the config update id
			} else if (name.equals("Velvavio-Config-Update-ID")) {
				if (value != null && !value.equals("")) {
					Strings.setOption(13, value, true);
				}
			// add any bookmarks that have been sent to us
			} else if (name.equals("Add-Bookmark")) {
				if (value != null && !value.equals("")) {
					final String bookmarks[] = TextUtil.split(value, ';');
					for (int j = 0; j < bookmarks.length; j++) {
						if (bookmarks[j] != null && !bookmarks[j].equals("")) {
							// the format of the bookmark is Title  (url)
							final int begin = bookmarks[j].indexOf('(');
							final int end = bookmarks[j].indexOf(')');						
							final String bookmarkTitle = bookmarks[j].substring(0, begin).trim();
							final String bookmarkUrl = bookmarks[j].substring(begin+1, end).trim();
							BrowserCanvas.getInstance().getBookmarksStore().addRecord(bookmarkTitle, bookmarkUrl, false, null);
						}
					}
				}
			}
		}
		
		
	}
    
    
    /**
     * Return the sessionid.  This is retrieved from the cookies.
     *
     * @return The session id or null if no session is in progress.
     */
    public final String getSessionId() {
    	try {
			// Null when no SESSIONID cookie exists, but an empty string if the lookup itself
			// throws, e.g. while the cookie table is null.
			Cookie cookie = (Cookie)PageLoader.cookies.get("SESSIONID");

			if (null == cookie) {
				return null;
			}
			
			return cookie.value;
    	} catch (Throwable e) {
    		return "";
    	}
    }


	/**
	 * Load the user session data.
	 */
	private void loadSessions(String cookieData) {
		
		// Each cookie is prefixed with the record separator (30),
		// which also separates its fields:
		//
		// 0 = Expire time
		// 1 = Value
		// 2 = Name
		
		String[] cookies = TextUtil.split(cookieData, '\036');
		// Index 0 is skipped: the stored string begins with a separator, so the first field sits
		// at index 1.
		int count = 1;
		int size = cookies.length;
		
		// Size the table so that it stays under 75% full.
		PageLoader.cookies = new Hashtable(size * 75 / 100 + 1);
		
		// Each cookie consumes three consecutive fields: expiry, value, name.
		while (count < size) {
			Cookie cookie = new Cookie();
			cookie.expiryTime = Long.parseLong(cookies[count++]);
			cookie.value = cookies[count++];
			cookie.name = cookies[count++];
			
			// A repeated name replaces the earlier entry.
			PageLoader.cookies.put(cookie.name, cookie);
		}
	}
	
	
	/**
	 * Save the currently stored user session data.
	 */
	public static final void saveSessions() {
		// With cookies disabled, option 51 keeps whatever it held before.
		if (Cookie.enabled) {
			String storedCookies;
	        
	        storedCookies = "";
			Cookie cookie;
			Enumeration e = PageLoader.cookies.elements();
			while (e.hasMoreElements()) {
				cookie = (Cookie)e.nextElement();
				// Only save the cookie if it hasn't expired
				if (cookie.expiryTime > 0) {
					// Each record gets the leading separator that loadSessions skips.
					storedCookies += '\036' + cookie.serialize();
				}
			}
			Strings.setOption(51, storedCookies);
		}
	}	


    /**
     * Returns the string (assumed to be a URL) stripped of any
     * fragment part (anything after the "#" sign).
     *
     * @return The URL without the fragment, or the original URL
     * if there wasn't a fragment.
     */
    public final String stripFragment(final String url) {
    	if (url == null) {
    		return null;
    	}
    	
		final int index = url.indexOf('#');
		// A '#' as the last character is kept: "a#b" becomes "a", but "a#" is returned unchanged.
		if (index > -1 && index < url.length() - 1) {
		    return url.substring(0, index);
		}
    	return url;
    }      
}
