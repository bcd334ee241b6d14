/*
 * Reports a finished FetchRequest to an ImageMapElement. Errors become a dialog; otherwise the
 * callback gets the request URL and either the load location or the override data, then onTap with
 * the canvas content width and bottomY.
 */
package unnamed;

import java.io.IOException;

public final class ResultHandler extends Screen {

	public ImageMapElement callback;

	public ResultHandler(BrowserCanvas browserCanvas, ImageMapElement callback) {
		super(browserCanvas, 115);
		this.callback = callback;
		this.parent.attachElement(callback);
	}

	public static final String getErrorTitle() {
		String title = StringTable.getString(22);
		return title;
	}

	public final void handleResult(FetchRequest request) {
		if (request.error != null) {
			String message;
			// A message already set on the request is used first; otherwise the title depends on
			// the error type and gets " (004)" appended.
			if ((message = request.errorMessage) == null) {
				Throwable error;
				String title;
				if ((error = request.error) instanceof IOException) {
					title = ResultHandler.getErrorTitle();
				} else if (error instanceof OutOfMemoryError) {
					title = StringTable.getString(82);
				} else {
					title = StringTable.getString(64);
				}

				message = new StringBuffer().append(title).append(" (004)")
						.toString();
			}

			super.canvas.showDialog(350, 38,
					message);
			return;
		}
		this.callback.setRequestUrl(request.url);
		if (request.overrideData == null) {
			// Status 7 passes the whole location; other statuses pass its host and path
			// separately.
			if (request.getResponse().statusCode == 7) {
				this.callback.handleLoad(request.location,
						request.getResponse().statusCode, request.offsetX,
						request.offsetY);
			} else {
				this.callback.handleLoad(
						request.location.getHost(),
						request.location.getPath(),
						request.getResponse().statusCode, request.offsetX,
						request.offsetY);
			}

		} else {
			this.callback.setOverride(request.overrideData);
		}


		this.callback.onTap(super.canvas.getContentWidth(),
				super.canvas.bottomY);
	}
}
