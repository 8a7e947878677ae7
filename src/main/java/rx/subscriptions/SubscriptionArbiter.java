package rx.subscriptions;

import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.BackpressureHelper;
import org.reactivestreams.Subscription;
import io.reactivex.internal.functions.ObjectHelper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Arbitrates requests and cancellation between Subscriptions.
 * <p>
 * Use the {@link #setSubscription} method to switch to a new {@code Subscription}
 * instance; the previous one gets cancelled.
 * <p>
 * Note that calling {@link #cancel} will cancel the current Subscription
 * instance set via {@link #setSubscription} and any pending one.
 */
public abstract class SubscriptionArbiter extends AtomicInteger implements Subscription {

    /** The current subscription. */
    Subscription upstream;
    /** The current requested amount. */
    long requested;

    /**
     * The inherited int counts pending drain work. upstream and requested are only touched by the
     * thread that moved it up from 0.
     */
    volatile boolean cancelled;

    final AtomicReference pendingSubscription = new AtomicReference();

    final AtomicLong pendingRequests = new AtomicLong();

    final AtomicLong pendingProduced = new AtomicLong();
    /** Once set, request and produced accounting stops, e.g. when the requested amount became unbounded. */
    protected boolean unbounded;

    final void tryDrain() {
        // Only the thread that raises the counter from 0 drains. Others leave their updates in the
        // pending fields for it to pick up.
        if (getAndIncrement() != 0) {
            return;
        }

        drainLoop();
    }

    @Override
    public void cancel() {
        if (!cancelled) {
            cancelled = true;
            tryDrain();
        }
    }

    final void drainLoop() {
        int missed = 1;

        long requestAmount = 0L;
        Subscription requestTarget = null;

        for (;;) {

            Subscription ps = (Subscription)pendingSubscription.get();
            if (ps != null) {
                // getAndSet only when non-empty, to avoid needless atomic writes.
                ps = (Subscription)pendingSubscription.getAndSet(null);
            }

            long pr = pendingRequests.get();
            if (pr != 0L) {
                pr = pendingRequests.getAndSet(0L);
            }

            long pp = pendingProduced.get();
            if (pp != 0L) {
                pp = pendingProduced.getAndSet(0L);
            }

            Subscription a = upstream;

            if (cancelled) {
                if (a != null) {
                    // Both the current and the still-pending subscription are cancelled.
                    a.cancel();
                    upstream = null;
                }
                if (ps != null) {
                    ps.cancel();
                }
            } else {
                long r = requested;
                // Once unbounded, requested stays Long.MAX_VALUE and produced is ignored.
                if (r != Long.MAX_VALUE) {
                    r = BackpressureHelper.addCap(r, pr);
                    if (r != Long.MAX_VALUE) {
                        r = r - pp;
                        // More produced than requested is reported and clamped: requested 5, pr 3,
                        // pp 10 gives -2, which becomes 0.
                        if (r < 0) {
                            SubscriptionHelper.reportMoreProduced(r);
                            r = 0;
                        }
                    }
                    requested = r;
                }

                if (ps != null) {
                    if (a != null) {
                        a.cancel();
                    }

                    upstream = ps;

                    // A new upstream is asked for the whole outstanding amount. An existing one is
                    // asked only for the newly added pr.
                    if (r != 0L) {
                        requestAmount = BackpressureHelper.addCap(requestAmount, r);
                        requestTarget = ps;
                    }
                } else if (a != null && pr != 0L) {
                    requestAmount = BackpressureHelper.addCap(requestAmount, pr);
                    requestTarget = a;
                }
            }

            // Subtracting the handled count lets increments made meanwhile force another pass.
            missed = addAndGet(-missed);
            if (missed == 0) {
                break;
            }
        }

        if (requestAmount != 0L) {
            // Issued after the loop so upstream is called once, with the merged amount.
            requestTarget.request(requestAmount);
        }
    }

    /**
     * Returns whether request and produced accounting has stopped.
     */
    public final boolean isUnbounded() {
        return unbounded;
    }

    /**
     * Call this method when a value has been emitted to the current Subscriber
     * to reduce the current requested amount.
     * @param n the number of values emitted, positive (not verified)
     */
    public final void produced(long n) {
        if (unbounded) {
            return;
        }
        // fast path: we are the successful adder from 0 to 1
        if (get() == 0 && compareAndSet(0, 1)) {
            long r = requested;

            if (r != Long.MAX_VALUE) {
                r = r - n;
                if (r < 0) {
                    SubscriptionHelper.reportMoreProduced(r);
                    r = 0;
                }
                requested = r;
            }

            // Non-zero means other threads queued work meanwhile, so it is drained here.
            if (decrementAndGet() == 0) {
                return;
            }

            drainLoop();

            return;
        }

        // Slow path: the amount is recorded for the active drainer.
        BackpressureHelper.add(pendingProduced, n);
        tryDrain();
    }

    /**
     * Call this method to set a new {@link Subscription} object. It replaces
     * and cancels the current {@code Subscription}.
     * @param s the new Subscription instance representing the current upstream
     */
    public final void setSubscription(Subscription s) {
        if (cancelled) {
            // After cancel, any new subscription is cancelled at once.
            s.cancel();
            return;
        }

        ObjectHelper.requireNonNull(s, "s is null");

        // fast path: we are the successful adder from 0 to 1
        if (get() == 0 && compareAndSet(0, 1)) {
            Subscription a = upstream;
            if (a != null) {
                a.cancel();
            }

            upstream = s;

            long r = requested;

            if (decrementAndGet() != 0) {
                drainLoop();
            }

            if (r != 0L) {
                // Asked outside the drained section so upstream can emit synchronously without
                // blocking other updates.
                s.request(r);
            }

            return;
        }

        // A pending subscription replaced before it was installed is cancelled.
        Subscription a = (Subscription)pendingSubscription.getAndSet(s);
        if (a != null) {
            a.cancel();
        }
        tryDrain();
    }

    /**
     * Requests a non-negative amount from the current {@link Subscription} object
     * or adds to the pending amount of a subsequent Subscription.
     * @param n the request amount, positive (verified)
     */
    @Override
    public final void request(long n) {
        if (SubscriptionHelper.validate(n)) {
            // After requested reaches Long.MAX_VALUE, further requests are dropped because
            // upstream is already unbounded.
            if (unbounded) {
                return;
            }

            // fast path: we are the successful adder from 0 to 1
            if (get() == 0 && compareAndSet(0, 1)) {
                long r = requested;
                if (r != Long.MAX_VALUE) {
                    r = BackpressureHelper.addCap(r, n);
                    if (r == Long.MAX_VALUE) {
                        unbounded = true;
                    }
                    requested = r;
                }

                Subscription a = upstream;

                if (decrementAndGet() != 0) {
                    drainLoop();
                }

                if (a != null) { // forward the request outside the loop
                    // Only n is forwarded. Without an upstream, the amount stays in requested and
                    // is asked of the next subscription.
                    a.request(n);
                }

                return;
            }

            BackpressureHelper.add(pendingRequests, n);
            tryDrain();
        }
    }
}
