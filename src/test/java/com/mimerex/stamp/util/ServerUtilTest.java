package com.mimerex.stamp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import co.kr.tordeno.NoodleCube.start.StandInServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signed server calls the app makes besides stamps and coupons, and the licence call.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerUtilTest {
    private final List<String> answers = Collections.synchronizedList(new ArrayList<>());
    private volatile Thread answeredOn;
    private final ServerUtil.ResultInterface keep = new ServerUtil.ResultInterface() {
        @Override
        public void callbackResult(String str) {
            answeredOn = Thread.currentThread();
            answers.add(str);
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureRunning();
    }

    /** The calls answer on their own threads: waits until the count-th answer is in. */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && answers.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    private JSONObject answer(int i) throws Exception {
        return new JSONObject(answers.get(i).trim());
    }

    @Test
    public void registrationsAreSignedAndKept() throws Exception {
        String user = "u-server-" + System.nanoTime();
        ServerUtil.registerToken(keep, user, "10", "1001", "token-1");
        await(1);
        ServerUtil.registerToken(keep, user, "10", "1001", "token-2");
        await(2);
        ServerUtil.registerOrderHistory(keep, "10", user, "2026", "12", "18");
        await(3);
        ServerUtil.registerOrderAddrHistory(keep, "10", user, "2026", "12", "18", "0", "Hauptstr. 1", "0", "10");
        await(4);
        assertEquals(4, answers.size());
        assertEquals("200", answer(0).getString("result"));
        assertEquals(2, answer(1).getInt("count"));
        assertEquals("200", answer(2).getString("result"));
        assertEquals("200", answer(3).getString("result"));
        assertTrue(ServerUtil.isOnline(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void stampWithoutUserIsRefusedAndTheLicenceNeverComes() throws Exception {
        ServerUtil.doStamp(keep, "10", "-1", "2", "server-code");
        await(1);
        assertNotSame(Thread.currentThread(), answeredOn);
        assertEquals("400", answer(0).getString("result"));
        assertTrue(answer(0).getString("result_msg").length() > 0);

        ServerUtil.getLicenseKey(keep);
        assertEquals(1, answers.size());
    }
}
