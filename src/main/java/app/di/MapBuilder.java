package app.di;

import java.util.Collections;

public final class MapBuilder {


    private final java.util.Map entries;

    private MapBuilder(int size_) {
        this.entries = MapFactory.create(size_);
    }

    public static MapBuilder withCapacity(int size_) {
        return new MapBuilder(size_);
    }

    public java.util.Map build() {
        // An empty build returns the shared empty map. Otherwise the result is a read-only view,
        // so later put calls show through it.
        return this.entries.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(this.entries);
    }

    public MapBuilder put(Object key, Object instance) {
        this.entries.put(key, instance);
        return this;
    }
}
