/*
 * Runs callables on a background HandlerThread and hands their results back, either asynchronously
 * to the caller's thread or by blocking the caller until a timeout. Both postAndReply and
 * postAndWait queue their work through post, which creates the thread and handler under the shared
 * lock. Each executed runnable re-arms the idle quit message, and onDestruction tears the thread
 * down when that message fires. The lock guards thread, handler and generation, which both caller
 * threads and the worker thread read and replace.
 */
package android.support.v4.provider;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs work on a HandlerThread that starts lazily and quits after destructAfterMillis ms of
 * idleness. Message 0 is the idle-quit check and message 1 carries a Runnable.
 */
public class SelfDestructiveThread {
    /**
     * Runs on the worker thread and dispatches on msg.what; returning true marks each message as
     * handled, including any with an unknown what.
     */
    private Handler.Callback callback;
    private final int destructAfterMillis;
    private Handler handler;
    private HandlerThread thread;
    private final Object lock;
    /**
     * Incremented each time a new thread is started; this class never reads it.
     */
    private int generation;
    private final String threadName;
    private final int priority;

    /**
     * Nothing starts here: the first post creates the thread, and delayMillis becomes the idle
     * time before the thread quits.
     */
    public SelfDestructiveThread(String threadName, int threadPriority, int delayMillis) {
        this.lock = new Object();
        this.callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        SelfDestructiveThread.this.onDestruction();
                        break;
                    case 1:
                        SelfDestructiveThread.this.onInvokeRunnable((Runnable) msg.obj);
                        break;
                }
                return true;
            }
        };
        this.threadName = threadName;
        this.priority = threadPriority;
        this.destructAfterMillis = delayMillis;
        this.generation = 0;
    }

    /**
     * Starts the thread on first use, with generation counting the starts. Any pending quit is
     * cancelled before queuing. Holding the lock keeps onDestruction() from tearing down the
     * handler mid-post.
     */
    private void post(Runnable runnable) {
        synchronized (this.lock) {
            if (this.thread == null) {
                this.thread = new HandlerThread(this.threadName, this.priority);
                this.thread.start();
                this.handler = new Handler(this.thread.getLooper(), this.callback);
                this.generation++;
            }
            this.handler.removeMessages(0);
            this.handler.sendMessage(this.handler.obtainMessage(1, runnable));
        }
    }

    public <T> void postAndReply(final Callable<T> callable, final ReplyCallback<T> callback) {
        // The reply Handler is built on the calling thread, so that thread must have a Looper, and
        // callback.onReply runs on it.
        final Handler handler = new Handler();
        post(new Runnable() {
            @Override
            public void run() {
                // Stays null when call() throws, so onReply then receives null.
                T result = null;
                try {
                    result = callable.call();
                } catch (Exception e) {
                }
                final T res = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReply(res);
                    }
                });
            }
        });
    }

    /**
     * Blocks the caller until the callable finishes on the worker thread or timeoutMillis elapses;
     * if the callable throws, the return value is null.
     */
    public <T> T postAndWait(final Callable<T> callable, int timeoutMillis) throws InterruptedException {
        final ReentrantLock lock = new ReentrantLock();
        final Condition cond = lock.newCondition();
        final AtomicReference<T> result = new AtomicReference<>();
        // The flag lets the caller notice a signal that fired before it began waiting, since a
        // signal sent before await is not remembered.
        final AtomicBoolean waitingForResult = new AtomicBoolean(true);
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(callable.call());
                } catch (Exception e) {
                }
                // The flag is set and the signal sent under the caller's lock, so the caller
                // cannot check the flag and then miss the signal.
                lock.lock();
                try {
                    waitingForResult.set(false);
                    cond.signal();
                } finally {
                    lock.unlock();
                }
            }
        });
        lock.lock();
        try {
            // If the worker finished before the caller got the lock, the result is returned
            // without waiting.
            if (waitingForResult.get()) {
                // For example, 500 ms becomes 500,000,000 ns, and each awaitNanos call returns
                // what is left of that budget.
                long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
                do {
                    try {
                        timeoutNanos = cond.awaitNanos(timeoutNanos);
                    } catch (InterruptedException e) {
                    }
                    if (!waitingForResult.get()) {
                        return result.get();
                    }
                } while (timeoutNanos > 0);
                // Reports a timeout as InterruptedException("timeout"); the queued runnable may
                // still run later, and its result is then dropped.
                throw new InterruptedException("timeout");
            }
            return result.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * After each task the quit check is re-armed for destructAfterMillis ms later.
     */
    private void onInvokeRunnable(Runnable runnable) {
        runnable.run();
        synchronized (this.lock) {
            // Removing the old message first keeps at most one quit check pending, so each task
            // pushes the deadline back; with 10000 ms, a task ending at time t moves the check to
            // t + 10 s.
            this.handler.removeMessages(0);
            this.handler.sendMessageDelayed(this.handler.obtainMessage(0), this.destructAfterMillis);
        }
    }

    /**
     * Quits only if no task is queued. A later post(Runnable) restarts the thread.
     */
    private void onDestruction() {
        synchronized (this.lock) {
            if (!this.handler.hasMessages(1)) {
                // Clearing both fields under the lock makes the next post build a fresh thread and
                // handler.
                this.thread.quit();
                this.thread = null;
                this.handler = null;
            }
        }
    }

    public interface ReplyCallback<T> {
        void onReply(T result);
    }
}
