package com.minonex.liao.kline2;

import java.util.ArrayDeque;

/**
 * Runs one GATT operation at a time: queueRunnable runs at once when nothing is pending, issue()
 * runs the next one after a completion callback, flush() drops all that wait.
 */
public class WriteQueue {
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean busy;

    public void queueRunnable(Runnable runnable) {
        synchronized (this) {
            if (busy) {
                queue.add(runnable);
                return;
            }
            busy = true;
        }
        runnable.run();
    }

    public void issue() {
        Runnable next;
        synchronized (this) {
            next = queue.poll();
            busy = next != null;
        }
        if (next != null) next.run();
    }

    public synchronized void flush() {
        queue.clear();
        busy = false;
    }
}
