/*
 * Base for queue-fused subscriptions that keep their state in the inherited AtomicLong. Both offer
 * overloads are final and always throw UnsupportedOperationException, so subclasses cannot accept
 * offered values.
 */
package rx.subscriptions;

import io.reactivex.internal.fuseable.QueueSubscription;

import java.util.concurrent.atomic.AtomicLong;

public abstract class LongQueueBase extends AtomicLong implements QueueSubscription {

    @Override
    public final boolean offer(Object e) {
        // should not be called
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public final boolean offer(Object v1, Object v2) {
        // should not be called
        throw new UnsupportedOperationException("Should not be called!");
    }
}
