/*
 * Stores Record entries in the "artcache" SharedPreferences file, each as a space-separated string
 * of path, updatedAt and createdAt, plus a trailing " p" when the record is enabled. save writes
 * that string and parseEntry reads it back. load also refreshes the timestamp of unsynced entries.
 * purgeExpired removes stale directories and the entries that point to them. listActive returns
 * only entries whose updatedAt is exactly 1, sorted by createdAt with the newest first.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import app.article.Article;
import app.article.Record;

public class CacheManager {
    private final SharedPreferences prefs;

    public CacheManager(Context ctx) {
        prefs = ctx.getSharedPreferences("artcache", Context.MODE_PRIVATE);
    }

    /**
     * For example, "/d 1000 500" parses to dir "/d", updatedAt 1000, createdAt 500 and synced
     * false, and any fourth token makes synced true; fewer than three tokens or a non-numeric
     * timestamp returns null.
     */
    private Record parseEntry(String key, String value) {
        if (value == null)
            return null;

        try {
            String[] parts = value.split(" ");
            String dir = parts[0];
            long updatedAt = Long.decode(parts[1]);
            long createdAt = Long.decode(parts[2]);
            boolean synced = parts.length > 3;

            return new Record(key, dir, updatedAt, createdAt, synced);
        } catch (Exception er) {
            return null;
        }
    }

    private Record parseMapEntry(Map.Entry e) {
        try {
            return parseEntry((String) e.getKey(), e.getValue().toString());
        } catch (Exception e1) {
            return null;
        }
    }

    private Record parseActiveEntry(Map.Entry e) {
        try {
            String title = (String) e.getKey();
            String[] parts = e.getValue().toString().split(" ");
            String dir = parts[0];
            long updatedAt = Long.decode(parts[1]);
            long createdAt = Long.decode(parts[2]);
            boolean synced = parts.length > 3;

            // Any other updatedAt value, or a malformed value, falls through and returns null.
            if (updatedAt == 1L)
                return new Record(title, dir, updatedAt, createdAt, synced);
        } catch (Exception er) {
        }

        return null;
    }

    private void removeEntry(String key) {
        prefs.edit().remove(key).apply();
    }

    public void save(Record cache) {
        String key = cache.getLabel();
        String data = cache.getPath() + " " + cache.getUpdatedAt() + " " + cache.getCreatedAt();
        if (cache.isEnabled())
            data += " p";

        prefs.edit().putString(key, data).apply();
    }

    public void purgeExpired() {
        long now = System.currentTimeMillis();
        Map<String, ?> all = prefs.getAll();
        SharedPreferences.Editor ed = prefs.edit();

        for (Map.Entry e : all.entrySet()) {
            Record cache = parseMapEntry(e);
            if (cache != null) {
                try {
                    File dir = new File(cache.getPath());
                    // entries not updated for five days are deleted unless synced
                    if (!cache.isSynced()) {
                        // 432000000 ms is five days, and the test is strict: with updatedAt 0 and
                        // now 432000001 the directory is deleted, but with now 432000000 it is
                        // kept.
                        if (now - cache.getUpdatedAt() > 432000000L) {
                            if (dir.exists()) {
                                dir.delete();
                            }
                        }
                    }
                    // If the delete failed, for example on a non-empty directory, the directory
                    // still exists, so the entry is kept and retried on the next purge.
                    if (!dir.exists()) {
                        ed.remove((String) e.getKey());
                    }
                } catch (Exception e1) {
                }
            } else {
                // Values that fail to parse are dropped from the store.
                ed.remove((String) e.getKey());
            }
        }
        // All removals go through one editor and are committed once, after the loop over the
        // getAll snapshot.
        ed.apply();
    }

    public Record load(String key) {
        String value = prefs.getString(key, null);
        Record cache = parseEntry(key, value);
        // Reading an unsynced entry stamps it with the current time and saves it back, so entries
        // that are still being read never pass the five-day limit in purgeExpired.
        if ((cache != null) && !cache.isSynced()) {
            cache.setUpdatedAt(System.currentTimeMillis());
            save(cache);
        }

        return cache;
    }

    public Record loadFor(Article article) {
        return load(article.getIdText());
    }

    public ArrayList listActive() {
        List values = new ArrayList();
        Map<String, ?> all = prefs.getAll();

        for (Map.Entry e : all.entrySet())
            try {
                Record cache = parseActiveEntry(e);
                if (cache != null)
                    values.add(cache);
            } catch (Exception er) {
            }

        values.sort(Comparator.comparingLong(Record::getCreatedAt).reversed());
        return new ArrayList(values);
    }

    public void delete(Record cache) {
        removeEntry(cache.getLabel());
    }
}
