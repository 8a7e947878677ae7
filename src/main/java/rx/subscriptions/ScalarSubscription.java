/*
 * Delivers one fixed value to a subscriber. In the AtomicInteger state, 0 means not yet delivered,
 * 1 means emitted, polled or cleared, and 2 means cancelled. On a valid request, the CAS from 0 to
 * 1 lets only the first request signal onNext, followed by onComplete unless cancel ran in
 * between. In SYNC fusion the consumer takes the value through poll, which returns it once and
 * then null.
 */
package rx.subscriptions;

import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.fuseable.QueueSubscription;
import org.reactivestreams.Subscriber;

import java.util.concurrent.atomic.AtomicInteger;

public final class ScalarSubscription extends AtomicInteger implements QueueSubscription {

    final Object value;

    final Subscriber downstream;

    public ScalarSubscription(Subscriber downstream, Object value) {
        this.downstream = downstream;
        this.value = value;
    }

    @Override
    public void request(long n) {
        if (SubscriptionHelper.validate(n)) {
            if (compareAndSet(0, 1)) {
                Subscriber downstream = this.downstream;
                downstream.onNext(value);
                if (get() != 2) {
                    downstream.onComplete();
                }
            }
        }
    }

    @Override
    public void cancel() {
        lazySet(2);
    }

    @Override
    public boolean offer(Object e) {
        // should not be called
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public boolean offer(Object v1, Object v2) {
        // should not be called
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public Object poll() {
        if (get() == 0) {
            lazySet(1);
            return value;
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        // Empty once the value has been emitted, polled, cleared or cancelled.
        return get() != 0;
    }

    @Override
    public void clear() {
        lazySet(1);
    }

    @Override
    public int requestFusion(int mode) {
        // Grants SYNC only when it was asked for. Any other mode yields 0, which is NONE.
        return mode & SYNC;
    }

}
