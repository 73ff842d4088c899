/*
 * Robolectric tests of SelfDestructiveThread. The reply form must deliver the callable's result on
 * the main looper's thread, and deliver null when the callable throws. The blocking form must
 * return the result, or throw InterruptedException with the message "timeout". A worker that has
 * quit after going idle must still run new work. Threads are found by name, so each test gives its
 * worker a different name.
 */
package android.support.v4.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valvorio.mobileoptimizerlite.StartTest;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SelfDestructiveThreadTest {

    /**
     * Returns true when any live thread in the JVM has this name, so the check relies on worker
     * names being unique.
     */
    private static boolean threadAlive(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void callbackGetsResultOnCallersLooperAndNullWhenCallableThrows() throws Exception {
        SelfDestructiveThread worker = new SelfDestructiveThread("worker-callback", 0, 10000);
        final AtomicReference<Thread> deliveredOn = new AtomicReference<Thread>();
        final AtomicReference<String> result = new AtomicReference<String>();
        worker.postAndReply(() -> "done", (String value) -> {
            deliveredOn.set(Thread.currentThread());
            result.set(value);
        });
        // result stays null until the callback runs, so waiting for non-null waits for delivery.
        StartTest.waitUntil(() -> result.get() != null);
        assertEquals("done", result.get());
        assertEquals(Looper.getMainLooper().getThread(), deliveredOn.get());

        final AtomicBoolean called = new AtomicBoolean();
        // Setting a non-null value first means the later assertNull proves the callback wrote
        // null. The called flag, not result, tells the test when the callback has run.
        result.set("not yet");
        worker.postAndReply(() -> {
            throw new IllegalStateException("fails");
        }, (String value) -> {
            called.set(true);
            result.set(value);
        });
        StartTest.waitUntil(called::get);
        assertNull(result.get());
    }

    @Test
    public void blockingFormReturnsResultOrTimesOut() throws Exception {
        SelfDestructiveThread worker = new SelfDestructiveThread("worker-blocking", 0, 10000);
        assertEquals(Integer.valueOf(42), worker.postAndWait(() -> 42, 2000));
        try {
            // The callable sleeps 1000 ms but the wait is only 50 ms, so the call must end with
            // the timeout exception.
            worker.postAndWait(() -> {
                Thread.sleep(1000);
                return 1;
            }, 50);
            fail();
        } catch (InterruptedException e) {
            assertEquals("timeout", e.getMessage());
        }
    }

    @Test
    public void workAfterIdleQuitStillRuns() throws Exception {
        SelfDestructiveThread worker = new SelfDestructiveThread("worker-idle", 0, 100);
        assertEquals("first", worker.postAndWait(() -> "first", 2000));
        assertTrue(threadAlive("worker-idle"));
        // The idle delay passes and the thread quits. The clock moves on until it does, as the
        // worker re-arms its quit check only after the result is back.
        StartTest.waitUntil(() -> {
            // Each pass moves the main looper's clock on by 200 ms, more than the 100 given to
            // this worker's constructor.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return !threadAlive("worker-idle");
        });

        // The worker's old thread is gone, so this result proves a fresh thread with the same name
        // was started and is alive again.
        assertEquals("second", worker.postAndWait(() -> "second", 2000));
        assertTrue(threadAlive("worker-idle"));
    }
}
