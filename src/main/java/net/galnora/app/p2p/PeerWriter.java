/*
 * Serializes writes to one peer connection. Up to 32 callers may wait, one runs at a time, and a
 * shared daemon timer runs the close callback if a write lasts longer than timeoutMs. The lock
 * wait uses the same timeout, and the permit, plus the lock when held, is released on every path.
 */
package net.galnora.app.p2p;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class PeerWriter {
    private static final ScheduledThreadPoolExecutor TIMER = new ScheduledThreadPoolExecutor(1,
        runnable -> { Thread thread = new Thread(runnable, "eco-write-deadline"); thread.setDaemon(true); return thread; });
    static { TIMER.setRemoveOnCancelPolicy(true); }
    private final ReentrantLock lock = new ReentrantLock();
    private final Semaphore capacity = new Semaphore(32);
    private final long timeoutMs;
    private final Runnable close;

    public interface Write { void run() throws Exception; }
    public PeerWriter(Runnable close, long timeoutMs) { this.close=close; this.timeoutMs=timeoutMs; }

    public void write(Write action) throws Exception {
        if (!capacity.tryAcquire()) throw new IOException("peer_send_queue_full");
        boolean locked=false;
        try {
            locked=lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS);
            if(!locked) throw new IOException("peer_send_queue_timeout");
            Object gate=new Object(); boolean[] done={false};
            // gate and done make the watchdog and the finally block exclusive. Once done is set,
            // close never runs, and a close already in progress finishes before the write returns.
            ScheduledFuture<?> watchdog=TIMER.schedule(() -> { synchronized(gate){ if(!done[0]) close.run(); } }, timeoutMs, TimeUnit.MILLISECONDS);
            try{action.run();}finally{ synchronized(gate){done[0]=true;} watchdog.cancel(false); }
        }
        finally{
            if(locked)lock.unlock(); capacity.release();
        }
    }
}
