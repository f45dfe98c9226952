package com.x.updatechecker;

/**
 * Hears how an UpdateChecker run goes. Every method is called on the main thread.
 */
public interface OnUpdateCheckListener {

	/** Download progress in percent, 0 to 100. */
	void OnProgress(int progress);

	/** A step: code 0 with the version file's url when the check starts, 1 with the apk's url when its download starts. */
	void OnInfo(int code, String msg);

	/** The end of the run; called once. */
	void OnComplete(UpdateChecker.Result result);
}
