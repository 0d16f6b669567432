/*
 * Keeps the app's local SQLite database in place and up to date. copyAssetsDatabase puts the
 * bundled database file into the app's database directory. updateDBs then asks the server for rows
 * newer than the local table version and inserts them, reporting one of the four status codes
 * below.
 */
package com.mimerex.stamp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class WaldDeviceDBUtil {
	public static final int DB_UPDATE_FAIL		= 0;
	public static final int DB_UPDATE_NONE		= 1;
	public static final int DB_UPDATE_SUCCESS	= 2;
	public static final int DB_UPDATE_NOT_ONLINE= 3;
	
	@SuppressLint("SdCardPath")
	public static boolean copyAssetsDatabase(Context context, boolean bOverwrite) {
		// The target directory is the one Android assigns to a database of this name.
		final String DATA_PATH	= context.getDatabasePath("MimerexStamp.db").getParent() + "/";
		final String DATA_FILE	= DATA_PATH + "MimerexStamp.db";
		final String DB_PATH	= "database/wald_database.db";

		File dataFile	= new File(DATA_FILE);
		AssetManager	am = context.getResources().getAssets();
		InputStream is	= null;

		
		try {	
			File df = new File(DATA_PATH);
			df.mkdir();
			
			is	= am.open(DB_PATH, AssetManager.ACCESS_BUFFER);
			
			// On an asset opened with ACCESS_BUFFER, available() serves here as the asset's full
			// size.
			long fileSize	= is.available();
			
			// Copies when the stored file is smaller than the asset or when overwriting is forced.
			// A missing file has length 0, so a first run always copies; for example, a 40960 byte
			// asset against 0 stored bytes is copied.
			if (dataFile.length() < fileSize || bOverwrite == true) {
				byte[] dbBuf	= new byte[(int)fileSize];
				
				// read() may return fewer bytes than asked; readFully fills the whole buffer.
				new DataInputStream(is).readFully(dbBuf);
				is.close();
				dataFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(dataFile);

				try {
					fos.write(dbBuf);
				} finally {
					fos.close();
				}
			} else {
				is.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();

			return false;
		}

		return true;
	}
	
	public static int getCurrentDBId(Context context) {
        int id = 0;

        DeviceDB deviceDB = new DeviceDB(context);

        if (deviceDB.isOpen() == false) {
        	deviceDB.open();
        }

        // Reads the same version that getServerDB sends to the server, without contacting it.
        id = deviceDB.getTableVersion(DBInfo.BOMBEINFOT);

        deviceDB.close();

        return id;
    }

	public static int updateDBs(Context context) {
		boolean isOnline = ServerDBUtil.isOnline(context);

		if (isOnline == false) {
			return DB_UPDATE_NOT_ONLINE;
		} 

		DeviceDB deviceDB = new DeviceDB(context);

		if (deviceDB.isOpen() == false) {
			deviceDB.open();
		}

		HashMap<String, Object>[] serverDB	= null;
		
		try {
			// getServerDB closes deviceDB before it returns, which is why the database is reopened
			// before the insert below.
			serverDB = ServerDBUtil.getServerDB(deviceDB);
		} catch (IOException e) {
			e.printStackTrace();

			return DB_UPDATE_FAIL;
		}
		
		
		String[] serverProperties = {
		        "count",
		        "serialkey",
		        "storeid",
		        "bombe0",
		        "bombe1",
		        "bombe2",
		        "bombe3",
		        "bombe4",
		        "bombe5",
		        "bombe6",
		        "bombe7",
		        "bombe8",
		        "bombe9",
		        "createtime",
		};

		String[] dbProperties	= {
			    "id",
			    "serialkey",
			    "storeid",
			    "bombe0",
			    "bombe1",
			    "bombe2",
			    "bombe3",
			    "bombe4",
			    "bombe5",
			    "bombe6",
			    "bombe7",
			    "bombe8",
			    "bombe9",
			    "createtime"
			};
		
		// null covers a null reply, a latestversion or noresult answer, and a parse that failed
		// before the array was built; each is reported as no update.
		if (serverDB == null) {
			deviceDB.close();
			return DB_UPDATE_NONE;
		}

		HashMap<String, Object>[] sqliteData	=
				new HashMap[serverDB.length];

		for (int i = 0; i < sqliteData.length; i++) {
			sqliteData[i]	= new HashMap<String, Object>();
			// Pairs the two arrays by index, so the server's count value is stored under id and
			// the other names carry over unchanged; the id attribute from the server is not
			// copied.
			for (int j = 0; j < serverProperties.length; j++) {
				Object Obj	= serverDB[i].get(serverProperties[j]);				
				sqliteData[i].put(dbProperties[j], Obj);
			}
		}
		
		if (deviceDB.isOpen() == false) {
			deviceDB.open();
		}
		
		// A negative return from insertColumns counts as failure.
		if (deviceDB.insertColumns(DBInfo.BOMBEINFOT, sqliteData) < 0) {
			deviceDB.close();

			return DB_UPDATE_FAIL;
		}
		
		deviceDB.close();
		
		return DB_UPDATE_SUCCESS;
		
	}
	
	/**
	 * Takes effect on the next getServerDB call, which reads Constants.DB_UPDATE_URL each time.
	 */
	public static void setDbUpdateUrl(String url) {
		Constants.DB_UPDATE_URL	= url;
	}
	public static void setDbUpdateTableName(String tableName) {
		Constants.TABLE_NAME	= tableName;
	}
}
