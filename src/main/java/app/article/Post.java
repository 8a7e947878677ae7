/*
 * Models one discussion message parsed from JSON. fromJson reads the fields, turns the server date
 * into a timestamp and display text, and collapses spaces in the message. The status checks
 * combine the two status codes with ownership flags. highlightMentions and addVote change the
 * mutable message and vote fields in place.
 */
package app.article;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Post {
    public final int id;
    public final int level;
    public final String subject;
    public final String nick;
    public final String avatar;
    public final String dateText;
    public final int parentId;
    public final long timestamp;
    public String message;
    public int rating;
    public int plus;
    public int minus;
    public boolean selected;
    public boolean expanded;
    private final int status;
    private final int msgStatus;
    private final boolean myPost;
    private final boolean canEdit;

    public Post(
            int id,
            int level,
            int parentId,
            int plus,
            int minus,
            int rating,
            long timestamp,
            String dateText,
            String subject,
            String message,
            String nick,
            String avatar,
            int status,
            int msgStatus,
            boolean myPost,
            boolean canEdit) {
        selected = false;
        expanded = false;
        this.id = id;
        this.level = level;
        this.parentId = parentId;
        this.plus = plus;
        this.minus = minus;
        this.rating = rating;
        this.timestamp = timestamp;
        this.subject = subject;
        this.message = message;
        this.nick = nick;
        this.avatar = avatar;
        this.dateText = dateText;
        this.status = status;
        this.msgStatus = msgStatus;
        this.myPost = myPost;
        this.canEdit = canEdit;
    }

    /**
     * Returns null when any required key (id_message, level, id_parent, plus, minus, subject,
     * message, nick, create_date) is missing or has the wrong type.
     */
    public static Post fromJson(JSONObject src) {
        try {
            DateFormat serverFormat =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // New formatters are built on every call, so no SimpleDateFormat instance is shared;
            // kk counts hours 1 to 24, so midnight prints as 24.
            final DateFormat displayFormat =
                    new SimpleDateFormat("d. M. yyyy • kk:mm", Locale.getDefault());

            final int id = src.getInt("id_message");
            final int level = src.getInt("level");
            final int parentId = src.getInt("id_parent");
            final int plus = src.getInt("plus");
            final int minus = src.getInt("minus");
            final int rating = src.optInt("userRating", 0);
            final String subject = src.getString("subject");
            final String message = src.getString("message");
            final String nick = src.getString("nick");
            final String avatarJson = src.optString("avatar");
            final int status = src.optInt("status");
            final int msgStatus = src.optInt("msg_status");
            final boolean myPost = src.optBoolean("myPost");
            final boolean canEdit = src.optBoolean("canEdit");
            // optString gives "null" for a JSON null, which maps to a real null; a missing key
            // gives "" and stays "".
            final String avatar = avatarJson.equals("null") ? null : avatarJson;
            long timestamp = 0;
            String dateText = null;
            // Only an unparseable date is tolerated, leaving timestamp 0 and dateText null.
            try {
                Date dateObj = serverFormat.parse(src.getString("create_date"));
                if (dateObj != null) {
                    timestamp = dateObj.getTime();
                    dateText = displayFormat.format(dateObj);
                }
            } catch (ParseException ignored) {
            }
            // Only runs of plain spaces collapse: "  a   b " becomes "a b\n ". Tabs and newlines
            // stay as they are.
            final String msg = message.replaceAll(" +", " ").trim() + "\n ";
            return new Post(
                    id,
                    level,
                    parentId,
                    plus,
                    minus,
                    rating,
                    timestamp,
                    dateText,
                    subject,
                    msg,
                    nick,
                    avatar,
                    status,
                    msgStatus,
                    myPost,
                    canEdit);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isModerated() {
        return isOk() && !myPost;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public boolean isEditable() {
        return myPost && canEdit;
    }

    /**
     * Any value other than 1 counts as an issue, including the 0 that a missing key yields.
     */
    public boolean hasMsgStatusIssue() {
        return msgStatus != 1;
    }

    public boolean hasStatusIssue() {
        return status != 1;
    }

    public boolean isOk() {
        return !hasMsgStatusIssue() && !hasStatusIssue();
    }

    public void highlightMentions(ArrayList list) {
        if (message.contains("@")) {
            for (Object entry : list) {
                String mentionHtml = (String) entry;
                if (message.indexOf(mentionHtml) >= 0) {
                    message =
                            message.replace(mentionHtml, "{" + mentionHtml + "} ").replaceAll(
                                    " +", " ");
                }
            }
        }
    }

    /**
     * Adds to plus and replaces rating with the given total; minus is left unchanged.
     */
    public void addVote(int add, int total) {
        plus += add;
        rating = total;
    }
}
