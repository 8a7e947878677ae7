/*
 * Base class for Flowable operators that hold an upstream source, rejecting a null source.
 */
package ads.source;

abstract class SourceWrapper extends io.reactivex.Flowable {
    protected final io.reactivex.Flowable source;

    SourceWrapper(io.reactivex.Flowable source) {
        this.source = io.reactivex.internal.functions.ObjectHelper.requireNonNull(source, "source is null");
    }
}
