package android.support.v4.d;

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
 * Runs work on a HandlerThread that starts lazily and quits after f_2 ms of idleness. Message 0 is
 * the idle-quit check and message 1 carries a Runnable.
 */
public class f {
    private Handler.Callback e;
    private final int f_2;
    private Handler c;
    private HandlerThread b;
    private final Object a;
    private int d;
    private final String h;
    private final int g;

    public f(String threadName, int threadPriority, int delayMillis) {
        this.a = new Object();
        this.e = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        f.this.a();
                        break;
                    case 1:
                        f.this.b((Runnable) msg.obj);
                        break;
                }
                return true;
            }
        };
        this.h = threadName;
        this.g = threadPriority;
        this.f_2 = delayMillis;
        this.d = 0;
    }

    /**
     * Starts the thread on first use, with d counting the starts. Any pending quit is cancelled
     * before queuing. Holding the lock on a keeps a() from tearing down c mid-post.
     */
    private void a(Runnable runnable) {
        synchronized (this.a) {
            if (this.b == null) {
                this.b = new HandlerThread(this.h, this.g);
                this.b.start();
                this.c = new Handler(this.b.getLooper(), this.e);
                this.d++;
            }
            this.c.removeMessages(0);
            this.c.sendMessage(this.c.obtainMessage(1, runnable));
        }
    }

    /**
     * handler is bound to the calling thread, which therefore needs a Looper, and callback runs
     * there. A callable that throws delivers null.
     */
    public <T> void a(final Callable<T> callable, final a<T> callback) {
        final Handler handler = new Handler();
        a(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    result = callable.call();
                } catch (Exception e) {
                }
                final T res = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.a(res);
                    }
                });
            }
        });
    }

    /**
     * Blocks for up to timeoutMillis. waitingForResult is checked under the lock, so a signal sent
     * before awaitNanos is not lost. Interrupts are swallowed. A timeout throws
     * InterruptedException("timeout"), and a failing callable returns null.
     */
    public <T> T a(final Callable<T> callable, int timeoutMillis) throws InterruptedException {
        final ReentrantLock lock = new ReentrantLock();
        final Condition cond = lock.newCondition();
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicBoolean waitingForResult = new AtomicBoolean(true);
        a(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(callable.call());
                } catch (Exception e) {
                }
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
            if (waitingForResult.get()) {
                long timeoutNanos = TimeUnit.MILLISECONDS.toNanos((long) timeoutMillis);
                do {
                    try {
                        timeoutNanos = cond.awaitNanos(timeoutNanos);
                    } catch (InterruptedException e) {
                    }
                    if (!waitingForResult.get()) {
                        return result.get();
                    }
                } while (timeoutNanos > 0);
                throw new InterruptedException("timeout");
            }
            T t = result.get();
            return t;
        } finally {
            lock.unlock();
        }
    }

    /**
     * After each task the quit check is re-armed for f_2 ms later.
     */
    private void b(Runnable runnable) {
        runnable.run();
        synchronized (this.a) {
            this.c.removeMessages(0);
            this.c.sendMessageDelayed(this.c.obtainMessage(0), (long) this.f_2);
        }
    }

    /**
     * Quits only if no task is queued. A later a(Runnable) restarts the thread.
     */
    private void a() {
        synchronized (this.a) {
            if (!this.c.hasMessages(1)) {
                this.b.quit();
                this.b = null;
                this.c = null;
            }
        }
    }

    public interface a<T> {
        void a(T result);
    }
}
