/*
 * Holds one article's summary fields, detail body, flag bits and optional extras: a poll gallery,
 * sections, two related-article lists, a topic and an attachment block. fromJson builds the
 * summary from a feed object. saveToFile writes a gzip-compressed binary record led by a version
 * byte. loadSummary and loadFromFile read that record back in the same field order, skipping
 * fields the version predates. The Parcelable methods carry a smaller subset between components,
 * and clearCache drops the body, bitmap and extras while keeping the summary.
 */
package app.article;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.download.AccessUtils;
import cz.dornetix.reflex.App;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class Article implements Parcelable 
{
    /**
     * Bit values combined in the flags field. isRestricted tests FLAG_LOCKED, isExclusive tests
     * FLAG_EXCLUSIVE, isSponsored tests FLAG_DISABLE_ADS and isHighlighted tests FLAG_HIGHLIGHT.
     * For example, flags 132 sets both FLAG_EXCLUSIVE and FLAG_HIGHLIGHT.
     */
    public static final int FLAG_LOCKED = 1;
    public static final int FLAG_EXCLUSIVE = 4;
    public static final int FLAG_DISABLE_ADS = 8;
    public static final int FLAG_HIGHLIGHT = 128;

    private final int articleId;
    private String title;
    private String perex;
    private String author;
    private String date;
	private String link;
    private String imageUrl;
    private String category;
    /**
     * Article body text. hasLoginLock searches it for a marker comment. loadFromFile restores a
     * null body as an empty string, because saveToFile writes length 0 for null.
     */
    private String content = null;
    private String detailImageUrl;
    private String lockText = null;
    private String shortTitle;
    private String sourceUrl;
    private String sectionKey;
	private Bitmap image;
	private File cacheFile;
    private ArticleBlock attachment;
	private Gallery poll;
	/**
	 * List of Article stubs. It is the only list that crosses a Parcel, and it is written to the
	 * cache file before `related`.
	 */
	private ArrayList relatedArticles;
	/**
	 * Second list of Article stubs. findRelatedById searches this list, and it is stored only by
	 * files of version 7 or later.
	 */
	private ArrayList related;
	/**
	 * Holds ArticleSource objects. findSectionById searches it, applySectionJson updates its
	 * entries, and clearCache drops it.
	 */
	private ArrayList sections;
    private Feed.Source topic;

	/**
	 * The cache file stores this as an unsigned short, but writeSummary stores it as one byte, so
	 * related stubs keep only the low 8 bits.
	 */
	private int flags;
	private int layout;
	private int likeCount;
	private int discussionId;
    private int commentCount;
    private int position;
    /**
     * Milliseconds since the epoch. fromJson derives it from "lastdate", or uses the current time
     * when that is absent.
     */
    private long timestamp;
    private boolean flagged = false;
    private boolean premium = false;
    /**
     * Set only through setLocked and separate from the FLAG_LOCKED bit; isRestricted never reads
     * it.
     */
    private boolean locked = false;

    /**
     * Builds a stub tied to a cache file, with no body. Calling loadSummary or loadFromFile later
     * fills the remaining fields from that file.
     */
    public Article(int articleId, int layout, File file, long timestamp, String title, String author, String imageUrl, String category)
    {
        this.articleId = articleId;
        this.cacheFile = file;
        this.timestamp = timestamp;
        this.title = title;
        this.imageUrl = imageUrl;
        this.author = author;
        this.layout = layout;
        this.category = category;
        this.position = 0;
        this.content = null;
    }

    /**
     * Summary constructor used by fromJson. Extras, counts and the detail image stay unset until
     * setters or the cache loaders fill them.
     */
    public Article(int articleId, String title, String perex, String author, String date, String imageUrl, String category, int flags, long timestamp, String link) 
    {
        this.articleId = articleId;
        this.title = title;
        this.perex = perex;
        this.author = author;
        this.date = date;
        this.imageUrl = imageUrl;
        this.category = category;
        this.timestamp = timestamp;
        this.flags = flags;
        this.link = link;
	}

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one needs the
     * same change to the other. Fields not parcelled, such as shortTitle, link, sectionKey,
     * sourceUrl, content and the extras, are left null here.
     */
    public Article(Parcel parcel) 
    {
        this.articleId = parcel.readInt();
        this.title = parcel.readString();
        this.date = parcel.readString();
        this.author = parcel.readString();
        this.perex = parcel.readString();
        this.imageUrl = parcel.readString();
        this.detailImageUrl = parcel.readString();
        this.category = parcel.readString();
        this.flags = parcel.readInt();
        this.timestamp = parcel.readLong();
        this.layout = parcel.readInt();
        this.position = parcel.readInt();
        this.likeCount = parcel.readInt();
        this.discussionId = parcel.readInt();
        this.commentCount = parcel.readInt();
        this.flagged = parcel.readByte() == 1;
        this.premium = parcel.readByte() == 1;
        String cachePath = parcel.readString();

        // writeToParcel writes a null path when there is no cache file, so an empty or null string
        // leaves cacheFile null.
        if (!TextUtils.isEmpty(cachePath))
            this.cacheFile = new File(cachePath);

        // A marker byte precedes the list so that a null relatedArticles stays null after the round
        // trip instead of becoming an empty list.
        byte hasItems = parcel.readByte();

        if(hasItems > 0) 
        {
            // The nested stubs are rebuilt through CREATOR, which calls this same constructor for
            // each one.
            this.relatedArticles = new ArrayList();

            parcel.readTypedList(this.relatedArticles, Article.CREATOR);
        }
    }

    /**
     * A non-numeric id makes Integer.parseInt throw NumberFormatException out of this constructor.
     * Category and both image urls start as empty strings rather than null, and layout is 64, the
     * same value fromJson and readRelatedStub set.
     */
    public Article(String id)
    {
        this.articleId = Integer.parseInt(id);
        this.category = "";
        this.imageUrl = "";
        this.detailImageUrl = "";
        this.layout = 64;
    }

    public Article(int id)
    {
        this.articleId = id;
        this.category = "";
        this.imageUrl = "";
        this.detailImageUrl = "";
        this.layout = 64;
    }

    public String getAuthor()
    {
        return this.author;
    }

    public String getCategory()
    {
        return this.category;
    }

    public String getContent()
    {
        return this.content;
    }

    public File getCacheFile()
    {
        return this.cacheFile;
    }

    public String getDate()
    {
        return this.date;
    }

    public int getFlags()
    {
        return this.flags;
    }

    public int getArticleId() 
    {
        return this.articleId;
    }

    /**
     * Vrati defaultni (hlavni) News Source.
     *
     * @return Default News Source nebo null, pokud zrodlo neexistuje.
     */
    public ArticleSource findDefaultSection()
    {
        if (!TextUtils.isEmpty(this.sectionKey))
            return findSectionByKey(this.sectionKey);

        return null;
    }

    public String getIdText()
    {
        return Integer.toString(this.articleId);
    }

    public String getImageUrl()
    {
        return this.imageUrl;
    }

    public int getCommentCount()
    {
        return this.commentCount;
    }

    public Bitmap getImage()
    {
        return this.image;
    }

    public int getLayout()
    {
        return this.layout;
    }

    public ArrayList getRelated() 
    {
        return this.related;
    }

    public int getLikeCount() 
    {
        return this.likeCount;
    }

    public ArrayList getRelatedArticles() 
    {
        return this.relatedArticles;
    }

    public String getPerex() 
    {
        return this.perex;
    }

    public int getPosition() 
    {
        return this.position;
    }

    public String getLabel()
    {
        // Joins category and title with ". ", so "Sport" and "Final" give "Sport. Final". A null
        // part appears as the text "null".
        return this.category + ". " + this.title;
    }

    public int getDiscussionId() 
    {
        return this.discussionId;
    }

    public String getSourceUrl()
    {
        return this.sourceUrl;
    }

    public ArrayList getSections() 
    {
        return this.sections;
    }

    public ArticleSource findSectionById(int sourceId)
    {
        // Ids of zero or below never match, and a null list returns null. When several sections
        // share an id, the first one in list order wins.
        if (sourceId > 0 && this.sections != null)
        {
            for(Object section : this.sections)
            {
                if (((ArticleSource) section).getId() == sourceId)
                    return (ArticleSource) section;
            }
        }

        return null;
    }

    public ArticleSource findSectionByKey(String sectionKey)
    {
        try
        {
            // Integer.decode also accepts a sign, a 0x or # hex prefix and a leading zero for
            // octal, so "0x1F" looks up id 31 and "010" looks up id 8. A null or malformed key
            // throws, and the catch turns that into null.
            return findSectionById(Integer.decode(sectionKey));
        }
        catch (Exception e) { }

        return null;
    }

    public String getSectionKey() 
    {
        return this.sectionKey;
    }

    public String getLink()
    {
        return this.link;
    }

    public String getDetailImageUrl()
    {
        return this.detailImageUrl;
    }

    public String getShortTitle()
    {
        // Falls back to the full title when no short title is set, so saveToFile writes the title
        // twice in that case.
        if (TextUtils.isEmpty(this.shortTitle))
            return this.title;

        return this.shortTitle;
    }

    public String getLockText()
    {
        return this.lockText;
    }

    public Gallery getPoll()
    {
        return this.poll;
    }

    public Feed.Source getTopic()
    {
        return this.topic;
    }

    public long getTimestamp() 
    {
        return this.timestamp;
    }

    public String getTitle() 
    {
        return this.title;
    }

    public ArticleBlock getAttachment()
    {
        return this.attachment;
    }

    public boolean hasLoginLock()
    {
        return this.content != null && this.content.contains("<!--cnc-login-lock-->");
    }

    public boolean isExclusive()
    {
        return (this.flags & FLAG_EXCLUSIVE) != 0;
    }

    public boolean isHighlighted()
    {
        return (this.flags & FLAG_HIGHLIGHT) != 0;
    }

    public boolean isRestricted()
    {
        // True when FLAG_LOCKED is set, or when the poll position is above zero (attachPoll sets 1
        // for a locked exclusive article), or when likeCount is positive.
        return (this.flags & FLAG_LOCKED) != 0 || (this.poll != null && this.poll.getPosition() > 0) || this.likeCount > 0;
    }

    public boolean isLocked()
    {
        return this.locked;
    }

    public boolean isFlagged()
    {
        return this.flagged;
    }

    public boolean isPremium()
    {
        return this.premium;
    }

    public boolean hasDiscussion()
    {
        return this.discussionId > 0;
    }

    public boolean hasSource()
    {
        // True when there is a source url, when sectionKey resolves to a loaded section, or when
        // an attachment block is present.
        return !TextUtils.isEmpty(this.sourceUrl) || findDefaultSection() != null || this.attachment != null;
    }

    public boolean isSponsored()
    {
        return (this.flags & FLAG_DISABLE_ADS) != 0 || this.topic != null;
    }

    public void attachPoll(Gallery poll)
    {
        // Exkluzivni clanek v zakladnim rozvrzeni je bez pristupu zamceny.
        boolean inApp = this.isExclusive() && this.layout == 64;
        // The position is worked out once, when the poll is attached, from AccessUtils.hasAccess
        // at that moment; loadFromFile attaches through here, so a reload recomputes it. For
        // example, an exclusive article with layout 64 and no access gets position 1, which makes
        // isRestricted true.
        poll.setPosition(inApp && !AccessUtils.hasAccess(App.getInstance()) ? 1 : 0);

        this.poll = poll;
    }

    public void clearCache()
    {
        // Drops the body, bitmap, poll, sections and attachment. Title, counts, related lists and
        // topic are kept.
        this.content = null;
        this.image = null;
        this.poll = null;
        this.sections = null;
        this.attachment = null;
    }

    public void setAttachment(ArticleBlock attachment)
    {
        this.attachment = attachment;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    public void setRelatedArticles(ArrayList items)
    {
        this.relatedArticles = items;
    }

    public void setImage(Bitmap image)
    {
        this.image = image;
    }

    public void setImageUrl(String url)
    {
        this.imageUrl = url;
    }

    public void setLayout(int layout)
    {
        this.layout = layout;
    }

    public void setLikeCount(int count)
    {
        this.likeCount = count;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public void setPremium(boolean premium)
    {
        this.premium = premium;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public void setSections(ArrayList sections)
    {
        this.sections = sections;
    }

    public void setDetailImageUrl(String url)
    {
        this.detailImageUrl = url;
    }

    public void setRelated(ArrayList source)
    {
        this.related = source;
    }

    public void setDiscussionId(int discussionId)
    {
        this.discussionId = discussionId;
    }

    public void setShortTitle(String shortTitle)
    {
        this.shortTitle = shortTitle;
    }

    public void setSectionKey(String sectionKey)
    {
        this.sectionKey = sectionKey;
    }

    public void setSourceUrl(String sourceUrl)
    {
        this.sourceUrl = sourceUrl;
    }

    public void setLockText(String lockText)
    {
        this.lockText = lockText;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setCommentCount(int commentCount)
    {
        this.commentCount = commentCount;
    }

    public void setPerex(String perex)
    {
        this.perex = perex;
    }

    public void setTopic(Feed.Source topic)
    {
        this.topic = topic;
    }

    /**
     * Hledani souvisejiciho clanku podle ID.
     *
     * @param id ID hledaneho clanku.
     * @return Nalezeny clanek nebo null, pokud neexistuje.
     */
    public Article findRelatedById(String id)
    {
        try
        {
           return findById(Integer.parseInt(id), this.related);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Nacte sekce zadanym JSON objektem.
     *
     * @param article Datovy objekt, do ktereho se data nahraji.
     * @param regions Aktualni JSON objekt za zdroji.
     */
    public static void applySectionJson(Article article, JSONObject regions)
    {
        Iterator iterator = regions.keys();

        while (iterator.hasNext())
        {
            try
            {
                String key = (String)iterator.next();
                ArticleSource section = article.findSectionByKey(key);

                if (section != null)
                {
                    JSONObject jo = regions.getJSONObject(key);
                    ArticleSource.loadFromJson(section, jo);
                }
            }
            catch (Exception e) { }
        }
    }

    /**
     * Ulozi kratkou cast clanku (seznam) do zadaneho datoveho proudu.
     *
     * @param article Clanek, ktery se zapise.
     * @throws IOException Selhani pri zapisu.
     */
    private static void writeSummary(Article article, DataOutputStream out) throws IOException
    {
        out.writeInt(article.getArticleId());
        out.writeUTF(article.getTitle());
        out.writeUTF(article.getPerex());
        out.writeUTF(article.getImageUrl());
        out.writeUTF(article.getDate());
        out.writeUTF(article.getAuthor());
        out.writeUTF(article.getCategory());
        out.writeByte(article.getFlags());
        out.writeLong(article.getTimestamp());
    }

    /**
     * Ulozi pozadovany clanek do zadaneho souboru.
     *
     * @param article Clanek, ktery se ulozi.
     * @param file Cilovy soubor pro zapis.
     * @return True v pripade uspechu.
     */
    public static boolean saveToFile(Article article, File file)
    {
        // Every string written below must be non-null for the save to succeed; any exception,
        // including a null string, makes this method return false.
        try (OutputStream fileOutputStream = Files.newOutputStream(file.toPath()))
        {
            GZIPOutputStream gzip = new GZIPOutputStream(fileOutputStream);
            DataOutputStream out = new DataOutputStream(gzip);

            // The loaders branch on this byte. Any field added, removed or reordered here needs a
            // new version value and matching branches in loadSummary and loadFromFile.
            out.writeByte(8); //Verze zdrojoveho souboru.
            out.writeShort(article.getFlags());
            out.writeUTF(article.getTitle());
            out.writeUTF(article.getShortTitle());
            out.writeUTF(article.getPerex());
            out.writeUTF(article.getDate());
            out.writeUTF(article.getAuthor());
            out.writeUTF(article.getCategory());
            out.writeUTF(article.getSectionKey());
            out.writeUTF(article.getSourceUrl());
            out.writeUTF(article.getLockText());
            out.writeInt(article.getDiscussionId());
            out.writeInt(article.getCommentCount());

            String content = article.getContent();

            // The body is written as a length-prefixed byte array rather than with writeUTF, so it
            // is not held to writeUTF's 65535-byte limit. loadSummary uses the length to skip over
            // it.
            if (content != null)
            {
                byte[] bytes = content.getBytes();
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            else
                out.writeInt(0);

            out.writeUTF(article.getImageUrl());
            out.writeUTF(article.getDetailImageUrl());

            Gallery poll = article.getPoll();

            // A marker byte, 1 or 0, records whether a poll follows. The picture count is a short,
            // followed by label, url and name strings for each picture.
            if (poll != null)
            {
                out.writeByte(1);
                out.writeInt(poll.getId());

                ArrayList<Picture> pictures = poll.getItems();
                int pictureCount = pictures.size();
                out.writeShort(pictureCount);

                for (int counter = 0; counter < pictureCount; counter++)
                {
                    final Picture picture = pictures.get(counter);

                    out.writeUTF(picture.getLabel());
                    out.writeUTF(picture.getUrl());
                    out.writeUTF(picture.getName());
                }
            }
            else
                out.writeByte(0);

            ArrayList sections = article.getSections();
            Object object;

            // The section count is stored in a single byte, and each section's bytes come from
            // ArticleSource.writeTo.
            if (sections != null)
            {
                int count = sections.size();
                out.writeByte(count);

                for (int counter = 0; counter < count; counter++)
                {
                    object = sections.get(counter);

                    // Returns false mid-write; the file is closed and left truncated.
                    if (!ArticleSource.writeTo((ArticleSource) object, out))
                        return false;
                }
            }
            else
                out.writeByte(0);

            final ArrayList relatedArticles = article.getRelatedArticles();

            if (relatedArticles != null)
            {
                // writeByte keeps only the low 8 bits of the size, and loadFromFile reads it back
                // as an unsigned count from 0 to 255.
                out.writeByte(relatedArticles.size());

                for (Object item : relatedArticles)
                    writeSummary((Article) item, out);
            }
            else
                out.writeByte(0);

            final ArrayList relatedItems = article.getRelated();

            // An empty list is written the same way as null, as a zero count, so a reload leaves
            // `related` null.
            if (relatedItems != null && !relatedItems.isEmpty())
            {
                out.writeByte(relatedItems.size());

                for (Object item : relatedItems)
                    writeSummary((Article) item, out);
            }
            else
                out.writeByte(0);

            final Feed.Source topic = article.getTopic();

            // A topic id of 0 doubles as the "no topic" marker. The reader reads a title only when
            // the id is positive.
            if (topic != null)
            {
                out.writeInt(topic.getId());
                out.writeUTF(topic.getTitle());
            }
            else
                out.writeInt(0);

            final ArticleBlock block = article.getAttachment();

            // Marker byte, then id, title, image, url and the live flag, in the order the
            // version-6 branch of loadFromFile reads them.
            if (block != null)
            {
                out.writeByte(1);
                out.writeUTF(block.getId());
                out.writeUTF(block.getTitle());
                out.writeUTF(block.getImage());
                out.writeUTF(block.getUrl());
                out.writeBoolean(block.isLive());
            }
            else
                out.writeByte(0);

            // Closing the data stream finishes the gzip trailer. On an exception only the file
            // is closed and false is returned.
            out.close();
            gzip.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Vytvori zakladni souhrnna data o clanku ze zadaneho JSON objektu.
     *
     * @param data JSON objekt, ve kterem jsou ulozeny parametry pozadovaneho objektu.
     * @return Souhrnna data o pozadovanem clanku nebo null pri chybe.
     */
    public static Article fromJson(JSONObject data)
    {
        // A missing id, title, perex, author, date or catname makes getInt or getString throw, and
        // the whole result is null. Flag, link and image are optional.
        try
        {
            int articleId = data.getInt("id");
            // The field named "image" is the image url, which the constructor stores as imageUrl.
            String imageUrl = data.optString("image");

            // When App.isCompactScreen is true, "image_s" is preferred, with "image" as the
            // fallback.
            if (App.isCompactScreen())
                imageUrl = data.optString("image_s", imageUrl);

            String lastUpdate = data.optString("lastdate");
            long millis = System.currentTimeMillis();

            // The date is parsed with the device's default locale. A value that does not match the
            // pattern throws ParseException, which also makes fromJson return null, not just skip
            // the date.
            if (!TextUtils.isEmpty(lastUpdate))
            {
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(lastUpdate);

                if (date != null)
                    millis = date.getTime();
            }

            Article article = new Article(articleId, data.getString("title"), data.getString("perex"), data.getString("author"), data.getString("date"), imageUrl, data.getString("catname"), data.optInt("flag", 0), millis, data.optString("link"));

            article.setLayout(64);
            return article;
        }
        catch (Exception e) { }

        return null;
    }

    /**
     * Nacte zakladni souhrnna data ze souboru pro zadany clanek.
     *
     * @param article Vysledek, do ktereho se nahraji pozadovane parametry.
     * @param file Soubor s cache daty odpovidajiciho clanku.
     * @return True v pripade uspechu.
     */
    static public boolean loadSummary(Article article, File file)
    {
        int version;

        try (InputStream stream = Files.newInputStream(file.toPath()))
        {
            GZIPInputStream gzip = new GZIPInputStream(stream);
            DataInputStream in = new DataInputStream(gzip);

            version = in.readUnsignedByte();
            article.setFlags(in.readUnsignedShort());
            article.setTitle(in.readUTF());
            article.setShortTitle(in.readUTF());
            article.setPerex(in.readUTF());
            article.setDate(in.readUTF());
            article.setAuthor(in.readUTF());
            article.setCategory(in.readUTF());

            // Version 0 and 1 files have no section key, and pre-3 files have no source url; the
            // existing values on the article are left unchanged in those cases.
            if (version >= 2)
                article.setSectionKey(in.readUTF());

            if (version >= 3)
                article.setSourceUrl(in.readUTF());

            // Lock text exists from version 5; discussion id and comment count from version 8.
            if (version > 4)
                article.setLockText(in.readUTF());

            if (version > 7)
            {
                article.setDiscussionId(in.readInt());
                article.setCommentCount(in.readInt());
            }

            // Skips the length-prefixed body so the image urls after it can be read without
            // loading the content.
            in.skipBytes(in.readInt());
            article.setImageUrl(in.readUTF());
            article.setDetailImageUrl(in.readUTF());

            in.close();
            gzip.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Nacte pozadovany clanek ze zadaneho souboru.
     *
     * @param article Vysledek, do ktereho se nahraji pozadovane parametry.
     * @param file Soubor s cache daty odpovidajiciho clanku.
     * @return True v pripade uspechu.
     */
    static public boolean loadFromFile(Article article, File file)
    {
        int version;

        try (InputStream stream = Files.newInputStream(file.toPath()))
        {
            GZIPInputStream gzip = new GZIPInputStream(stream);
            DataInputStream in = new DataInputStream(gzip);

            version = in.readUnsignedByte();
            article.setFlags(in.readUnsignedShort());
            article.setTitle(in.readUTF());
            article.setShortTitle(in.readUTF());
            article.setPerex(in.readUTF());
            article.setDate(in.readUTF());
            article.setAuthor(in.readUTF());
            article.setCategory(in.readUTF());

            if (version >= 2)
                article.setSectionKey(in.readUTF());

            if (version >= 3)
                article.setSourceUrl(in.readUTF());

            if (version > 4)
                article.setLockText(in.readUTF());

            if (version > 7)
            {
                article.setDiscussionId(in.readInt());
                article.setCommentCount(in.readInt());
            }

            // A negative length makes the array allocation throw, and a short file makes readFully
            // throw; both are caught and give false.
            byte[] content = new byte[in.readInt()];
            in.readFully(content);

            article.setContent(new String(content, StandardCharsets.UTF_8));
            article.setImageUrl(in.readUTF());
            article.setDetailImageUrl(in.readUTF());

            if (in.readByte() > 0)
            {
                // Files before version 4 store the poll id as a string, which Integer.decode
                // parses.
                int pollId = (version >= 4) ? in.readInt() : Integer.decode(in.readUTF());
                int pictureCount = in.readUnsignedShort();

                Gallery poll = new Gallery(pollId, article.getTitle(), pictureCount, 0);

                for (int pictureCounter = 0; pictureCounter < pictureCount; pictureCounter++)
                {
                    String label = in.readUTF();
                    // The url is read before the caption, mirroring saveToFile.
                    String url = in.readUTF();
                    poll.addItem(in.readUTF(), url, label);
                }

                // attachPoll sets the poll position from the current access state; the position is
                // not stored in the file.
                article.attachPoll(poll);
            }

            // Read as a signed byte. Only a positive count builds a sections list; otherwise
            // `sections` keeps its earlier value.
            byte sourceCount = in.readByte();

            if (sourceCount > 0)
            {
                ArticleSource source;
                ArrayList sections = new ArrayList();

                // Version 0 stores two strings per section. The first is read only to move past
                // it, and the second is passed to the ArticleSource constructor.
                if (version == 0)
                {
                    for (byte sectionCounter = 0; sectionCounter < sourceCount; sectionCounter++)
                    {
                        in.readUTF();
                        sections.add(new ArticleSource(in.readUTF()));
                    }
                }
                else
                {
                    for (byte sectionCounter = 0; sectionCounter < sourceCount; sectionCounter++)
                    {
                        // Sections that ArticleSource.readFrom returns as null are left out, so
                        // the list can be shorter than sourceCount.
                        if ((source = ArticleSource.readFrom(in)) != null)
                            sections.add(source);
                    }
                }

                article.setSections(sections);
            }

            int more = in.readUnsignedByte();

            if (more > 0)
            {
                ArrayList relatedArticles = new ArrayList();

                for (int counter = 0; counter < more; counter++)
                    relatedArticles.add(readRelatedStub(in, version));

                article.setRelatedArticles(relatedArticles);
            }

            // Only files of version 7 or later hold the second related list and the topic. Older
            // files go straight from relatedArticles to the optional attachment.
            if (version >= 7)
            {
                more = in.readUnsignedByte();

                if (more > 0)
                {
                    ArrayList relatedItems = new ArrayList();

                    for (int counter = 0; counter < more; counter++)
                        relatedItems.add(readRelatedStub(in, version));

                    article.setRelated(relatedItems);
                }
            }

            if (version >= 7)
            {
                int topicId = in.readInt();

                if (topicId > 0)
                {
                    String title = in.readUTF();

                    Feed.Source topic = new Feed.Source(topicId, title);
                    article.setTopic(topic);
                }
            }

			// The attachment marker exists only from version 6, and the && keeps older files from
			// reading a byte that is not there.
			if (version >= 6 && in.readUnsignedByte() > 0)
			{
                String id = in.readUTF();
                String title = in.readUTF();
                String image = in.readUTF();
                String url = in.readUTF();
                boolean live = in.readBoolean();

                ArticleBlock block = new ArticleBlock(id, title, image, url, live);
                article.setAttachment(block);
			}

            in.close();
            gzip.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Nacte minimalni data (kratky clanek) pro detaily atd..
     *
     * @param in Datovy zdroj.
     * @param version Verze zdrojoveho souboru.
     * @return Nacteny clanek.
     * @throws IOException Selhani pri cteni.
     */
    private static Article readRelatedStub(DataInputStream in, int version) throws IOException
    {
        int articleId = (version >= 4) ? in.readInt() : Integer.decode(in.readUTF());
        Article item = new Article(articleId);

        item.setTitle(in.readUTF());
        item.setPerex(in.readUTF());
        item.setImageUrl(in.readUTF());
        item.setDate(in.readUTF());
        item.setAuthor(in.readUTF());
        item.setCategory(in.readUTF());
        // readByte is signed, so stored flags 132 come back as -124. The bits for FLAG_EXCLUSIVE
        // and FLAG_HIGHLIGHT are still set, and the bit tests still hold.
        item.setFlags(in.readByte());
        item.setTimestamp(in.readLong());
        item.setLayout(64);

        return item;
    }

    /**
     * Hledani clanku v ramci zadaneho seznamu.
     *
     * @param id ID hledaneho clanku.
     * @param source Seznam, do ktereho je treba se pokusit najit pozadovanou polozku.
     * @return Pozadovana polozka nebo null, pokud neexistuje.
     */
    private Article findById(int id, ArrayList source)
    {
        // An id of 0 never matches, and a null list returns null. An element that is not an
        // Article makes the cast throw ClassCastException, which findRelatedById catches.
        if (id != 0 && source != null)
        {
            for (Object object : source)
            {
                final Article item = (Article) object;

                if (item.getArticleId() == id)
                    return item;
            }
        }

        return null;
    }

    /**
     * Used both to restore an Article from a Parcel and to rebuild each entry of relatedArticles
     * through readTypedList.
     */
    public static final Creator<Article> CREATOR = new Creator<>() 
    {
        @Override
        public Article createFromParcel(Parcel parcel) 
        {
            return new Article(parcel);
        }

        @Override
        public Article[] newArray(int size) 
        {
            return new Article[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match Article(Parcel) field for field, with the two booleans as
        // bytes 1 or 0.
        out.writeInt(this.articleId);
        out.writeString(this.title);
        out.writeString(this.date);
        out.writeString(this.author);
        out.writeString(this.perex);
        out.writeString(this.imageUrl);
        out.writeString(this.detailImageUrl);
        out.writeString(this.category);
        out.writeInt(this.flags);
        out.writeLong(this.timestamp);
        out.writeInt(this.layout);
        out.writeInt(this.position);
        out.writeInt(this.likeCount);
        out.writeInt(this.discussionId);
        out.writeInt(this.commentCount);
        out.writeByte((byte)(this.flagged ? 1 : 0));
        out.writeByte((byte)(this.premium ? 1 : 0));

        // A missing cache file is written as a null string, which the reading constructor turns
        // back into a null cacheFile.
        if (this.cacheFile != null)
            out.writeString(this.cacheFile.getAbsolutePath());
        else
            out.writeString(null);

        if (this.relatedArticles != null) 
        {
            out.writeByte((byte)1);
            // Related articles are written with their own writeToParcel and restored via CREATOR, so
            // each must be an Article.
            out.writeTypedList(this.relatedArticles);
        } 
        else 
        {
            out.writeByte((byte)0);
        }
    }
}
