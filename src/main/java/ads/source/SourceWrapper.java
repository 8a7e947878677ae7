package ads.source;

abstract class SourceWrapper extends reactive.Source {
    protected final reactive.Source source;

    SourceWrapper(reactive.Source source) {
        // A null source fails here, so subclasses may use source without checks.
        this.source = (reactive.Source) internal.ObjectChecks.requireNonNull(source, "source is null");
    }
}
