/*
 * Hands a single value to a Reactive Streams subscriber once the value is present and the
 * subscriber has requested, using the inherited AtomicInteger as its state. emit and request race
 * through compareAndSet: whichever arrives second sees the other's mark (1 for value first, 2 for
 * request first), signals onNext then onComplete, and leaves 3. After requestFusion accepts ASYNC
 * the state is 8: emit stores the value, sets 16 and signals onNext, and poll takes the value and
 * leaves 32. cancel writes 4, which blocks later delivery and suppresses onComplete after an
 * onNext already under way.
 */
package rx.subscriptions;

import io.reactivex.internal.subscriptions.SubscriptionHelper;
import org.reactivestreams.Subscriber;

/**
 * Represents a subscription that signals a single value once it is
 * both available and requested.
 */
public abstract class DeferredScalarSubscription extends IntQueueBase {
    protected final Subscriber downstream;

    protected Object value;

    public DeferredScalarSubscription(Subscriber downstream) {
        this.downstream = downstream;
    }

    @Override
    public void cancel() {
        set(4);
        value = null;
    }

    @Override
    public final void clear() {
        lazySet(32);
        value = null;
    }

    /**
     * Signal the single boxed value.
     * @param v the value to signal
     */
    public final void emit(Object v) {
        for (;;) {
            int state = get();
            if (state == 8) {
                value = v;
                lazySet(16);
                Subscriber downstream = this.downstream;
                downstream.onNext(v);
                if (get() != 4) {
                    downstream.onComplete();
                    return;
                }
                return;
            } else if ((state & (~2)) != 0) {
                return;
            } else {
                if (state == 2) {
                    lazySet(3);
                    Subscriber downstream = this.downstream;
                    downstream.onNext(v);
                    if (get() != 4) {
                        downstream.onComplete();
                        return;
                    }
                    return;
                }

                // The value is stored before 1 is published, so a request that reads 1 finds it.
                // If the CAS fails, the state is re-read, and a cancel clears the value.
                value = v;
                if (compareAndSet(0, 1)) {
                    break;
                }

                state = get();
                if (state == 4) {
                    value = null;
                    return;
                }
            }
        }
    }

    @Override
    public final int requestFusion(int requestedMode) {
        // Only asynchronous fusion is granted. A request for SYNC alone gets NONE.
        if ((requestedMode & ASYNC) != 0) {
            lazySet(8);
            return ASYNC;
        }

        return NONE;
    }

    @Override
    public final boolean isEmpty() {
        // Only state 16 holds a value ready for poll.
        return get() != 16;
    }

    @Override
    public final void request(long n) {
        if (SubscriptionHelper.validate(n)) {
            for (;;) {
                int state = get();
                // Returns on any state other than 0 and 1: already requested, delivered, cancelled
                // or fused.
                if ((state & ~1) != 0) {
                    return;
                }
                if (state == 1) {
                    // The CAS from 1 to 3 lets only one requester deliver the stored value.
                    if (compareAndSet(1, 3)) {
                        Object v = this.value;
                        if (v != null) {
                            this.value = null;

                            Subscriber downstream = this.downstream;
                            downstream.onNext(v);
                            if (get() != 4) {
                                downstream.onComplete();
                                return;
                            }
                        }
                    }
                    return;
                }

                if (compareAndSet(0, 2)) {
                    break;
                }
            }
        }
    }

    @Override
    public final Object poll() {
        if (get() == 16) {
            lazySet(32);
            Object v = this.value;
            this.value = null;
            return v;
        }
        return null;
    }

}
