/*
 * Holds the posts of one discussion under its id. loadFromJson parses the posts from a JSON
 * response and collects each poster's "@nick" tag once. It then has every parsed post mark those
 * tags in its message, and only after that replaces the stored list.
 */
package app.article;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Discussion {
    private final int id;
    private ArrayList posts;

    public Discussion(int id) {
        posts = new ArrayList();
        this.id = id;
    }

    /**
     * Linear scan that returns the first post with a matching id, or null when none matches.
     */
    public Post findPost(int id) {
        for (Object entry : posts) {
            Post post = (Post) entry;
            if (post.id == id) {
                return post;
            }
        }

        return null;
    }

    public ArrayList getPosts() {
        return posts;
    }

    public int getId() {
        return id;
    }

    /**
     * If parsing throws partway, the posts added before the failure are still stored, and they may
     * not have had their mentions marked; a missing "data" or "discussion" key stores an empty
     * list.
     */
    public void loadFromJson(JSONObject json) {
        ArrayList posts_ = new ArrayList();
        try {
            JSONArray data = json.getJSONObject("data").getJSONArray("discussion");
            ArrayList mentions = new ArrayList();

            int i;
            // Posts that Post.fromJson rejects (null) are dropped and add no tag; mentions keeps
            // each tag once, in order of first appearance.
            for (i = 0; i < data.length(); ++i) {
                Post post = Post.fromJson(data.getJSONObject(i));
                if (post != null) {
                    posts_.add(post);

                    // Collect mentionable nicknames
                    String tag = "@" + post.nick;
                    if (!mentions.contains(tag)) {
                        mentions.add(tag);
                    }
                }
            }

            // Highlight mentions
            for (i = 0; i < posts_.size(); ++i) {
                Post post = (Post) posts_.get(i);
                // Runs only after every tag is collected, so a message can be matched against
                // nicks from posts later in the list.
                post.highlightMentions(mentions);
            }
        } catch (Exception ignored) {
        }

        setPosts(posts_);
    }

    public void setPosts(ArrayList posts) {
        this.posts = posts;
    }
}
