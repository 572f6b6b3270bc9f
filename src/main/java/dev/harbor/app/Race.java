package dev.harbor.app;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A first-success gather: attempts start one at a time on the executor, a new
 * one once the stagger has passed or every started one has failed. The first
 * non-null result wins; later successful results are handed to the drop
 * callback. If every attempt fails, Lost carries all their reasons.
 */
final class Race {
    private Race() {}

    /** Receives a successful result that lost the race. */
    interface Drop<T> { void drop(T v); }

    /** One attempt, run on its own worker. */
    interface Try<T> { T run(int family) throws IOException; }

    /** Every attempt failed; carries the individual reasons. */
    static final class Lost extends IOException {
        final List<IOException> errors;
        Lost(List<IOException> errors) {
            super(errors.isEmpty() ? "no address" : errors.get(errors.size() - 1).getMessage(),
                  errors.isEmpty() ? null : errors.get(errors.size() - 1));
            this.errors = errors;
        }
    }

    /**
     * Runs up to {@code families} attempts and returns the first usable value.
     * A new attempt starts after {@code staggerMs} with no result, or right
     * away once all started attempts have failed. Any value that arrives after
     * the winner, or after the wait was given up, is handed to {@code drop}.
     */
    @SuppressWarnings("unchecked")
    static <T> T first(int families, long staggerMs, Executor pool,
                       Try<T> family, Drop<T> drop) throws IOException {
        // Zero attempts fail at once with the message "no address" and no cause.
        if (families <= 0) throw new Lost(new ArrayList<IOException>());
        Object lock = new Object();
        // One-element arrays let the worker lambdas change shared state. They are read and written
        // only under lock.
        Object[] result = new Object[] { null };
        IOException[] errs = new IOException[families];
        boolean[] gone = new boolean[] { false };
        int[] failed = new int[] { 0 };
        int launched = 0;
        long last = 0;
        synchronized (lock) {
            while (true) {
                if (result[0] != null) break;
                if (failed[0] == families) break;
                long now = System.nanoTime() / 1_000_000;
                // Launch when nothing has started yet, when every started attempt has failed, or
                // when the stagger has passed since the last launch.
                if (launched < families &&
                        (launched == 0 || failed[0] == launched
                         || now - last >= staggerMs)) {
                    // Capturing idx gives each attempt its own errs slot and family number.
                    final int idx = launched++;
                    last = now;
                    pool.execute(() -> {
                        T got = null;
                        IOException err = null;
                        try {
                            got = family.run(idx);
                        } catch (IOException e) {
                            err = e;
                            got = null;
                        } catch (RuntimeException e) {
                            // Without this wrap, a runtime failure would never count in failed.
                            // The caller, which waits without a timeout once all attempts are
                            // launched, could then wait forever.
                            err = new IOException(String.valueOf(e.getMessage()), e);
                            got = null;
                        }
                        boolean first = false;
                        synchronized (lock) {
                            if (err != null || got == null) {
                                // A null result counts as a failure.
                                errs[idx] = err != null ? err : new IOException("no connection");
                                failed[0]++;
                            } else if (result[0] == null && !gone[0]) {
                                result[0] = got;
                                first = true;
                            }
                            lock.notifyAll();
                        }
                        // drop runs outside the lock, so a slow callback cannot stall the other
                        // attempts or the caller.
                        if (got != null && !first) drop.drop(got);
                    });
                    continue;
                }
                try {
                    // wait(0) blocks until notified. Every attempt notifies when it finishes.
                    long wait = launched < families
                            ? Math.max(1, staggerMs - (now - last)) : 0;
                    lock.wait(wait);
                } catch (InterruptedException e) {
                    // Setting gone sends any success that arrives after the interrupt to drop.
                    gone[0] = true;
                    throw new InterruptedIOException("interrupted");
                }
            }
            // Set before returning, so a result that arrives later is dropped rather than stored.
            gone[0] = true;
            if (result[0] != null) return (T) result[0];
            List<IOException> all = new ArrayList<IOException>();
            for (int i = 0; i < families; i++)
                if (errs[i] != null) all.add(errs[i]);
            throw new Lost(all);
        }
    }
}
