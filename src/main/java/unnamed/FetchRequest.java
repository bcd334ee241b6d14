/*
 * Describes one fetch: the trimmed URL, optional query, encoding, option bits, priority, retry and
 * timing values, result status, content stream and error. setMimeType turns a content type into
 * bit flags that isImage and isText test. The clone methods derive follow-up requests that keep
 * the id and the start time.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.InputStream;

public final class FetchRequest implements Drawable
{
	/**
	 * Counts every construction across the program; nothing here decrements it.
	 */
	private static int instanceCount = 0;

	public int id;
	public int type;

	private int flags;
	private long startTime;

	public String contentType;

	public String url;
	public String originalUrl;

	public String query;
	public String encoding;

	public int options;
	public int priority;
	public int retries;
	public int timeout;
	public int maxLength;

	public boolean cacheable;
	public boolean fromCache;

	public int status;
	public int mimeFlags;

	public String referer;
	public InputStream stream;
	public int streamLength;

	public int bufferSize;
	public boolean aborted;

	public int errorCode;
	public Throwable error;
	public String message;
	public boolean finished;

	public String finalUrl;

	// Set and read by the canvas only: refresh delay (-1 = none) and count, the frame target and
	// the canvas that sent the request.
	public int timeoutSeconds = -1;
	/**
	 * Written only by the canvas: the refresh count, the frame target and the canvas that sent the
	 * request.
	 */
	public int sequence;
	public String target;
	public BrowserCanvas listener;

	/**
	 * The URL is trimmed, and originalUrl keeps that trimmed value. With a null URL, fromCache
	 * takes the canvas's hasPendingLoad result.
	 */
	public FetchRequest(int id, int type, int direction, String url, String extra, String charset, int actions, int prio, int attempts, int wait, int timeout)
	{
		this.options = 0;
		this.priority = -1;
		this.retries = -1;
		this.timeout = -1;
		this.maxLength = -1;

		this.startTime = 0L;

		this.cacheable = false;
		this.fromCache = false;

		this.status = 0;
		this.mimeFlags = 0;
		this.referer = null;

		this.bufferSize = 100;
		this.aborted = false;

		this.errorCode = -1;
		this.error = null;

		this.message = null;
		this.finished = false;

		instanceCount++;

		this.id = id;
		this.type = type;

		this.flags = direction;

		if (url != null) {
			this.url = url.trim();
		} else {
			this.url = url;
		}

		this.originalUrl = this.url;
		this.query = extra;
		this.encoding = charset;

		// The last two parameters do not match their names: wait is stored in timeout and timeout
		// in maxLength.
		this.options = actions;
		this.priority = prio;
		this.retries = attempts;
		this.timeout = wait;
		this.maxLength = timeout;
		this.startTime = System.currentTimeMillis();

		if (url == null)
			this.fromCache = BrowserCanvas.getInstance().hasPendingLoad();
	}

	/**
	 * The query is appended only when the direction value is 0 and a query exists. For example,
	 * url "a/b" with query "x=1" gives "a/b?x=1".
	 */
	public final String getFullUrl()
	{
		String result = this.url;

		if (this.flags == 0 && this.query != null) {
			result += "?" + this.query;
		}
		return result;
	}

	public final boolean hasOption(int option)
	{
		if ((this.options & option) != 0) {
			return true;
		}

		return false;
	}

	public final void setStream(InputStream inst, int len)
	{
		this.stream = inst;
		this.streamLength = len;
	}

	public final void closeStream() {
		this.stream = null;
	}
	
	/**
	 * Types starting with "text" get 256|1. Image types ending in "png" get 4096|1, in "banded"
	 * 4096|16, and in "jpg" or "jpeg" 4096|16|1. Any other type, or null, leaves the flags
	 * unchanged.
	 */
	public final void setMimeType(String type) {
		if (type == null) {
			return;
		}
		
		if (type.startsWith("text")) {
			this.mimeFlags = 256 | 1;
		} else if (type.startsWith("image")) {
			if (type.endsWith("png")) {
				this.mimeFlags = 4096 | 1;
			} else if (type.endsWith("banded")) {
				this.mimeFlags = 4096 | 16;
			} else if (type.endsWith("jpg") || type.endsWith("jpeg")) {
				this.mimeFlags = 4096 | 16 | 1;
			}
		}
	}

	public final boolean isImage()
	{
		if ((this.mimeFlags & 4096) != 0) {
			return true;
		}

		return false;
	}

	public final boolean isText()
	{
		if ((this.mimeFlags & 256) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * An OutOfMemoryError triggers memory reclamation before the error is stored.
	 */
	public final void setError(Throwable ex)
	{
		if (ex instanceof OutOfMemoryError) {
			nWeb.getInstance().reclaimMemory();
		}
		
		this.error = ex;
	}

	public final FetchRequest cloneWithUrl(String url)
	{
		// Makes a type-10 request for a new URL with direction 0 and no query. Option bit 128 is
		// cleared, timeout and maxLength are reset to -1, and startTime and cacheable are kept.
		FetchRequest clone = new FetchRequest(this.id, 10, 0, url, null, this.encoding, this.options & 0xFFFFFF7F, this.priority, this.retries, -1, -1);
		clone.startTime = this.startTime;
		clone.cacheable = this.cacheable;

		return clone;
	}
	
	public final FetchRequest cloneWithType(int type, String parms)
	{
		// Keeps the URL, timeout and maxLength, takes new query parameters and clears option bit
		// 128. The clone starts with cacheable false.
		FetchRequest clone = new FetchRequest(this.id, type, 0, this.url, parms, this.encoding, this.options & 0xFFFFFF7F, this.priority, this.retries, this.timeout, this.maxLength);
		clone.startTime = this.startTime;

		return clone;
	}
}
