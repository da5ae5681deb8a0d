/*
 * Tests Worker, which runs posted tasks on its own background thread. Recorder tasks log their
 * setup, execution and finish into one list, while Blocker holds the thread on a latch so later
 * posts pile up in the queue. drain then idles the Robolectric main looper until the queue is
 * empty and no task is executing. The tests cover order by priority, reposting, cancelling by task
 * or id, interrupting a running task, the pool behind obtain and release, and both ways of
 * closing.
 */
package com.sonyericsson.advancedwidget.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
    /**
     * Synchronized because tasks append from the worker's thread while the test reads the list on
     * the main thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final CountDownLatch gate = new CountDownLatch(1);
    private final Worker worker = new Worker(10);

    /** Records its setup, execution and finish. */
    private class Recorder extends Worker.Task {
        Recorder(String name) {
            super(name);
        }

        @Override
        public void onSetup() {
            events.add("setup " + mName);
        }

        @Override
        public void onExecute() {
            events.add(mName);
        }

        @Override
        public void onFinish() {
            events.add("finish " + mName);
        }
    }

    /** Holds the worker's thread until the gate opens. */
    private class Blocker extends Recorder {
        Blocker() {
            super("blocker");
        }

        @Override
        public void onExecute() {
            try {
                gate.await(5, TimeUnit.SECONDS);
                events.add("blocker");
            } catch (InterruptedException e) {
                events.add("interrupted");
            }
        }
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a still-blocked Blocker return, so close does not leave a
        // thread waiting out the 5 seconds.
        gate.countDown();
        worker.close();
    }

    /** Lets the worker run everything it has, delivering finishes on the main thread. */
    private void drain(Worker w) throws InterruptedException {
        // The main looper must be idled here, or the finishes posted to it would never run.
        // Waiting stops only when nothing is queued or executing, with a 5-second limit.
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            if (System.currentTimeMillis() > end) {
                fail("The worker did not finish");
            }
        } while (!w.isQueueEmpty() || w.mExecutingTask != null);
    }

    /**
     * Keeps just the onExecute entries, which are the bare task names, in the order they ran.
     */
    private List<String> executed() {
        List<String> names = new ArrayList<String>();
        for (String event : events) {
            if (!event.startsWith("setup") && !event.startsWith("finish")) {
                names.add(event);
            }
        }
        return names;
    }

    @Test
    public void runsTasksByPriorityThenPostOrder() throws Exception {
        // Blocker occupies the thread while the other four queue. Priority 5 runs before 0, and
        // tasks of equal priority run in post order, which gives b, d, a, c.
        worker.post(new Blocker());
        worker.post(new Recorder("a"), 0);
        worker.post(new Recorder("b"), 5);
        worker.post(new Recorder("c"), 0);
        worker.post(new Recorder("d"), 5);
        gate.countDown();
        drain(worker);

        assertEquals(asList("blocker", "b", "d", "a", "c"), executed());

        // A queued task posted again takes its new priority and place in post order.
        events.clear();
        worker.post(new Recorder("busy"));
        Recorder xray = new Recorder("xray");
        Recorder zulu = new Recorder("zulu");
        worker.post(xray, 1);
        worker.post(new Recorder("yankee"), 1);
        worker.post(zulu, 1);
        // Posting zulu again with priority 8 moves it to the front. Reposting xray puts it after
        // yankee, and each task still runs once.
        worker.post(zulu, 8);
        worker.postOnMainThread(xray, 1);
        drain(worker);
        assertEquals(asList("busy", "zulu", "yankee", "xray"), executed());
    }

    @Test
    public void cancelledTasksAreSkipped() throws Exception {
        worker.post(new Blocker());
        Recorder queued = new Recorder("queued");
        Recorder tagged = new Recorder("tagged");
        tagged.setId("tag");
        worker.post(queued);
        worker.post(tagged);
        worker.post(new Recorder("kept"));
        // queued is cancelled as an object and tagged by its id; neither runs, and a task
        // cancelled while queued gets no onFinish.
        worker.cancel(queued);
        worker.cancel("tag");
        gate.countDown();
        drain(worker);
        assertEquals(asList("blocker", "kept"), executed());
        assertFalse(events.contains("finish queued"));

        // Cancelled once started: onExecute is skipped, onFinish still comes.
        events.clear();
        Recorder started = new Recorder("started");
        worker.postOnMainThread(started);
        worker.cancel(started);
        drain(worker);
        // onSetup and onFinish still come, but onExecute is skipped.
        assertEquals(asList("setup started", "finish started"), events);
    }

    @Test
    public void cancelInterruptsARunningTaskPostedSo() throws Exception {
        Blocker blocker = new Blocker();
        // The true flag is what lets cancel interrupt the task. The loop waits until the thread
        // sits in gate.await, so the cancel lands during onExecute and shows up as interrupted,
        // not as a skipped start.
        worker.post(blocker, true);
        while (!worker.mBackgroundThread.getState().equals(Thread.State.TIMED_WAITING)) {
            Thread.sleep(5);
        }
        worker.cancel(blocker);
        drain(worker);
        assertEquals(asList("setup blocker", "interrupted", "finish blocker"), events);
    }

    @Test
    public void poolHandsBackReleasedWorkersOfThePriority() {
        Worker first = Worker.obtain(3);
        Worker.release(first);
        // A released worker is handed back to the next obtain with the same priority.
        assertSame(first, Worker.obtain(3));
        Worker.release(first);
        Worker other = Worker.obtain(4);
        // The worker released for 3 is not given out for 4. other never goes back to the pool, so
        // it is closed by hand.
        assertNotSame(first, other);
        Worker.clearPool();
        other.close();
        // After clearPool, obtain builds a new worker.
        assertNotSame(first, Worker.obtain(3));
    }

    @Test
    public void closeWhenEmptyEndsTheThreadOnceTheQueueDrains() throws Exception {
        worker.post(new Blocker());
        worker.post(new Recorder("last"));
        worker.closeWhenEmpty();
        // The thread stays alive while work remains.
        assertTrue(worker.mBackgroundThread.isAlive());
        gate.countDown();
        drain(worker);
        worker.mBackgroundThread.join(2000);
        assertFalse(worker.mBackgroundThread.isAlive());
        assertEquals(asList("blocker", "last"), executed());

        // close() lets the task already handed to the thread run and finish, then ends the
        // thread; the queued one never starts.
        events.clear();
        CountDownLatch hold = new CountDownLatch(1);
        Worker closed = new Worker(10);
        // A bare runnable on the thread's own handler holds the thread, so both tasks are posted
        // while it is busy and close is called before either starts.
        closed.mBackgroundThreadHandler.post(() -> {
            try {
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                events.add("interrupted");
            }
        });
        closed.post(new Recorder("handed"));
        closed.post(new Recorder("dropped"));
        closed.close();
        hold.countDown();
        long end = System.currentTimeMillis() + 2000;
        while (closed.mBackgroundThread.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse(closed.mBackgroundThread.isAlive());
        assertEquals(asList("setup handed", "handed", "finish handed"), events);
    }
}
