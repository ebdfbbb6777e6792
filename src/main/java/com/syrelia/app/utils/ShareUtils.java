package com.syrelia.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syrelia.app.R;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.ui.tablet.DeepLinkActivity;

/**
 * Shares web links that DeepLinkActivity opens again in the app: /ebooks/&lt;id&gt; for a book and
 * /reading-lists/&lt;id&gt; for a public reading list.
 */
public class ShareUtils {

    /**
     * Public web site of the store; the share links point here.
     */
    private static final String WEB_URL = "https://www.books-app.example/";

    public void shareBook(Book book, Activity activity) {
        share(activity, book.getTitle() + ", " + book.getAuthorsString(), bookUrl(book.getId()));
    }

    /**
     * Uses the book's title when the book is stored locally, otherwise only the link.
     */
    public static void shareBookById(String bookId, Context ctx) {
        Book book = DatabaseHelper.getInst().getBookById(bookId);
        share(ctx, book == null ? null : book.getTitle() + ", " + book.getAuthorsString(), bookUrl(bookId));
    }

    /**
     * The list must already be public for the link to open for others.
     */
    public void shareBookListById(String listId, Context ctx) {
        share(ctx, null, WEB_URL + DeepLinkActivity.PUBLIC_BOOKLIST_DEEP_LINK + "/" + listId);
    }

    private static String bookUrl(String bookId) {
        return WEB_URL + DeepLinkActivity.EBOOK_DEEP_LINK + "/" + bookId;
    }

    private static void share(Context ctx, String subject, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, subject == null ? url : subject + "\n" + url);
        Intent chooser = Intent.createChooser(intent, ctx.getText(R.string.share));
        if (!(ctx instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(chooser);
    }
}
