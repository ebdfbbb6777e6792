/*
 * Turns JSON objects from server responses into ContentProviderOperation entries for the app's
 * content provider, and also handles error responses and user profile data. Callers pass one
 * shared operations list. Each parse method appends inserts for its row and any related rows, and
 * returns the row's id so a parent row can store it as a foreign key. parseBook is the main path:
 * it calls most of the other parse methods and adds the book row near the end of its work. The
 * delete helpers return without doing anything when the list is empty, and two of them put their
 * delete at index 0, so they must be called after the parse calls have filled the list.
 * handleErrors and parseUserDetails touch shared user state through UserUtils instead of the list.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.content.Intent;

import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.ui.tablet.LoginActivity;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

import static com.syrelia.app.utils.LogUtils.LOGD;
import static com.syrelia.app.utils.LogUtils.LOGE;
import static com.syrelia.app.utils.LogUtils.makeLogTag;

public class HandlerHelper {

    /**
     * Log tag passed to every LOGD and LOGE call in this class.
     */
    private static final String TAG = makeLogTag(HandlerHelper.class);


    /**
     * @param operations batch operations
     * @param contentValue value stored in the book's content row
     * @param bookJson JSONObject containing all the data
     * @return book ID
     */
    public static int parseBook(ArrayList<ContentProviderOperation> operations, int contentValue, JSONObject bookJson) throws NumberFormatException {

        // Builds the Books insert. It is only added to the list after the publisher, comment,
        // bookmark, note, provider, author and genre operations have been queued, so within the
        // batch those rows come before the book row.
        final ContentProviderOperation.Builder builder =  ContentProviderOperation.newInsert(SyreliaContract.Books.CONTENT_URI);

        // The id is kept as the original string for link rows and selection arguments, and parsed
        // to an int for the id column and the return value. For example, "42" is stored as 42 in
        // the book row and as "42" in the link rows. A non-numeric id throws NumberFormatException
        // before anything is added to the list.
        final String bookId = bookJson.getString("id");

        builder.withValue("id", Integer.parseInt(bookId));
        // The title and cover keys are required; a missing key fails in the JSON library and the
        // exception is not caught here.
        builder.withValue("title", bookJson.getString("title"));
        builder.withValue("cover", bookJson.getString("cover"));

        // rating
        if (!bookJson.isNull("rating") && bookJson.has("rating"))
            builder.withValue("rating", Double.parseDouble(bookJson.getString("rating")));

        // publisher
        builder.withValue("id_publisher", parsePublisher(
                operations, bookJson.getJSONObject("publisher")));

        // Every comment is parsed with the hour-minute-second formatter. parseComment drops a
        // comment whose date is missing or does not parse, so fewer comment rows than array
        // entries can be queued.
        if (bookJson.has("comments") && !bookJson.isNull("comments")) {

            final JSONArray commentsJsonArr = bookJson.getJSONArray("comments");
            final int length = commentsJsonArr.length();

            for (int i = 0; i < length; i++)
                parseComment(operations, commentsJsonArr.getJSONObject(i), Utils.sdfHMS);
        }

        // Bookmarks
        if (bookJson.has("bookmarks") && !bookJson.isNull("bookmarks")) {

            final JSONArray jsonArr = bookJson.getJSONArray("bookmarks");
            final int length = jsonArr.length();

            // Count the number of bookmarks for each book
            builder.withValue("has_bookmarks", length);

            // Queued before the new bookmark inserts so that, when the batch runs in order, the
            // book's earlier bookmarks are removed first. The empty-list guard in
            // deleteBookmarksForBook never applies here, because the publisher insert is already
            // in the list.
            deleteBookmarksForBook(operations, bookJson.getString("id"));

            for (int i = 0; i < length; i++)
                parseBookmark(operations, jsonArr.getJSONObject(i), bookId);
        }

        // Highlights / Notes
        if (bookJson.has("highlights") && !bookJson.isNull("highlights")) {

            final JSONArray jsonArr = bookJson.getJSONArray("highlights");
            final int length = jsonArr.length();

            // Unlike bookmarks, no delete is queued for earlier notes, so each note is only
            // inserted.
            for (int i = 0; i < length; i++)
                parseNote(operations, jsonArr.getJSONObject(i));
        }

        // provider
        if (bookJson.has("provider") && !bookJson.isNull("provider"))
            builder.withValue("id_provider", parseProvider(
                    operations, bookJson.getJSONObject("provider")));

        // Read with getLong, so the value goes into the column as a number, not a string.
        if (bookJson.has("date_rated") && !bookJson.isNull("date_rated"))
            builder.withValue("date_rated", bookJson.getLong("date_rated"));

        if (bookJson.has("description") && !bookJson.isNull("description"))
            builder.withValue("description", bookJson.getString("description"));

        if (bookJson.has("bio_note") && !bookJson.isNull("bio_note"))
            builder.withValue("bio_note", bookJson.getString("bio_note"));

        if (bookJson.has("isbn") && !bookJson.isNull("isbn"))
            builder.withValue("isbn", bookJson.getString("isbn"));

        // Count fields such as this one are read as strings and parsed, so "120" becomes 120. A
        // non-numeric value throws NumberFormatException.
        if (bookJson.has("nr_ratings") && !bookJson.isNull("nr_ratings"))
            builder.withValue("nr_ratings",
                    Integer.parseInt(bookJson.getString("nr_ratings")));

        if (bookJson.has("language") && !bookJson.isNull("language"))
            builder.withValue("language", bookJson.getString("language"));

        if (bookJson.has("size") && !bookJson.isNull("size"))
            builder.withValue("size", bookJson.getString("size"));

        if (bookJson.has("nr_pages") && !bookJson.isNull("nr_pages"))
            builder.withValue("nr_pages",
                    Integer.parseInt(bookJson.getString("nr_pages")));

        if (bookJson.has("total_readers") && !bookJson.isNull("total_readers"))
            builder.withValue("total_readers",
                    Integer.parseInt(bookJson.getString("total_readers")));

        if (bookJson.has("score") && !bookJson.isNull("score"))
            builder.withValue("score", Float.parseFloat(bookJson.getString("score")));

        if (bookJson.has("featured_pos"))
            builder.withValue("featured_pos", bookJson.getString("featured_pos"));

        if (bookJson.has("relevance_order") && !bookJson.isNull("relevance_order")) {

            // Presence and null are checked here, as on the other optional fields.
            final double relevanceDouble = bookJson.getDouble("relevance_order");
            builder.withValue("relevance_order", relevanceDouble);
        }

        if (bookJson.has("total_pages") && !bookJson.isNull("total_pages"))
            builder.withValue("total_pages",
                    Integer.parseInt(bookJson.getString("total_pages")));

        if (bookJson.has("most_read") && !bookJson.isNull("most_read"))
            builder.withValue("most_read",
                    Integer.parseInt(bookJson.getString("most_read")));


        if (bookJson.has("last_review_id") && !bookJson.isNull("last_review_id"))
            builder.withValue("last_review_id", bookJson.getString("last_review_id"));


        // Only ParseException is caught. A date that does not match Utils.sdfYMD leaves
        // date_published unset and does not stop the book being parsed.
        try {
            if (!bookJson.isNull("date_published") && bookJson.has("date_published")) {

                final Date datePublished = Utils.sdfYMD.parse(bookJson.getString("date_published"));
                // Stored as epoch milliseconds from the parsed Date.
                builder.withValue("date_published", datePublished.getTime());
            }

        } catch (ParseException pe) {
        }

        if (bookJson.has("position") && !bookJson.isNull("position"))
            builder.withValue("position", bookJson.getString("position"));

        if (bookJson.has("date_added") && !bookJson.isNull("date_added"))
            builder.withValue("date_added", bookJson.getString("date_added"));


        // isNull is also true when the key is absent, so the has check that follows never changes
        // the result. The same holds for the other isNull-then-has checks in this method.
        if (!bookJson.isNull("authors") && bookJson.has("authors")) {

            final JSONArray authorJsonArr = bookJson.getJSONArray("authors");

            if (authorJsonArr.length() > 0) {

                // The first and last entries of the authors array set these two columns. With one
                // author, both columns get the same name; with an empty array, both are left
                // unset.
                builder.withValue("first_author_name",
                        authorJsonArr.getJSONObject(0).getString("name"));
                builder.withValue("last_author_name",
                        authorJsonArr.getJSONObject(authorJsonArr.length() - 1).getString("name"));
            }

            // Each author gets its own Authors insert, followed by a BooksAuthors link row pairing
            // that author id with this book id. No delete of earlier author links is queued first.
            for (int i = 0; i < authorJsonArr.length(); i++) {

                final int authorId = HandlerHelper.parseAuthor(operations, authorJsonArr.getJSONObject(i));

                // Matching author to book
                final ContentProviderOperation.Builder authorsBuilder =
                        ContentProviderOperation.newInsert(SyreliaContract.BooksAuthors.CONTENT_URI);
                authorsBuilder.withValue("id_author", authorId);
                authorsBuilder.withValue("id_book", bookId);

                operations.add(authorsBuilder.build());
            }
        }

        // add categories (genres)
        if (!bookJson.isNull("categories") && bookJson.has("categories")) {

            // genres
            final ContentProviderOperation.Builder genreBuilder =
                    ContentProviderOperation.newDelete(SyreliaContract.BooksGenres.CONTENT_URI);

            // All existing genre links for this book are deleted before the new links are queued,
            // so the genres in the response replace the stored ones. An empty categories array
            // therefore clears the book's genres.
            genreBuilder.withSelection("id_book=?", new String[]{bookId});
            operations.add(genreBuilder.build());

            final JSONArray genresJsonArr = bookJson.getJSONArray("categories");

            for (int i = 0; i < genresJsonArr.length(); i++) {

                // parseGenre appends the genre row itself. The link insert that follows pairs its
                // numeric id with the book's string id.
                final int genreId = HandlerHelper.parseGenre(
                        operations, genresJsonArr.getJSONObject(i));

                // matching genre to book
                final ContentProviderOperation.Builder genresBuilder =
                        ContentProviderOperation.newInsert(SyreliaContract.BooksGenres.CONTENT_URI);

                genresBuilder.withValue("id_genre", genreId);
                genresBuilder.withValue("id_book", bookId);

                operations.add(genresBuilder.build());
            }
        }

        if (bookJson.has("date_read") && !bookJson.isNull("date_read"))
            builder.withValue("date_read", bookJson.getString("date_read"));


        if (bookJson.has("unavailable") && !bookJson.isNull("unavailable"))
            builder.withValue("unavailable", bookJson.getBoolean("unavailable"));

        if (bookJson.has("pricetier") && !bookJson.isNull("pricetier"))
            builder.withValue("pricetier", bookJson.getString("pricetier"));

        if (bookJson.has("start_date") && !bookJson.isNull("start_date"))
            builder.withValue("start_date", bookJson.getString("start_date"));

        if (bookJson.has("start_date_string") && !bookJson.isNull("start_date_string"))
            builder.withValue("start_date_string", bookJson.getString("start_date_string"));

        if (bookJson.has("expiration_date") && !bookJson.isNull("expiration_date"))
            builder.withValue("expiration_date", bookJson.getString("expiration_date"));

        if (bookJson.has("expiration_date_string") && !bookJson.isNull("expiration_date_string"))
            builder.withValue("expiration_date_string", bookJson.getString("expiration_date_string"));

        // Progress fields go into this same book builder instead of a separate row, so they must
        // be added before the build below.
        if (bookJson.has("progress") && !bookJson.isNull("progress"))
            parseProgress(builder, bookJson.getJSONObject("progress"));

        // Add book
        operations.add(builder.build());

        // Add book content
        final ContentProviderOperation.Builder contentBuilder =
                ContentProviderOperation.newInsert(SyreliaContract.BooksContent.CONTENT_URI);

        // Ties the book to contentValue. deleteBooksContent later removes these rows by the same
        // value, so books stored under one content value can be cleared together.
        contentBuilder.withValue("id_book", bookId);
        contentBuilder.withValue("content", contentValue);

        operations.add(contentBuilder.build());

        // Parsed again from the same string as at the start, so the returned id always equals the
        // stored id.
        return Integer.parseInt(bookId);
    }

    /**
     * Appends one Publishers insert from the required id and name, and returns the id parsed as an
     * int. For example, {"id":"7","name":"X"} returns 7.
     */
    public static int parsePublisher(ArrayList<ContentProviderOperation> operations, JSONObject publisherJson)
            throws NumberFormatException {

        final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                SyreliaContract.Publishers.CONTENT_URI);

        // A non-numeric id throws NumberFormatException, which this method declares, and in that
        // case nothing is appended.
        final int id = Integer.parseInt(publisherJson.getString("id"));

        builder.withValue("id", id);
        builder.withValue("name", publisherJson.getString("name"));

        operations.add(builder.build());

        return id;
    }

    /**
     * Works like parsePublisher for the Providers table. parseBook calls it only when the book has
     * a non-null provider object.
     */
    public static int parseProvider(ArrayList<ContentProviderOperation> operations, JSONObject providerJson)
            throws NumberFormatException {

        final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                SyreliaContract.Providers.CONTENT_URI);

        final int id = Integer.parseInt(providerJson.getString("id"));
        builder.withValue("id", id);

        builder.withValue("name", providerJson.getString("name"));

        operations.add(builder.build());

        return id;
    }

    /**
     * Appends an Authors insert from the required id and name. parseBook uses the returned int for
     * the BooksAuthors link row.
     */
    public static int parseAuthor(ArrayList<ContentProviderOperation> operations, JSONObject authorJson) {

        final ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(SyreliaContract.Authors.CONTENT_URI);

        final int id = Integer.parseInt(authorJson.getString("id"));

        builder.withValue("id", id);
        builder.withValue("name", authorJson.getString("name"));

        operations.add(builder.build());

        return id;
    }

    /**
     * Appends a Genres insert; the returned int becomes id_genre in a BooksGenres link row.
     */
    public static int parseGenre(ArrayList<ContentProviderOperation> operations, JSONObject genreJson) {

        final ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(SyreliaContract.Genres.CONTENT_URI);

        final int id = Integer.parseInt(genreJson.getString("id"));

        builder.withValue("id", id);
        builder.withValue("name", genreJson.getString("name"));

        operations.add(builder.build());

        return id;
    }

    /**
     * Adds values to a builder owned by the caller and appends nothing to the list. progress is
     * required; a_index and a_position are optional, because isNull also returns true for a
     * missing key.
     */
    public static void parseProgress(ContentProviderOperation.Builder builder, JSONObject jsonObject) {

        builder.withValue("progress", jsonObject.getDouble("progress"));

        if (!jsonObject.isNull("a_index"))
            builder.withValue("a_index", jsonObject.getInt("a_index"));

        if (!jsonObject.isNull("a_position"))
            builder.withValue("a_position", jsonObject.getInt("a_position"));
    }

    /**
     * Appends one Lists insert. The id, user_id, name, total_books and cover keys are required;
     * the rest are set only when present.
     */
    public static int parseList(ArrayList<ContentProviderOperation> operations, JSONObject obj) {

        final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                SyreliaContract.Lists.CONTENT_URI);

        final int id = Integer.parseInt(obj.getString("id"));
        builder.withValue("id", id);

        builder.withValue("user_id", obj.getString("user_id"));
        builder.withValue("name", obj.getString("name"));

        // A date_created that fails to parse is dropped without logging.
        if (obj.has("date_created")) {
            try {
                final Date dateCreated = Utils.sdfHMS.parse(obj.getString("date_created"));
                builder.withValue("date_created", dateCreated.getTime());
            } catch (ParseException pe) {
            }
        }

        // date_added is written to the same date_created column and is parsed later, so it
        // overrides date_created when both are present and both parse.
        if (obj.has("date_added")) {
            try {
                final Date dateAdded = Utils.sdfHMS.parse(obj.getString("date_added"));
                builder.withValue("date_created", dateAdded.getTime());
            } catch (ParseException pe) {
                LOGE(TAG, pe.getMessage(), pe);
            }
        }

        if (obj.has("is_public"))
            builder.withValue("is_public", obj.getInt("is_public"));

        if (obj.has("is_followed"))
            builder.withValue("is_followed", obj.getInt("is_followed"));

        // date_string is parsed into an int, so a non-numeric value throws NumberFormatException
        // and the list row is not added.
        if (obj.has("date_string"))
            builder.withValue("date_string", Integer.parseInt(obj.getString("date_string")));

        if (obj.has("username"))
            builder.withValue("username", obj.getString("username"));

        if (obj.has("user_profile_image"))
            builder.withValue("user_profile_image", obj.getString("user_profile_image"));

        // total_books is stored as the raw string, with no parsing.
        builder.withValue("total_books", obj.getString("total_books"));
        builder.withValue("cover", obj.getString("cover"));

        operations.add(builder.build());

        return id;
    }

    /**
     * Same mapping as parseList, but into the BooklistsSimilar table, and only date_added is read
     * as the creation time.
     */
    public static int parseBooklistSimilar(ArrayList<ContentProviderOperation> operations, JSONObject obj) {

        final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                SyreliaContract.BooklistsSimilar.CONTENT_URI);

        final int id = Integer.parseInt(obj.getString("id"));
        builder.withValue("id", id);
        builder.withValue("user_id", obj.getString("user_id"));
        builder.withValue("name", obj.getString("name"));

        if (obj.has("date_added")) {
            try {
                final Date dateAdded = Utils.sdfHMS.parse(obj.getString("date_added"));
                // Parsed with the hour-minute-second formatter into epoch milliseconds; a failure
                // is logged and the column is left unset.
                builder.withValue("date_created", dateAdded.getTime());
            } catch (ParseException pe) {
                LOGE(TAG, pe.getMessage(), pe);
            }
        }

        if (obj.has("is_public"))
            builder.withValue("is_public", obj.getInt("is_public"));

        if (obj.has("is_followed"))
            builder.withValue("is_followed", obj.getInt("is_followed"));

        if (obj.has("date_string"))
            builder.withValue("date_string", Integer.parseInt(obj.getString("date_string")));

        if (obj.has("username"))
            builder.withValue("username", obj.getString("username"));

        if (obj.has("user_profile_image"))
            builder.withValue("user_profile_image", obj.getString("user_profile_image"));

        builder.withValue("total_books", obj.getString("total_books"));
        builder.withValue("cover", obj.getString("cover"));

        operations.add(builder.build());

        return id;
    }

    /**
     * Unlike parseList, the user fields, is_public, is_followed and featured are all required
     * here. date_string is the only optional key.
     */
    public static int parsePublicReadingList(ArrayList<ContentProviderOperation> operations, JSONObject obj) {

        final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                SyreliaContract.PublicReadingLists.CONTENT_URI);

        final int id = Integer.parseInt(obj.getString("id"));

        builder.withValue("id", id);
        builder.withValue("user_id", obj.getString("user_id"));
        builder.withValue("username", obj.getString("username"));
        builder.withValue("user_profile_image", obj.getString("user_profile_image"));
        builder.withValue("name", obj.getString("name"));

        // A date_created that fails to parse leaves the column unset without logging. A missing
        // key is not caught by this try, because only ParseException is handled.
        try {
            final Date dateCreated = Utils.sdfHMS.parse(obj.getString("date_created"));
            builder.withValue("date_created", dateCreated.getTime());

        } catch (ParseException pe) {
        }

        builder.withValue("total_books", obj.getString("total_books"));
        builder.withValue("cover", obj.getString("cover"));
        builder.withValue("is_public", obj.getInt("is_public"));
        builder.withValue("is_followed", obj.getInt("is_followed"));
        builder.withValue("featured", obj.getInt("featured"));

        if (obj.has("date_string"))
            builder.withValue("date_string", Integer.parseInt(obj.getString("date_string")));

        operations.add(builder.build());

        return id;
    }

    /**
     * Appends the category rows and series-to-category links first and the series row last. It
     * returns nothing, and the id stays a string throughout.
     */
    public static void parseSeries(ArrayList<ContentProviderOperation> operations, JSONObject seriesJson) {

        final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                SyreliaContract.Series.CONTENT_URI);

        final String id = seriesJson.getString("id");
        builder.withValue("id", id);
        builder.withValue("name", seriesJson.getString("name"));
        // total_books and recently_read are read as strings and parsed into ints; a non-numeric
        // value throws before any operation from this call is added.
        builder.withValue("total_books", Integer.parseInt(
                seriesJson.getString("total_books")));
        builder.withValue("cover", seriesJson.getString("cover"));
        builder.withValue("recently_read", Integer.parseInt(
                seriesJson.getString("recently_read")));
        builder.withValue("book_id", seriesJson.getString("book_id"));

        if (!seriesJson.isNull("categories") && seriesJson.has("categories")) {

            // categories
            final ContentProviderOperation.Builder seriesCategBuilder =
                    ContentProviderOperation.newDelete(SyreliaContract.SeriesCategories.CONTENT_URI);

            // Earlier category links for this series are deleted before the new links are queued,
            // so the response's categories replace the stored ones.
            seriesCategBuilder.withSelection("id_series=?", new String[]{id});
            operations.add(seriesCategBuilder.build());

            final JSONArray categoriesJsonArr = seriesJson.getJSONArray("categories");

            for (int i = 0; i < categoriesJsonArr.length(); i++) {

                // parseCategory appends the category row and returns its string id, which is used
                // directly as id_category.
                final String categoryId = HandlerHelper.parseCategory(
                        operations, categoriesJsonArr.getJSONObject(i));

                // matching category to series
                final ContentProviderOperation.Builder categoriesBuilder =
                        ContentProviderOperation.newInsert(SyreliaContract.SeriesCategories.CONTENT_URI);

                categoriesBuilder.withValue("id_series", id);
                categoriesBuilder.withValue("id_category", categoryId);

                operations.add(categoriesBuilder.build());
            }
        }

        operations.add(builder.build());
    }

    /**
     * Appends a Categories insert. Unlike the other lookup parsers, it keeps the id as a string
     * and returns it unparsed.
     */
    public static String parseCategory(ArrayList<ContentProviderOperation> operations, JSONObject categoriesJson) {

        final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                SyreliaContract.Categories.CONTENT_URI);

        final String id = categoriesJson.getString("id");

        builder.withValue("id", id);
        builder.withValue("name", categoriesJson.getString("name"));

        operations.add(builder.build());

        return id;
    }

    /**
     * The caller supplies the book id, because a bookmark row takes its id_book from the enclosing
     * book, not from the bookmark JSON. Every field except id is optional.
     */
    public static int parseBookmark(ArrayList<ContentProviderOperation> operations, JSONObject bookmarkJson, String idBook) {

        final ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(SyreliaContract.Bookmarks.CONTENT_URI);

        final int id = Integer.parseInt(bookmarkJson.getString("id"));
        builder.withValue("id", id);

        builder.withValue("id_book", idBook);

        if (!bookmarkJson.isNull("text"))
            builder.withValue("text", bookmarkJson.getString("text"));

        if (!bookmarkJson.isNull("zoom")) {
            // zoom can arrive as a string or as a number. Both forms end up as a double, so "1.5"
            // and 1.5 store the same value.
            if (bookmarkJson.get("zoom") instanceof String)
                builder.withValue("zoom", Double.parseDouble(bookmarkJson.getString("zoom")));
            else
                builder.withValue("zoom", bookmarkJson.getDouble("zoom"));
        }

        // The JSON key index is stored in the bookmark_index column. position and progress below
        // are read through their string form and parsed.
        if (!bookmarkJson.isNull("index"))
            builder.withValue("bookmark_index", Integer.parseInt(bookmarkJson.
                    getString("index")));

        if (!bookmarkJson.isNull("position"))
            builder.withValue("position", Integer.parseInt(bookmarkJson.
                    getString("position")));

        if (!bookmarkJson.isNull("progress"))
            builder.withValue("progress", Double.parseDouble(bookmarkJson.
                    getString("progress")));

        operations.add(builder.build());

        return id;
    }

    /**
     * Appends a Notes insert and returns the id as a string. Only id is required; each other field
     * is set only when it is present and not null.
     */
    public static String parseNote(ArrayList<ContentProviderOperation> operations, JSONObject noteJson) {

        final ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(SyreliaContract.Notes.CONTENT_URI);

        final String id = noteJson.getString("id");
        builder.withValue("id", id);

        // note is preferred. note_text is used only when note is null or absent, and both go into
        // the same note column.
        if (!noteJson.isNull("note"))
            builder.withValue("note", noteJson.getString("note"));

        else if (!noteJson.isNull("note_text"))
            builder.withValue("note", noteJson.getString("note_text"));

        if (!noteJson.isNull("book_id"))
            builder.withValue("book_id", noteJson.getString("book_id"));

        if (!noteJson.isNull("user_id"))
            builder.withValue("user_id", noteJson.getString("user_id"));

        // start_position is only read through its string form, while the later position, progress
        // and index fields accept either a string or a number.
        if (!noteJson.isNull("start_position"))
            builder.withValue("start_position", Integer.parseInt(noteJson.getString("start_position")));

        if (!noteJson.isNull("end_position")) {
            if (noteJson.get("end_position") instanceof String)
                builder.withValue("end_position", Integer.parseInt(noteJson.getString("end_position")));
            else
                builder.withValue("end_position", noteJson.getInt("end_position"));
        }

        if (!noteJson.isNull("progress")) {
            if (noteJson.get("progress") instanceof String)
                builder.withValue("progress", Double.parseDouble(noteJson.getString("progress")));
            else
                builder.withValue("progress", noteJson.getDouble("progress"));
        }

        // The JSON key index is stored in the book_index column, after being parsed from a string
        // or read as an int.
        if (!noteJson.isNull("index")) {
            if (noteJson.get("index") instanceof String)
                builder.withValue("book_index", Integer.parseInt(noteJson.getString("index")));
            else
                builder.withValue("book_index", noteJson.getInt("index"));
        }

        operations.add(builder.build());

        return id;
    }


    /**
     * Appends a PriceTiers insert. Every key is required, and a missing one stops the method
     * before anything is appended.
     */
    public static int parsePriceTier(ArrayList<ContentProviderOperation> operations, JSONObject priceTierJson)
            throws NumberFormatException {

        final ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(SyreliaContract.PriceTiers.CONTENT_URI);

        final int idPriceTier = Integer.parseInt(priceTierJson.getString("id"));
        builder.withValue("id", idPriceTier);
        builder.withValue("name", priceTierJson.getString("name"));
        builder.withValue("purchasable",
                priceTierJson.getInt("purchasable"));
        builder.withValue("days_valid",
                priceTierJson.getInt("days_valid"));
        builder.withValue("price",
                priceTierJson.getDouble("price"));
        builder.withValue("google_product_identifier",
                priceTierJson.getString("google_product_identifier"));

        operations.add(builder.build());

        return idPriceTier;
    }

    /**
     * Returns without doing anything when removeContent is false or the list is empty. In the
     * empty case the stored tiers are kept, because no replacement tiers were parsed.
     */
    public static void deletePriceTiers(ArrayList<ContentProviderOperation> operations,
                                        boolean removeContent) {

        if (operations.size() == 0)
            return;

        if (removeContent) {

            LOGE(TAG, "[Delete Price Tiers Content]");

            final ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newDelete(SyreliaContract.PriceTiers.CONTENT_URI);

            // A delete on the whole PriceTiers URI, with no selection, is put at index 0 so it
            // runs before the tier inserts already in the list.
            operations.add(0, builder.build());
        }
    }

    /**
     * Returns the message text from a success response, or null otherwise. For example,
     * {"success":true,"response":{"message":"Hi"}} returns "Hi". A response that is false, null,
     * not an object or has no message gives null.
     */
    public static String parseInAppMessage(String response) {

        try {
            final JSONObject jObjMessage = new JSONObject(response);
            LOGD(TAG, "Response: " + response);

            // A missing success key throws JSONException, which is caught below, so the method
            // returns null.
            if (jObjMessage.getBoolean("success")) {

                final JSONObject jObjResponse = new JSONObject(response);

                final Object value = jObjResponse.get("response");

                // Compared with the JSON null sentinel, because a JSON null comes back as
                // JSONObject.NULL rather than as a Java null.
                if (value != JSONObject.NULL) {
                    if (value instanceof JSONObject) {

                        if (!((JSONObject) value).isNull("message")) {
                            return ((JSONObject) value).getString("message");
                        }
                    }
                }
            }

        } catch (JSONException jEx) {
            // Malformed JSON and missing keys end here and produce the null return below.
            LOGE(TAG, "JSONException", jEx);
        }

        return null;
    }

    /**
     * Logs the first error of a response, logs the user out when the
     * session is no longer valid and broadcasts the error.
     *
     * @param jsonResponse the json object which is a response from a request
     */
    public static void handleErrors(JSONObject jsonResponse) {

        // Reads only the first element of the error array; any further errors are ignored. An
        // empty or missing array fails in the JSON library and is not caught here.
        final JSONObject errorJson = jsonResponse.getJSONArray("error").getJSONObject(0);

        final String errorCode = errorJson.getString("code");
        final String errorMessage = errorJson.getString("message");

        LOGE(TAG, "[CODE]: " + errorCode + " [Message]: " + errorMessage);

        if ("user_is_not_logged".equals(errorCode)) {

            // The token is cleared and the user unloaded before the login screen starts, so the
            // screen opens with no session.
            UserUtils.setAuthToken(null);

            // Unload user properties
            UserUtils.unloadUser();

            // redirect user to login screen
            final Intent intent = new Intent(Utils.getContext(), LoginActivity.class);

            intent.putExtra("error_code", errorCode);
            intent.putExtra("error_message", errorMessage);
            // The activity is started from the context held by Utils instead of from an Activity,
            // and Android requires FLAG_ACTIVITY_NEW_TASK in that case.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Utils.getContext().startActivity(intent);
        }

        // Runs for every error code, including after the logout above, always with status 1.
        HandlerHelper.sendBroadcastIntent(1, errorCode, errorMessage);
    }

    /**
     * Sends a broadcast with the given status, code and message to this app.
     *
     * @param status  status value
     * @param code    error or status code
     * @param message message text
     */
    public static void sendBroadcastIntent(int status, String code, String message) {

        // Action string that receivers must match to get status updates.
        final Intent broadcastIntent = new Intent("com.appsrise.syrelia.action.ACTION_RECEIVED");

        broadcastIntent.putExtra("status", status);
        broadcastIntent.putExtra("code", code);
        broadcastIntent.putExtra("message", message);

        // Make the intent explicit by setting the package name
        broadcastIntent.setPackage(Utils.getContext().getPackageName());

        // Because of setPackage above, only receivers inside this app's package receive the
        // broadcast.
        Utils.getContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Same as the four-argument form with force set to false, so the delete happens only when
     * searchReq is null.
     */
    public static void deleteBooksContent(final ArrayList<ContentProviderOperation> operations,
                                          final String searchReq,
                                          final int contentValue) {
        deleteBooksContent(operations, searchReq, contentValue, false);
    }

    public static void deleteBooksContent(final ArrayList<ContentProviderOperation> operations,
                                          final String searchReq,
                                          final int contentValue,
                                          final boolean force) {

        // Nothing is deleted when nothing was parsed, so an empty response leaves the stored book
        // content in place.
        if (operations.size() == 0)
            return;


        // A delete is queued when searchReq is null or force is set, and contentValue is not -1.
        // For example, null with 5 deletes the content rows for 5, while "abc" with 5 and force
        // false queues nothing.
        if ((searchReq == null || force) && contentValue != -1) {

            LOGE(TAG, "[Delete Books Content][Content]: " + contentValue);

            final ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newDelete(SyreliaContract.BooksContent.CONTENT_URI);

            builder.withSelection("content=?", new String[]{contentValue + ""});
            // Put at index 0 so the old content rows are removed before parseBook's BooksContent
            // inserts, already in the list, run for the same value.
            operations.add(0, builder.build());
        }
    }

    /**
     * Deletes every bookmark row of one book. It appends instead of prepending, so it only runs
     * before operations that are added after this call.
     */
    public static void deleteBookmarksForBook(final ArrayList<ContentProviderOperation> operations, String bookId) {

        if (operations.size() == 0)
            return;

        LOGE(TAG, "[Delete Bookmark for book]");

        final ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(SyreliaContract.Bookmarks.CONTENT_URI);

        builder.withSelection("id_book=?", new String[]{bookId});

        operations.add(builder.build());
    }

    /**
     * Appends a Comments insert only when the date parses. The id, username, book_id, comment_text
     * and user_id keys are read outside the try, so a missing one is not caught here.
     */
    public static void parseComment(ArrayList<ContentProviderOperation> operations,
                                    JSONObject commentJson, SimpleDateFormat formatter) {

        final ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(SyreliaContract.Comments.CONTENT_URI);

        builder.withValue("id", commentJson.getString("id"));
        builder.withValue("username", commentJson.getString("username"));
        builder.withValue("book_id", commentJson.getString("book_id"));
        builder.withValue("comment_text", commentJson.getString("comment_text"));
        builder.withValue("user_id", commentJson.getString("user_id"));

        if (commentJson.has("user_profile_image"))
            builder.withValue("user_profile_image", commentJson.getString("user_profile_image"));

        // A missing date_comment (JSONException) or an unparseable one (ParseException) returns
        // before the add, so the whole comment is dropped, not only its date.
        try {
            final Date commentDate = formatter.parse(commentJson.getString("date_comment"));
            builder.withValue("date_comment", commentDate.getTime());

        } catch (JSONException jE) {
            return;

        } catch (ParseException pe) {
            LOGE(TAG, pe.getMessage(), pe);
            return;
        }

        operations.add(builder.build());
    }

    /**
     * Same flow as parseComment for the Reviews table. title and user_profile_image are optional,
     * and rating_value is required and parsed from a string.
     */
    public static void parseReview(ArrayList<ContentProviderOperation> operations,
                                   JSONObject reviewJson, SimpleDateFormat formatter) {

        final ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(SyreliaContract.Reviews.CONTENT_URI);

        builder.withValue("id", reviewJson.getString("id"));
        builder.withValue("username", reviewJson.getString("username"));
        builder.withValue("book_id", reviewJson.getString("book_id"));
        builder.withValue("review_text", reviewJson.getString("review_text"));

        if (reviewJson.has("title") && !reviewJson.isNull("title"))
            builder.withValue("title", reviewJson.getString("title"));

        // "4.0" becomes 4.0; a non-numeric value throws NumberFormatException and no review row is
        // added.
        builder.withValue("rating_value", Double.parseDouble(reviewJson.getString("rating_value")));

        if (reviewJson.has("user_profile_image"))
            builder.withValue("user_profile_image", reviewJson.getString("user_profile_image"));

        // As in parseComment, a missing or unparseable review date drops the review instead of
        // storing it without a date.
        try {
            final Date reviewDate = formatter.parse(reviewJson.getString("date_review"));
            builder.withValue("date_review", reviewDate.getTime());

        } catch (JSONException jE) {
            return;

        } catch (ParseException pe) {
            LOGE(TAG, pe.getMessage(), pe);
            return;
        }

        operations.add(builder.build());
    }

    /**
     * Copies profile fields into UserUtils. A field whose key is missing or null skips its setter,
     * so whatever UserUtils held for that field is not touched.
     */
    public static void parseUserDetails(JSONObject jsonResponse) {

        if (!jsonResponse.isNull("id"))
            UserUtils.setUserId(jsonResponse.getString("id"));

        if (!jsonResponse.isNull("username"))
            UserUtils.setUserUsername(jsonResponse.getString("username"));

        if (!jsonResponse.isNull("email"))
            UserUtils.setUserEmail(jsonResponse.getString("email"));

        if (!jsonResponse.isNull("first_name"))
            UserUtils.setUserFirstName(jsonResponse.getString("first_name"));

        if (!jsonResponse.isNull("last_name"))
            UserUtils.setUserLastName(jsonResponse.getString("last_name"));


        if (!jsonResponse.isNull("gender"))
            UserUtils.setUserGender(jsonResponse.getString("gender"));

        // date of birth
        if (!jsonResponse.isNull("dob"))
            UserUtils.setUserDob(jsonResponse.getString("dob"));

        // join date
        if (!jsonResponse.isNull("date_joined"))
            UserUtils.setUserDateJoined(jsonResponse.getString("date_joined"));

        // subscription type
        if (!jsonResponse.isNull("subscription_type"))
            UserUtils.setUserSubscription(jsonResponse.getString("subscription_type"));


        // nr_bought_books is the only count read as an int. The other counts below go to UserUtils
        // as strings.
        if (!jsonResponse.isNull("nr_bought_books"))
            UserUtils.setUserBoughtBooks(jsonResponse.getInt("nr_bought_books"));

        if (!jsonResponse.isNull("nr_lists"))
            UserUtils.setUserListsNo(jsonResponse.getString("nr_lists"));

        if (!jsonResponse.isNull("nr_comments"))
            UserUtils.setUserCommentsNo(jsonResponse.getString("nr_comments"));

        if (!jsonResponse.isNull("nr_ratings"))
            UserUtils.setUserRatingsNo(jsonResponse.getString("nr_ratings"));

        if (!jsonResponse.isNull("profile_image"))
            UserUtils.setUserProfileImg(jsonResponse.getString("profile_image"));

        // These flags are read with getBoolean, so the JSON values must be booleans or values the
        // library accepts as booleans.
        if (!jsonResponse.isNull("is_fb"))
            UserUtils.setUserIsFb(jsonResponse.getBoolean("is_fb"));

        if (!jsonResponse.isNull("is_active"))
            UserUtils.setUserIsActive(jsonResponse.getBoolean("is_active"));

        if (!jsonResponse.isNull("is_newsletter"))
            UserUtils.setUserIsNewsletter(jsonResponse.getBoolean("is_newsletter"));
    }
}
