package rx.subscriptions;

import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.fuseable.QueueSubscription;
import org.reactivestreams.Subscriber;

/**
 * An empty subscription singleton enum that can be used to complete a subscriber immediately.
 */
public enum SingletonEmptySubscription implements QueueSubscription {
    /**
     * Stateless, so one shared instance serves every subscriber.
     */
    INSTANCE;

    public static void complete(Subscriber t) {
        // onSubscribe must precede the terminal signal, as Reactive Streams requires.
        t.onSubscribe(INSTANCE);
        t.onComplete();
    }

    public static void error(Throwable e, Subscriber t) {
        t.onSubscribe(INSTANCE);
        t.onError(e);
    }

    @Override
    public void request(long n) {
        // Only reports an invalid amount; there is nothing to emit.
        SubscriptionHelper.validate(n);
    }

    @Override
    public void cancel() {
        // no op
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
        return null;      // always empty
    }

    @Override
    public boolean isEmpty() {
        return true;      // always empty
    }

    @Override
    public void clear() {
        // nothing to clear
    }

    @Override
    public int requestFusion(int mode) {
        // Only the bit-2 mode is granted. Since poll is always null, a fused consumer sees only
        // the terminal signal.
        return mode & ASYNC;
    }

    @Override public String toString() { return "EmptySubscription"; }

}
