// Stand-in for reco.frame.tv.TvHttpNoRetry of the TV framework library (not available):
// TvHttp that sends a request once, without trying again after a network error.
package reco.frame.tv;

import android.content.Context;

public class TvHttpNoRetry extends TvHttp {

	public TvHttpNoRetry(Context context) {
		super(context, 1);
	}
}
