package com.soldatra.soundqr.dec.sdk;

import android.content.Context;

/**
 * Public entry point; mState keeps start and stop calls paired so repeated calls are ignored.
 */
public class SQRDecPlatform {

	private SQRDecClass mSQRLib;
	private boolean mState = false;

	private static final String TAG = SQRDecPlatform.class.getSimpleName();

	public SQRDecPlatform(Context context, String path){

		mSQRLib = new SQRDecClass(context, path);

	}

	public  boolean IsRunningState(){
		return mState;
	}

	/**
	 * Stops first so the alarm and native decoder are halted before native resources are freed.
	 */
	public void Release(){

		StopDecoder();

		mSQRLib.Release();

	}

	public void SetForegroundStatus(boolean foreground){

		if(!mState)
			return;

		mSQRLib.SetForegroundStatus(foreground);

	}

	public void SetSDKEventListener( SQRDecSDKEventListener listener ){
		mSQRLib.SetCallback(listener);
	}

	public void SleepDecoder(int sleepDuration){
		if(!mState)
			return;

		mSQRLib.SleepDecoder(sleepDuration);
	}

	public void StartDecoder(boolean sensingDecoder, int decodeMethod){

		if(mState)
			return;

		// Set before starting, so a start that logs unsupported API still counts as running.
		mState = true;

		mSQRLib.StartDecoder(sensingDecoder, decodeMethod);
	}

	public void StopDecoder(){

		if(!mState)
			return;

		mSQRLib.StopDecoder();
		mState = false;
	}

}
