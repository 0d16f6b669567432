package com.soldatra.soundqr.dec.sdk;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

/**
 * Bridges the native decoder: native code calls back through postEventFromNative, and a wake-up
 * alarm drives each decode pass via a broadcast.
 */
class SQRDecClass extends SQRDecAudioRecord {
	
	private static final String TAG = SQRDecClass.class.getSimpleName();

	private EventHandler mEventHandler;

	private Context mContext;
	
	private SQRDecSDKEventListener mListener;

	private static final String ACTION_DECODER_STARTUP = "com.run.ACTION.DECODER_STARTUP_NEW";

	private PowerManager mPowerManager;
	private AudioManager mAudioManager;

	private PowerManager.WakeLock mWakeLock = null;

	private PendingIntent mDecoderIntent;
	private AlarmManager mAlarmManager;

	private boolean mIsRunning = false;
	private boolean mIsFirstGettingPolicy = true;

	private int NOT_RECEIVE_CNT = 0;
	private int DURATION = 3000;
	private static final int MAXIMUM_NOT_RECEIVE_CNT = 5;
	private int decodeMode = 0;
	private boolean mIsForegroundOn = false;
	public static boolean sensingDecoder;

	// Same looper choice as mEventHandler: a thread without a looper falls back to the main one.
	private Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	private IntentFilter mDecoderFilter = new IntentFilter();

	/**
	 * decodeMode 1 and 2 pick the up-link and down-link decoders; any other value runs the default
	 * one with sensingDecoder.
	 */
	private final Runnable DecoderRunnable = new Runnable(){

		@Override
		public void run() {

			if( decodeMode == 1 ){
				_StartUpLinkDecoder();
			} else if( decodeMode == 2 ){
				_StartDownLinkDecoder();
			} else{
				_StartDecoder(sensingDecoder);
			}

		}

	};

	private final native void _native_init(Object decoder_this, String path);
	private native void _native_finalize();

	private native void _StartDecoder(boolean sensingDecoder);
	private native void _StartUpLinkDecoder();
	private native void _StartDownLinkDecoder();
	private native void _StopDecoder();

	static {
		System.loadLibrary("SQRDecLibrary");
	}

	public SQRDecClass(Context context, String name) {

		super(context);

		mContext = context;

		AppLog.d(TAG, "Initialize");

		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		// A weak reference is handed to native code so it does not keep this object alive;
		// callbacks after collection are dropped.
		_native_init(new WeakReference<SQRDecClass>(this), name);

		mPowerManager = (PowerManager) context .getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		mDecoderFilter.addAction(ACTION_DECODER_STARTUP);

		Intent startupIntent = new Intent(ACTION_DECODER_STARTUP);
		// Restricting the broadcast to this package keeps other apps' copies of the same action
		// from triggering it.
		startupIntent.setPackage(context.getPackageName());

		mDecoderIntent = PendingIntent.getBroadcast(this.mContext, 0, startupIntent, 0);

	}

	@SuppressWarnings("unchecked")
	private static void postEventFromNative(Object decoder_ref,
			int what, int arg1, int arg2, String obj) {

		SQRDecClass decoder = ((WeakReference<SQRDecClass>) decoder_ref).get();
		if (decoder == null) {
			return;
		}

		if (decoder.mEventHandler != null) {
			Message m = decoder.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			decoder.mEventHandler.sendMessage(m);
		}

	}

	class EventHandler extends Handler {

		private SQRDecClass mRecognizer;

		public EventHandler(SQRDecClass decoder, Looper looper) {
			super(looper);

			mRecognizer = decoder;
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case -200: // timeout without a result
				// NOT_RECEIVE_CNT counts consecutive timeouts and is reset by a real result;
				// MAXIMUM_NOT_RECEIVE_CNT is not checked here.
				NOT_RECEIVE_CNT++;
				if(msg.arg1 == -10){
					AppLog.d(TAG, "SQR SENSING TIMEOUT");
				} else{
					AppLog.d(TAG, "SQR DETECT TIMEOUT");
				}
				break;
			case -1: // decoder error
				AppLog.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
				try{
					// A missing listener is tolerated by catching the NPE, skipping the
					// notification.
					mRecognizer.mListener.OnError(msg.arg1, "");
				}catch(NullPointerException e){
					return;
				}
				break;
			case 200: // result or sensing notification
				// arg1 10 marks sensing only, so it neither resets the timeout count nor reaches
				// the listener.
				if(msg.arg1 == 10){
					AppLog.d(TAG, "SQR SENSING DETECTED");
				} else{
					NOT_RECEIVE_CNT = 0;
					AppLog.d(TAG, "QR_RESULT : " + msg.obj);
					try{
						mRecognizer.mListener.OnResult((String) msg.obj);
					}catch(NullPointerException e){
						return;
					}
				}
				break;
			default:
				AppLog.e(TAG, "Unknown message type " + msg.what);
				return;
			}
			return;
		}

	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void SetAlarmLoop(int pDuration){

		AppLog.d(TAG, "SetAlarmLoop Duration : " + pDuration);

		// From API 19 set() may be deferred, so setExact is used to keep the decode interval.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + pDuration, mDecoderIntent);
        } else {
        	mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + pDuration, mDecoderIntent);
        }

	}

	private void ReleaseDecoderLock()
	{
		if(mWakeLock.isHeld())
		{
			AppLog.d(TAG, "ReleaseDecoderLock");
			mWakeLock.release();
		}
	}

	private void SetDecoderLock()
	{
		if(!mWakeLock.isHeld())
		{
			AppLog.d(TAG, "SetDecoderLock");
			mWakeLock.acquire();
		}
	}

	private void postMasterCheck(){
		AppLog.d(TAG, "MasterCheck Process");
		Intent startupIntent = new Intent(ACTION_DECODER_STARTUP);
		startupIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(startupIntent);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if(action.equals(ACTION_DECODER_STARTUP)) {

				AppLog.d(TAG, "ACTION_DECODER_STARTUP");

				// Broadcasts that arrive after StopDecoder are ignored.
				if(mIsRunning){

					mHandler.post(DecoderRunnable);

					// Only sensing mode re-arms the alarm, giving a pass every DURATION ms (3000);
					// other modes run once per trigger.
					if(sensingDecoder){
						SetAlarmLoop(DURATION);
					}

				}

			}
		}
	};

	public void Release(){

		AppLog.d(TAG, "Release");

		StopDecoder();

		try {
			// Thrown if the receiver is not registered: StopDecoder has unregistered it, or
			// StartDecoder never ran.
			mContext.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		}

		_native_finalize();

	}

	public void SetCallback(SQRDecSDKEventListener listener){
		mListener = listener;
	}

	protected void SetForegroundStatus(boolean flag){

		AppLog.d(TAG, "SetForegroundStatus : " + flag);

		mIsForegroundOn = flag;

	}

	public void SleepDecoder(int sleepDuration){

		mAlarmManager.cancel(mDecoderIntent);

		SetAlarmLoop(sleepDuration);

	}

	public void StartDecoder(boolean pSensingDecoder, int mode){

		if( mIsRunning ){
			return;
		}

		AppLog.d(TAG, "StartDecoder");

		mIsRunning = true;

		sensingDecoder = pSensingDecoder;
		decodeMode = mode;

		// The receiver must be registered before postMasterCheck so the first broadcast is heard.
		mContext.registerReceiver(mReceiver, mDecoderFilter);

		// On API 15 and below the state is marked running and the receiver registered, but no
		// decode is started.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			AppLog.e(TAG, "The device API version does not support");
			return;
		}

		postMasterCheck();

	}

	@Override
	protected int StartRecord(){

		AppLog.d(TAG, "StartRecord");

		if(super.StartRecord() < 0){
			return -100;
		}

		return 0;

	}

	public void StopDecoder(){

		if( !mIsRunning ){
			return;
		}

		AppLog.d(TAG, "StopDecoder");

		mHandler.removeCallbacks(DecoderRunnable);
		mAlarmManager.cancel(mDecoderIntent);
		// StartDecoder registers it again.
		mContext.unregisterReceiver(mReceiver);

		_StopDecoder();

		mIsRunning = false;
		mIsFirstGettingPolicy = false;

	}

	@Override
	protected int StopRecord(){
		AppLog.d(TAG, "StopRecord");
		return super.StopRecord();
	}

}
