package com.talletia.zdm.session;

import static org.junit.Assert.assertTrue;

import com.talletia.zdm.f.fumo.FumoSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The FUMO session's wait for the user's answer. */
@RunWith(RobolectricTestRunner.class)
public class SessionLockTest {
    /** An answer given before the session starts to wait is kept, not lost. */
    @Test
    public void anAnswerGivenBeforeTheWaitIsKept() throws Exception {
        FumoSession session = new FumoSession();
        session.setUserResponse(true);
        ExecutorService engine = Executors.newSingleThreadExecutor();
        Future<Boolean> answer = engine.submit(session::waitForUserResponse);
        assertTrue(answer.get(2, TimeUnit.SECONDS));
        engine.shutdownNow();
    }
}
