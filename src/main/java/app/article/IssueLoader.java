/*
 * Loads one issue from a local JSON file on a background thread that the constructor starts.
 * parseFile reads the file and builds an optional banner. It takes the first category's articles
 * as the issue's main list and turns the remaining categories into Sections through parseCategory.
 * Results are published through volatile fields, so until loading ends articles reads null and
 * categories reads the initial empty list. Visible categories are counted and indexed by skipping
 * hidden sections in list order.
 */
package app.article;

import android.text.TextUtils;

import cz.dornetix.reflex.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cnc.ApiRequest;

public class IssueLoader {
    private final File file;
    /**
     * Set only when "issue_banner" carries a non-empty url; otherwise it stays null.
     */
    private volatile Banner banner;
    private volatile ArrayList articles;
    private volatile ArrayList categories;
    private ArrayList highlights;
    private ArrayList extras;
    private final String title;

    public IssueLoader(String title, File file) {
        this.categories = new ArrayList();
        this.title = title;
        this.file = file;
        // A new single-thread executor runs each load, so the constructor returns before any field
        // is filled; it is shut down at once, so its thread ends after the load.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::load);
        executor.shutdown();
    }

    /**
     * Returns null for a non-positive id, an empty name or any exception. Called during parseFile,
     * this.categories still holds the previous load's sections, so a reload refreshes those same
     * objects instead of creating new ones.
     */
    private Section parseCategory(JSONObject json) {
        try {
            Section section;
            // Breaking out of this block keeps the matched section in `section` and skips creating
            // a new one.
            lookup: {
                int id = json.optInt("id");
                String name = json.optString("name");
                int hiddenFlag = json.optInt("hidden");
                boolean hidden;
                // Only the exact value 1 hides a section; a missing flag reads as 0, which means
                // visible.
                if (hiddenFlag == 1) {
                    hidden = true;
                } else {
                    hidden = false;
                }

                if (id <= 0 || TextUtils.isEmpty(name)) {
                    return null;
                }

                // Reuse an already known section and only refresh its name and visibility
                Iterator iterator = this.categories.iterator();

                while(iterator.hasNext()) {
                    section = (Section)iterator.next();
                    if (section.getId() == id) {
                        section.setHidden(hidden);
                        section.setName(name);
                        break lookup;
                    }
                }

                section = new Section(id, name, hidden);
            }

            // Without an "articles" array, a reused section keeps its old articles and a new one
            // keeps its empty list; articles that Article.fromJson rejects are dropped.
            JSONArray articleArray = json.optJSONArray("articles");
            if (articleArray != null) {
                ArrayList list = new ArrayList();

                for(int index = 0; index < articleArray.length(); ++index) {
                    Article article = Article.fromJson(articleArray.getJSONObject(index));
                    if (article != null) {
                        list.add(article);
                    }
                }

                section.setArticles(list);
            }

            return section;
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList getArticles() {
        return this.articles;
    }

    public ArrayList getCategories() {
        return this.categories;
    }

    /**
     * Uses the same skipping rule as getVisibleCategory, so positions 0 to countVisible()-1 each
     * map to a section.
     */
    public int countVisible() {
        int count = 0;
        Iterator iterator = this.categories.iterator();

        while(iterator.hasNext()) {
            Section section = (Section)iterator.next();
            if (!section.isHidden()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Example: with [A visible, B hidden, C visible] and position 1, A lowers position to 0, B is
     * skipped, and C is returned; a position past the end gives null.
     */
    public Section getVisibleCategory(int position) {
        Iterator iterator = this.categories.iterator();

        while(iterator.hasNext()) {
            Section section = (Section)iterator.next();
            if (!section.isHidden()) {
                if (position == 0) {
                    return section;
                }

                --position;
            }
        }

        return null;
    }

    /**
     * Searches hidden sections as well as visible ones.
     */
    public Section findCategory(int id) {
        for (Object entry : this.categories) {
            Section section = (Section) entry;
            if (section.getId() == id) {
                return section;
            }
        }

        return null;
    }

    public File getFile() {
        return this.file;
    }

    public Banner getBanner() {
        return this.banner;
    }

    public ArrayList getExtras() {
        return this.extras;
    }

    public String getTitle() {
        return this.title;
    }

    public void setExtras(ArrayList extras) {
        this.extras = extras;
    }

    /**
     * Runs on the caller's thread when called directly and returns parseFile's code.
     */
    public int load() {
        return this.parseFile(this.file);
    }

    /**
     * Returns 0 on success, -102 if the file is missing, -104 if no JSON object was read, and -4
     * on any exception.
     */
    public int parseFile(File source) {
        // Readers see null articles while parsing runs, and after any failure; categories keep
        // their previous value until success.
        this.articles = null;
        this.highlights = null;

        try {
            if (!source.exists()) {
                return -102;
            }

            JSONObject issueInfo = ApiRequest.localFile(source).readAsJsonObject().getJsonObject();
            if (issueInfo == null) {
                return -104;
            }

            JSONObject bannerInfo = issueInfo.optJSONObject("issue_banner");
            if (bannerInfo != null) {
                // Compact screens use "url" and others "url_large"; the null default lets isEmpty
                // reject both a missing and an empty value.
                String url = bannerInfo.optString(App.isCompactScreen() ? "url" : "url_large", null);
                if (!TextUtils.isEmpty(url)) {
                    this.banner = new Banner("Aktuální vydání Obzoru", 640, 300, url, "issue");
                }
            }

            ArrayList list = new ArrayList();
            ArrayList sections = new ArrayList();

            JSONArray categoriesArray = issueInfo.optJSONArray("categories");
            if (categoriesArray != null) {
                for (int index = 0; index < categoriesArray.length(); ++index) {
                    JSONObject entry = categoriesArray.getJSONObject(index);
                    // Entries without "category" are skipped but still use up an index, so if the
                    // first entry lacks one, no main articles are loaded.
                    if (entry.has("category")) {
                        // The first category holds the issue's main articles
                        if (index == 0) {
                            // A first category without an "articles" array throws, and the whole
                            // parse returns -4.
                            JSONArray articleArray = entry.getJSONObject("category").getJSONArray("articles");

                            for(int position = 0; position < articleArray.length(); ++position) {
                                Article article = Article.fromJson(articleArray.getJSONObject(position));
                                if (article != null) {
                                    list.add(article);
                                }
                            }
                        } else {
                            Section cat = this.parseCategory(entry.getJSONObject("category"));
                            if (cat != null) {
                                sections.add(cat);
                            }
                        }
                    }
                }
            }

            // Both lists are assigned only after every entry has been parsed, so a failure never
            // leaves a partly built list visible.
            this.articles = list;
            this.categories = sections;
            return 0;
        } catch (Exception ignored) {
            return -4;
        }
    }
}
