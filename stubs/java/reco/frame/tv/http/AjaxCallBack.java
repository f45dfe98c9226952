// Stand-in for reco.frame.tv.http.AjaxCallBack of the TV framework library (not available):
// the callback of a TvHttp request. TvHttp calls every method on the main thread.
package reco.frame.tv.http;

public abstract class AjaxCallBack<T> {

	/** Called before the request is sent. */
	public void onStart() {
	}

	/** Download progress: count is the total size in bytes (only called when it is known), current the bytes so far. */
	public void onLoading(long count, long current) {
	}

	/** The response body as a String, or the File for a download. */
	public void onSuccess(T t) {
	}

	/** errorNo is the HTTP status for an answer >= 400, 0 for a network error (no answer, time-out, bad URL). */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
