package com.mimerex.stamp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import co.kr.tordeno.NoodleCube.AppConfig;
import co.kr.tordeno.NoodleCube.start.StandInServer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pattern database: the bundled rows, the lookups the stamp recognition rests on, and the
 * update from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternDatabaseTest {
    /** The measures of the stand-in stamp of store 1001: five angles, then five side lengths. */
    private static final double[] STORE_1001 = {108.43, 105.95, 103.8, 114.72, 107.1, 1.0, 0.728, 0.806, 0.86, 0.6323};

    private Context context;
    private DeviceDB db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        assertTrue(WaldDeviceDBUtil.copyAssetsDatabase(context, false));
        db = new DeviceDB(context);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private String lookup(double[] m) {
        return db.getStoreIDFromDB(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], m[9]);
    }

    private static HashMap<String, Object> row(int id, String storeId, double[] m) {
        HashMap<String, Object> row = new HashMap<>();
        row.put("id", String.valueOf(id));
        row.put("serialkey", "SK-" + storeId);
        row.put("storeid", storeId);
        row.put("bombe0", m[0]);
        row.put("bombe1", m[1]);
        row.put("bombe2", m[2]);
        row.put("bombe3", m[3]);
        row.put("bombe4", m[4]);
        row.put("bombe5", 1.0);
        for (int i = 6; i < 10; i++) {
            row.put("bombe" + i, m[i] / m[i - 1]);
        }
        return row;
    }

    @Test
    public void bundledRowsFindTheirStore() {
        assertEquals(1, WaldDeviceDBUtil.getCurrentDBId(context));
        assertEquals("1001", lookup(STORE_1001));

        double[] skewed = STORE_1001.clone();
        skewed[2] += 12;
        assertEquals(Constants.RESPONSE_NONRESULT, lookup(skewed));
        double[] stretched = STORE_1001.clone();
        stretched[8] *= 1.3;
        assertEquals(Constants.RESPONSE_NONRESULT, lookup(stretched));
    }

    @Test
    public void closestRowWinsAndUpsertReplacesByKey() {
        double[] near = STORE_1001.clone();
        near[0] += 4;
        db.insertColumn(DBInfo.BOMBEINFOT, row(7, "2001", near));
        assertEquals("1001", lookup(STORE_1001));
        assertEquals("2001", lookup(near));
        assertEquals(7, db.getTableVersion(DBInfo.BOMBEINFOT));

        db.insertColumn(DBInfo.BOMBEINFOT, row(7, "2002", near));
        Cursor cursor = db.getColumn("BombeInfoT", new String[] {"id"}, new String[] {"7"}, new int[] {DBInfo._INT});
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("2002", cursor.getString(2));
        cursor.close();

        db.insertColumn(DBInfo.BOMBEINFOT, row(8, "2003", near));
        db.deleteColumn("BombeInfoT", new String[] {"id"}, new String[] {"8"}, new int[] {DBInfo._INT}).close();
        cursor = db.getColumn("BombeInfoT", new String[] {"id"}, new String[] {"8"}, new int[] {DBInfo._INT});
        assertEquals(0, cursor.getCount());
        cursor.close();

        assertEquals(1, db.deleteTable(DBInfo.BOMBEINFOT, "id = 7"));
        assertEquals(1, db.getTableVersion(DBInfo.BOMBEINFOT));

        // Off by 3 in two opposite directions is farther than off by 2 in one.
        double[] query = STORE_1001.clone();
        query[0] += 2;
        double[] opposite = query.clone();
        opposite[1] += 3;
        opposite[2] -= 3;
        db.insertColumn(DBInfo.BOMBEINFOT, row(9, "2004", opposite));
        assertEquals("1001", lookup(query));
    }

    @Test
    public void plainPatternIsARectangleOfRootTwo() {
        double side = 0.8;
        double diagonal = side * Math.sqrt(3);
        assertEquals("001001", db.checkPattern(90, 91, 89, 90, side, side, diagonal, diagonal));
        assertEquals(Constants.RESPONSE_NONRESULT, db.checkPattern(70, 110, 70, 110, side, side, diagonal, diagonal));
        assertEquals(Constants.RESPONSE_NONRESULT, db.checkPattern(90, 90, 90, 90, side, 2 * side, side, diagonal));
    }

    @Test
    public void updateFetchesTheRowsAfterTheNewestOne() throws Exception {
        StandInServer.ensureRunning();
        WaldDeviceDBUtil.setDbUpdateUrl(AppConfig.httpBaseUrl + "serialstorage/bombecontrol.php");
        db.close();

        assertEquals(WaldDeviceDBUtil.DB_UPDATE_SUCCESS, WaldDeviceDBUtil.updateDBs(context));
        assertEquals(3, WaldDeviceDBUtil.getCurrentDBId(context));
        assertEquals(WaldDeviceDBUtil.DB_UPDATE_NONE, WaldDeviceDBUtil.updateDBs(context));

        db = new DeviceDB(context);
        Cursor cursor = db.getColumn("BombeInfoT", new String[] {"id"}, new String[] {"2"}, new int[] {DBInfo._INT});
        cursor.moveToFirst();
        assertEquals("1002", cursor.getString(2));
        assertEquals(110.05, cursor.getDouble(3), 1e-9);
        cursor.close();
    }
}
