package com.soldatra.soundqr.dec.sdk;

/**
 * Callbacks are delivered on the looper chosen when the decoder was created.
 */
public interface SQRDecSDKEventListener {
	
	public void OnError(int errorCode, String errorMsg);
	public void OnResult(String qrResult);
}
