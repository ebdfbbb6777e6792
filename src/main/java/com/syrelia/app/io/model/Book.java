/*
 * Holds one book's catalog data, reading state and attached authors, genres, bookmarks, notes and
 * comments, and can be filled from an Android Cursor row by createBookFromCursor. Each attached
 * kind is kept as a list plus an id-keyed map that rejects duplicates, and both are created on the
 * first add. Adding an author or genre also rebuilds the comma-joined display strings the getters
 * return, so those strings only follow changes made through the add methods. equals and hashCode
 * use only id, title, rating, totalReaders and cover.
 */
package com.syrelia.app.io.model;

import android.database.Cursor;

import com.syrelia.app.Config;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Maps;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Book {
    /**
     * Each collection is kept twice, as a list for callers and a map keyed by id for duplicate
     * checks. Both stay null until the first add of that kind, so the list getters return null,
     * not an empty list, for a book with none.
     */
    private List<Bookmark> bookmarksList;
    private Map<String, Bookmark> bookmarks;
    private List<Note> notesList;
    private Map<String, Note> notes;
    private List<Comment> commentsList;
    private Map<String, Comment> comments;
    private String id;
    private String cover;
    private String title;
    private float rating;
    private String firstAuthorName;
    private String lastAuthorName;
    private Date dateRated;
    private String description;
    private String epub;
    private int totalReaders;
    private List<Author> authorsList;
    private Map<String, Author> authors;
    private List<Genre> genresList;
    private Map<String, Genre> genres;
    /**
     * These strings start empty, not null, because the add methods test for an empty string to
     * decide whether a separator goes before the next name.
     */
    private String genresString = "";
    private String authorsString = "";
    private String authorsReverseString = "";
    private Publisher publisher;
    private Provider provider;
    private int totalPages;
    private int mostRead;
    private int featuredPos;
    private int searchRelevanceOrder;
    private String isbn;
    private int reviews;
    private int nrPages;
    private String size;
    private String language;
    private Date datePublished;
    private String lastReviewId;
    private Date dateRead;

    /**
     * Returns the count read from the cursor, which is set on its own and does not follow the size
     * of the bookmarks list.
     */
    public int getBookmarksNo() {
        return bookmarksNo;
    }

    public void setBookmarksNo(int bookmarksNo) {
        this.bookmarksNo = bookmarksNo;
    }

    private int bookmarksNo;
    private String offlinePath;
    private String priceTier;
    private float score;

    /**
     * createBookFromCursor may fill progress, but progressPosition and progressIndex are only set
     * through their setters.
     */
    private double progress;
    private int progressPosition;
    private int progressIndex;

    private String startDate;
    private String startDateString;
    private String expirationDate;
    private String expirationDateString;
    private int dateString;
    private String dateAdded;

    /**
     * Kept as a string; setPosition turns null and the text "null" into "0", matching this
     * default.
     */
    private String position = "0";
    private boolean isUnavailable;

    /**
     * Adds an author unless one with the same id is already held, then re-sorts the list and
     * rebuilds both display strings from scratch. Each call therefore costs a sort and two passes
     * over all authors.
     */
    public void addAuthor(Author author) {
        if (authors == null) {
            authors = Maps.newMap();
        }
        if (authors.get(author.getId()) != null) {
            return;
        }
        if (authorsList == null) {
            authorsList = Lists.newArrayList();
        }
        authors.put(author.getId(), author);
        authorsList.add(author);
        // Orders by each name after Utils.eliminateDiacritics, compared ignoring case.
        Collections.sort(authorsList, new Comparator<Author>() {
            @Override
            public int compare(Author lhs, Author rhs) {
                return Utils.eliminateDiacritics(lhs.getName()).compareToIgnoreCase(Utils.eliminateDiacritics(rhs.getName()));
            }
        });
        // Joins the sorted names with a comma and a space: a sorted list adams, Brown gives
        // "adams, Brown".
        authorsString = "";
        for (Author authorName : authorsList) {
            if (!"".equals(authorsString)) {
                authorsString = authorsString + ", ";
            }
            authorsString = authorsString + authorName.getName();
        }

        // The list is reversed only to build authorsReverseString ("Brown, adams" in the example
        // above) and is reversed back afterwards, so getAuthors keeps ascending order. Without the
        // second reverse the list would stay descending until the next add.
        Collections.reverse(authorsList);
        authorsReverseString = "";
        for (Author authorName : authorsList) {
            if (!"".equals(authorsReverseString)) {
                authorsReverseString = authorsReverseString + ", ";
            }
            authorsReverseString = authorsReverseString + authorName.getName();
        }
        Collections.reverse(authorsList);
    }

    /**
     * Adds a genre unless its id is already held. A genre with a null name is still recorded in
     * the map and list but adds nothing to genresString, and a separator is added only when a name
     * follows. Adding Crime, a nameless genre, then Drama gives "Crime, Drama". Unlike authors,
     * genres stay in insertion order.
     */
    public void addGenre(Genre genre) {
        if (genres == null) {
            genres = Maps.newMap();
        }
        if (genres.get(genre.getId()) != null) {
            return;
        }
        if (genre.getName() != null && !"".equals(genresString)) {
            genresString = genresString + ", ";
        }
        if (genre.getName() != null) {
            genresString = genresString + genre.getName();
        }
        genres.put(genre.getId(), genre);
        if (genresList == null) {
            genresList = Lists.newArrayList();
        }
        genresList.add(genre);
    }

    /**
     * Ignores a bookmark whose id is already present and keeps the first one. addNote and
     * addComment below follow the same pattern for their own map and list.
     */
    public void addBookmark(Bookmark bookmark) {
        if (bookmarks == null) {
            bookmarks = Maps.newMap();
        }
        if (bookmarks.get(bookmark.getId()) != null) {
            return;
        }
        bookmarks.put(bookmark.getId(), bookmark);
        if (bookmarksList == null) {
            bookmarksList = Lists.newArrayList();
        }
        bookmarksList.add(bookmark);
    }

    public void addNote(Note note) {
        if (notes == null) {
            notes = Maps.newMap();
        }
        if (notes.get(note.getId()) != null) {
            return;
        }
        notes.put(note.getId(), note);
        if (notesList == null) {
            notesList = Lists.newArrayList();
        }
        notesList.add(note);
    }

    public void addComment(Comment comment) {
        if (comments == null) {
            comments = Maps.newMap();
        }
        if (comments.get(comment.getId()) != null) {
            return;
        }
        comments.put(comment.getId(), comment);
        if (commentsList == null) {
            commentsList = Lists.newArrayList();
        }
        commentsList.add(comment);
    }

    /**
     * Falls back to a fixed label when no named genre has been added, so callers never get null or
     * an empty string here.
     */
    public String getGenresString() {
        if (genresString == null || genresString.isEmpty()) {
            return "Sonstiges";
        } else {
            return genresString;
        }
    }

    /**
     * Parses with the pattern yyyy-MM-dd HH:mm:ss in the default time zone. A new formatter per
     * call avoids sharing a SimpleDateFormat, which is not thread-safe. Null input, or text that
     * fails to parse, leaves dateRead as it was.
     */
    public void setDateRead(String dateRead) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (dateRead != null) {
            try {
                this.dateRead = simpleDateFormat.parse(dateRead);
            } catch (ParseException e) {
                // Values that are plain numbers up to 1 are not dates; only log the rest
                try {
                    // A value such as 0.75 parses as a float of at most 1 and is dropped without a
                    // log. A larger number such as 5 is logged as a date format error, and text
                    // that is neither date nor number, such as a date missing its time part, is
                    // logged as a convert error.
                    if (Float.parseFloat(dateRead) > 1) {
                        LogUtils.LOGE("Book date read format error", e.getMessage(), e);
                    }
                } catch (NumberFormatException e1) {
                    LogUtils.LOGE("Book date read format / convert error", e1.getMessage(), e1);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "[Book Id]: " + id + " [Book Title]: " + title;
    }

    /**
     * Stores "0" for null or the literal text "null"; any other string, including an empty one, is
     * kept as given.
     */
    public void setPosition(String position) {
        if (position == null || position.equals("null")) {
            this.position = "0";
        } else {
            this.position = position;
        }
    }

    /**
     * Returns "0" rather than null, while an empty string set earlier comes back as it is.
     */
    public String getPosition() {
        if (position == null || position.equals("null")) {
            return "0";
        } else {
            return position;
        }
    }

    /**
     * Two books are equal when id, title, rating, totalReaders and cover all match, with null
     * matching null. Authors, genres, progress and every other field are ignored, so the same book
     * loaded with different progress still compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Book book = (Book) o;

        if (id != null ? !id.equals(book.id) : book.id != null) return false;
        if (title != null ? !title.equals(book.title) : book.title != null) return false;
        // Float.compare treats 0.0 and -0.0 as different and NaN as equal to itself, unlike ==.
        if (Float.compare(book.rating, rating) != 0) return false;
        if (totalReaders != book.totalReaders) return false;
        return !(cover != null ? !cover.equals(book.cover) : book.cover != null);

    }

    /**
     * Combines the same five fields as equals with the usual multiplier of 31. A rating of 0.0 or
     * -0.0 contributes 0, since -0.0f != +0.0f is false, so books differing only in that sign are
     * unequal but hash alike, which the hashCode contract allows.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (rating != +0.0f ? Float.floatToIntBits(rating) : 0);
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        result = 31 * result + totalReaders;
        return result;
    }

    /**
     * Builds a book from the current cursor row by fixed column positions, not by names. Where a
     * getColumnIndex check appears, the name only tells whether the query included that optional
     * column, and the value is still read from a hard-coded position. Every query feeding this
     * method must therefore keep the same column order.
     */
    public static Book createBookFromCursor(Cursor cursor) {
        Book book = new Book();
        book.setId(cursor.getString(1));
        book.setCover(cursor.getString(3));
        book.setTitle(cursor.getString(5));
        book.setRating(cursor.getFloat(4));
        book.setFirstAuthorName(cursor.getString(13));
        book.setLastAuthorName(cursor.getString(14));

        // Publisher and provider objects are always created, even when their id and name columns
        // are null.
        Publisher publisher = new Publisher();
        publisher.setId(cursor.getString(2));
        publisher.setName(cursor.getString(28));
        book.setPublisher(publisher);

        Provider provider = new Provider();
        provider.setId(cursor.getString(15));
        provider.setName(cursor.getString(29));
        book.setProvider(provider);

        // The Date constructor reads these long columns as milliseconds since the epoch.
        book.setDateRated(new Date(cursor.getLong(6)));
        book.setDescription(cursor.getString(17));
        book.setTotalReaders(cursor.getInt(7));
        if (cursor.getColumnIndex("score") != -1) {
            book.setScore(cursor.getFloat(36));
        }
        book.setTotalPages(cursor.getInt(8));
        book.setMostRead(cursor.getInt(9));
        book.setFeaturedPos(cursor.getInt(10));
        // Only a non-null column sets the relevance order; otherwise it stays 0.
        if (cursor.isNull(11) == false) {
            book.setSearchRelevanceOrder(cursor.getInt(11));
        }
        book.setLastReviewId(cursor.getString(12));
        // Built from Config.BASE_URL, the book id and the current session token. The token is
        // captured once here, so the stored URL does not change if the token changes later.
        book.setEpub(Config.BASE_URL + "getfile/" + book.getId() + "?session_token=" + UserUtils.getAuthToken());
        book.setPosition(cursor.getString(33));
        book.setIsbn(cursor.getString(18));
        book.setReviews(cursor.getInt(19));
        book.setNrPages(cursor.getInt(20));
        book.setSize(cursor.getString(21));
        book.setLanguage(cursor.getString(22));
        book.setDatePublished(new Date(cursor.getLong(23)));
        book.setBookmarksNo(cursor.getInt(31));
        book.setOfflinePath(cursor.getString(32));
        if (cursor.getColumnIndex("date_read") != -1) {
            book.setDateRead(cursor.getString(34));
        }

        if (cursor.getColumnIndex("unavailable") != -1) {
            // Only a stored value of exactly 1 marks the book unavailable. Any other number, or a
            // missing column, leaves it available.
            book.setUnavailable(cursor.getInt(35)==1);
        }

        if (cursor.getColumnIndex("pricetier") != -1) {
            book.setPriceTier(cursor.getString(37));
        }

        if (cursor.getColumnIndex("start_date") != -1) {
            book.setStartDate(cursor.getString(38));
        }
        if (cursor.getColumnIndex("start_date_string") != -1) {
            book.setStartDateString(cursor.getString(39));
        }
        if (cursor.getColumnIndex("expiration_date") != -1) {
            book.setExpirationDate(cursor.getString(40));
        }
        if (cursor.getColumnIndex("expiration_date_string") != -1) {
            book.setExpirationDateString(cursor.getString(41));
        }

        if (cursor.getColumnIndex("progress") != -1) {
            book.setProgress(cursor.getDouble(42));
        }

        if (cursor.getColumnIndex("date_string") != -1) {
            book.setDateString(cursor.getInt(42));
        }

        if (cursor.getColumnIndex("position") != -1) {
            book.setPosition(cursor.getString(33));
        }

        if (cursor.getColumnIndex("date_added") != -1) {
            book.setDateAdded(cursor.getString(42));

        }

        // Each row holds at most one author and one genre. Because addAuthor and addGenre skip ids
        // already held, a caller can add the authors and genres of further rows for the same book
        // to this object without duplicates.
        Author author = new Author();
        author.setId(cursor.getString(24));
        author.setName(cursor.getString(25));
        book.addAuthor(author);

        Genre genre = new Genre();
        genre.setId(cursor.getString(26));
        genre.setName(cursor.getString(27));
        book.addGenre(genre);


        // Columns from 33 on carry different data in each of these three blocks. The marker column
        // present decides which block applies: zoom for a bookmark, comment_text for a comment,
        // note for a note.
        if (cursor.getColumnIndex("zoom") != -1) {
            Bookmark bookmark = new Bookmark();
            bookmark.setId(cursor.getString(36));
            bookmark.setIndex(cursor.getInt(34));
            bookmark.setPosition(cursor.getInt(37));
            bookmark.setText(cursor.getString(33));
            bookmark.setZoom(cursor.getDouble(35));
            bookmark.setProgress(cursor.getDouble(38));
            bookmark.setStatus(cursor.getInt(39));

            book.addBookmark(bookmark);
        }

        if (cursor.getColumnIndex("comment_text") != -1) {
            Comment comment = new Comment();
            comment.setId(cursor.getString(33));
            // The comment's book id comes from the book already built, not from a column.
            comment.setBookId(book.getId());
            comment.setCommentText(cursor.getString(35));
            comment.setUserName(cursor.getString(34));
            comment.setUserProfileImage(cursor.getString(38));
            comment.setCommentDate(new Date(cursor.getLong(36)));
            comment.setUserId(cursor.getString(37));

            book.addComment(comment);
        }

        if (cursor.getColumnIndex("note") != -1) {
            Note note = new Note();
            note.setId(cursor.getString(33));
            note.setNote(cursor.getString(34));
            note.setBookId(cursor.getString(35));
            note.setUserId(cursor.getString(36));
            note.setStartPosition(cursor.getInt(37));
            note.setEndPosition(cursor.getInt(38));
            note.setProgress(cursor.getDouble(39));
            note.setIndex(cursor.getInt(40));

            book.addNote(note);
        }

        return book;
    }

    /**
     * Returns the internal list itself, which is null before any author is added. Changing it from
     * outside bypasses the id map and leaves authorsString and authorsReverseString stale.
     */
    public List<Author> getAuthors() {
        return authorsList;
    }

    public String getAuthorsReverseString() {
        return authorsReverseString;
    }

    public String getAuthorsString() {
        return authorsString;
    }

    public List<Bookmark> getBookmarks() {
        return bookmarksList;
    }

    public List<Comment> getComments() {
        return commentsList;
    }

    public String getCover() {
        return cover;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public Date getDatePublished() {
        return datePublished;
    }

    public Date getDateRated() {
        return dateRated;
    }

    public Date getDateRead() {
        return dateRead;
    }

    public int getDateString() {
        return dateString;
    }

    public String getDescription() {
        return description;
    }

    public String getEpub() {
        return epub;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getExpirationDateString() {
        return expirationDateString;
    }

    public int getFeaturedPos() {
        return featuredPos;
    }

    public String getFirstAuthorName() {
        return firstAuthorName;
    }

    public List<Genre> getGenres() {
        return genresList;
    }

    public String getId() {
        return id;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getLanguage() {
        return language;
    }

    public String getLastAuthorName() {
        return lastAuthorName;
    }

    public String getLastReviewId() {
        return lastReviewId;
    }

    public int getMostRead() {
        return mostRead;
    }

    public List<Note> getNotes() {
        return notesList;
    }

    public int getNrPages() {
        return nrPages;
    }

    public String getOfflinePath() {
        return offlinePath;
    }

    public String getPriceTier() {
        return priceTier;
    }

    public double getProgress() {
        return progress;
    }

    public int getProgressIndex() {
        return progressIndex;
    }

    public int getProgressPosition() {
        return progressPosition;
    }

    public Provider getProvider() {
        return provider;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public float getRating() {
        return rating;
    }

    public int getReviews() {
        return reviews;
    }

    public float getScore() {
        return score;
    }

    public int getSearchRelevanceOrder() {
        return searchRelevanceOrder;
    }

    public String getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getTotalReaders() {
        return totalReaders;
    }

    public boolean isUnavailable() {
        return isUnavailable;
    }

    /**
     * Replaces only the list. The id map still holds ids from earlier addBookmark calls, and a
     * later addBookmark checks against that map, not against the new list.
     */
    public void setBookmarks(List<Bookmark> bookmarks) {
        this.bookmarksList = bookmarks;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setDatePublished(Date datePublished) {
        this.datePublished = datePublished;
    }

    public void setDateRated(Date dateRated) {
        this.dateRated = dateRated;
    }

    public void setDateString(int dateString) {
        this.dateString = dateString;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEpub(String epub) {
        this.epub = epub;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setExpirationDateString(String expirationDateString) {
        this.expirationDateString = expirationDateString;
    }

    public void setFeaturedPos(int featuredPos) {
        this.featuredPos = featuredPos;
    }

    public void setFirstAuthorName(String firstAuthorName) {
        this.firstAuthorName = firstAuthorName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastAuthorName(String lastAuthorName) {
        this.lastAuthorName = lastAuthorName;
    }

    public void setLastReviewId(String lastReviewId) {
        this.lastReviewId = lastReviewId;
    }

    public void setMostRead(int mostRead) {
        this.mostRead = mostRead;
    }

    public void setNrPages(int nrPages) {
        this.nrPages = nrPages;
    }

    public void setOfflinePath(String offlinePath) {
        this.offlinePath = offlinePath;
    }

    public void setPriceTier(String priceTier) {
        this.priceTier = priceTier;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setProgressIndex(int progressIndex) {
        this.progressIndex = progressIndex;
    }

    public void setProgressPosition(int progressPosition) {
        this.progressPosition = progressPosition;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setReviews(int reviews) {
        this.reviews = reviews;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setSearchRelevanceOrder(int searchRelevanceOrder) {
        this.searchRelevanceOrder = searchRelevanceOrder;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setStartDateString(String startDateString) {
        this.startDateString = startDateString;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public void setTotalReaders(int totalReaders) {
        this.totalReaders = totalReaders;
    }

    public void setUnavailable(boolean unavailable) {
        isUnavailable = unavailable;
    }
}
