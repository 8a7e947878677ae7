package app.di;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backing maps for MapBuilder: insertion order is kept, sized so the expected entries fit
 * without rehashing.
 */
final class MapFactory {

    private MapFactory() {
    }

    static Map create(int expectedSize) {
        int capacity = expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1.0f);
        return new LinkedHashMap(capacity);
    }
}
