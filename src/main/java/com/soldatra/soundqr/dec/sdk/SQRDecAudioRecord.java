package com.soldatra.soundqr.dec.sdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Process;

/**
 * Wraps a mono 16-bit AudioRecord; Init must succeed before Read, StartRecord or StopRecord.
 */
abstract class SQRDecAudioRecord {
	
	private static final String TAG = "SQRDecAudioRecord";
	private AudioRecord mRecord;
	
	private int         mMinBufferSize = 0;
	
	public SQRDecAudioRecord(Context context) {

	}
	
	public int Init(int audioSource,int sampleRate)
	{
		// Used only to reject an unsupported rate; the actual buffer size passed below is the
		// fixed value.
		mMinBufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		
		  if (mMinBufferSize == AudioRecord.ERROR_BAD_VALUE) {
	            return -1;
		  }

		  try {
			  // 96000 bytes is 48000 samples at 16 bits, e.g. 3 seconds at 16000 Hz.
			  mRecord = new AudioRecord(audioSource, sampleRate,
	                AudioFormat.CHANNEL_IN_MONO,
	                AudioFormat.ENCODING_PCM_16BIT,
	                // internal record buffer size in bytes
	                96000 );
		  } catch (IllegalArgumentException e) {
			  return -2;
		  }
		  
		  // Raises the priority of the calling thread, not of a recording thread.
		  Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    
		return 0;
		
	}
	
	/**
	 * Returns the count of shorts read or a negative AudioRecord error code.
	 */
	public int Read(short[] audiodata, int offsetInShorts, int sizeInShorts)
	{
		return mRecord.read(audiodata, offsetInShorts, sizeInShorts);

	}
	
	/**
	 * Stops first so release does not happen mid-recording; if never initialised the NPE is caught
	 * and nothing changes.
	 */
	public void ReleaseRecord(){

		StopRecord();

	      try {
	          mRecord.release();
	      } catch (NullPointerException e) {
	          return;
	      }
	      
	      mRecord = null;
		
	}
	
	/**
	 * Returns -100 when the record is not initialised; starting again while recording is a no-op.
	 */
	protected int StartRecord(){

              try {
                 if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
                   mRecord.startRecording();

             } catch (IllegalStateException e) {
                 return -100;
             }
             return 0;
		
	}
	
	/**
	 * Returns 0 when nothing was created, so stopping twice or before Init is harmless.
	 */
	protected int StopRecord()
	{
        try {
            if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mRecord.stop();
            }

        }  catch (IllegalStateException e) {
            return -1;
        } catch (NullPointerException e) {
            return 0;
        }
		
		return 0;
	}

}
