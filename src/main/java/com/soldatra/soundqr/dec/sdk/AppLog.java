package com.soldatra.soundqr.dec.sdk;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging facade; every call is a no-op unless DEBUG_MODE is true, and file output also needs
 * FILE_DUMP.
 */
public class AppLog {

	public static final boolean DEBUG_MODE = false;
	public static final boolean FILE_DUMP = false;	
	private static String PARAM = "PV_SERVER_LOG";	
	public static final String FILE_LOG_WRITE_PATH = Environment.getExternalStorageDirectory().getPath() + "/PV_SQR_LOG/";
	
	/**
	 * Appends one tab-separated line per call, opening and closing the file each time; IO failures
	 * are printed and swallowed, so logging never throws to callers.
	 */
	private static void FileWrite(String TAG, String msg) {

		 try {			
			
			// The directory is not created here; if it is absent the open fails and the message is
			// dropped.
			BufferedWriter buf = new BufferedWriter(new FileWriter(new File(FILE_LOG_WRITE_PATH, PARAM+"_Log.txt"), true));
			
			String fileMsg = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date()) + "\t" + TAG + "\t" + msg + "\r\n";
		
			buf.write(fileMsg);
			buf.flush();
			buf.close();
			
		 } catch (IOException e) {
			e.printStackTrace();		
		}
						 
	}

	public static final void v( String TAG, String msg )
	{
	}
	
	public static final void d( String TAG, String msg )
	{
		if ( DEBUG_MODE )
		{
			android.util.Log.d( TAG, msg );
			
			if(FILE_DUMP)
				FileWrite(TAG, msg);
			
			return;
		}
	}
	
	public static final void i( String TAG, String msg )
	{
	}
	
	public static final void e( String TAG, String msg )
	{
		if ( DEBUG_MODE )
		{
			android.util.Log.e( TAG, msg );
			if(FILE_DUMP)
				FileWrite(TAG, msg);

			return;
		} 
	}	
	
	public static final void w( String TAG, String msg ){
		if ( DEBUG_MODE ){
			android.util.Log.w( TAG, msg );
			if(FILE_DUMP)
				FileWrite(TAG, msg);
		}
	}
	
	/**
	 * Changes the log file name prefix for all later writes, e.g. "X" gives "X_Log.txt".
	 */
	public static final void SetPARAM(String paramValue){
		PARAM = paramValue;
	}
	
}
