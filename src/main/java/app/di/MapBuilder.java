/*
 * Collects entries into a map from MapFactory, where a repeated key replaces its value; build
 * returns an unmodifiable view, or the shared empty map when nothing was put.
 */
package app.di;

import java.util.Collections;

public final class MapBuilder {


    private final java.util.Map entries;

    private MapBuilder(int expectedSize) {
        this.entries = MapFactory.create(expectedSize);
    }

    public static MapBuilder withCapacity(int expectedSize) {
        return new MapBuilder(expectedSize);
    }

    public java.util.Map build() {
        return this.entries.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(this.entries);
    }

    public MapBuilder put(Object key, Object instance) {
        this.entries.put(key, instance);
        return this;
    }
}
