/*
 * Runs submitted commands one at a time on a wrapped executor. Each command is wrapped together
 * with this executor and queued, and only the head of the queue is handed on and recorded in
 * active. While a command is active, later ones wait in the queue until scheduleNext is called
 * again. The kind value picks between two variants, which differ in wrapper class, null checks and
 * where the lock is taken.
 */
package app.work.core;

import app.channel.BackgroundTask;

import kotlin.jvm.internal.Intrinsics;

import runnables.BoundRunnable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class SerialExecutor implements Executor {
    /**
     * Command most recently handed to the wrapped executor; null means the queue was empty at the
     * last scheduleNext.
     */
    public Runnable active;
    public final int kind;
    public final Executor executor;
    public final ArrayDeque tasks;
    public final Object lock;

    public SerialExecutor(Executor executor, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                // Only kind 1 rejects a null executor at construction; other kinds store it as
                // given.
                Intrinsics.checkNotNullParameter(executor, "executor");
                this.executor = executor;
                this.tasks = new ArrayDeque();
                this.lock = new Object();
                return;
            default:
                this.executor = executor;
                this.tasks = new ArrayDeque();
                this.lock = new Object();
                return;
        }
    }

    public final void scheduleNext() {
        switch (this.kind) {
            // Kind 0 polls without taking the lock itself; when called from execute, the caller
            // already holds it.
            case 0:
                Runnable next = (Runnable) this.tasks.poll();
                this.active = next;
                if (next != null) {
                    this.executor.execute(next);
                    return;
                }
                return;
            default:
                synchronized (this.lock) {
                    Runnable nextTask = (Runnable) this.tasks.poll();
                    this.active = nextTask;
                    if (nextTask != null) {
                        this.executor.execute(nextTask);
                    }
                }
                return;
        }
    }

    @Override
    public final void execute(Runnable command) {
        switch (this.kind) {
            case 0:
                synchronized (this.lock) {
                    this.tasks.add(new BoundRunnable(this, command, 11, false));
                    // A command starts immediately only when nothing is active. For example, with
                    // one command running, a second is queued and active stays unchanged.
                    if (this.active == null) {
                        scheduleNext();
                    }
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(command, "command");
                synchronized (this.lock) {
                    this.tasks.offer(new BackgroundTask(command, 11, this));
                    if (this.active == null) {
                        scheduleNext();
                    }
                }
                return;
        }
    }
}
