package com.syrelia.app.utils;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.syrelia.app.io.QueryBooks;
import com.syrelia.app.provider.SyreliaContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The selection, arguments and projection that SelectionBuilder gives SQLite, alone and through the provider. */
@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    @Before
    public void setUp() {
        db.execSQL("CREATE TABLE a (id TEXT, name TEXT)");
        db.execSQL("CREATE TABLE b (id TEXT, a_id TEXT, kind TEXT)");
        db.execSQL("INSERT INTO a VALUES ('1', 'O''Brien'), ('2', 'Smith')");
        db.execSQL("INSERT INTO b VALUES ('10', '1', 'x'), ('20', '2', 'x'), ('30', '2', 'y')");
    }

    private static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder(String.valueOf(cursor.getString(0)));
            for (int i = 1; i < cursor.getColumnCount(); i++) row.append('|').append(cursor.getString(i));
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    private SelectionBuilder b() {
        return new SelectionBuilder().table("b");
    }

    @Test
    public void whereJoinsEachSelectionWithAndKeepsValuesAsParametersAndSkipsEmptyOnes() {
        String[] id = {"id"};
        assertEquals(Arrays.asList("10"), rows(b().where("kind=? OR kind=?", "x", "y").where("a_id=?", "1").query(db, id, "id")));
        assertEquals(Arrays.asList("20"), rows(b().where(null, (String[]) null).where("a_id=?", "2").where("").where("kind=?", "x").query(db, id, null)));
        assertEquals(Arrays.asList("10", "20", "30"), rows(b().where(null, (String[]) null).query(db, id, "id")));
        assertEquals(Arrays.asList("1"), rows(new SelectionBuilder().table("a").where("name=?", "O'Brien").query(db, id, null)));
        assertEquals(0, new SelectionBuilder().table("a").where("name=?", "x' OR '1'='1").delete(db));
    }

    @Test
    public void mapToTableQualifiesAProjectedColumnThatTheJoinedTablesShare() {
        assertEquals(Arrays.asList("20|Smith", "30|Smith"), rows(new SelectionBuilder().table("a JOIN b ON b.a_id=a.id")
                .mapToTable("id", "b").where("a.name=?", "Smith").query(db, new String[]{"id", "name"}, "b.id")));
    }

    private static void insert(Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    @Test
    public void aJoinUriPicksBooksByTheirContentListAsTheHomeListsAskForThem() {
        for (String[] book : new String[][]{{"1", "First", "1"}, {"2", "Second", "2"}, {"3", "Third", "1"}}) {
            insert(SyreliaContract.Books.CONTENT_URI, "id", book[0], "title", book[1]);
            insert(SyreliaContract.BooksContent.CONTENT_URI, "id_book", book[0], "content", book[2]);
        }
        insert(SyreliaContract.Authors.CONTENT_URI, "id", "7", "name", "Ann Reed");
        insert(SyreliaContract.BooksAuthors.CONTENT_URI, "id_book", "3", "id_author", "7");

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor cursor = resolver.query(SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL,
                "books_content.content=?", new String[]{"1"}, "CAST (books.id AS INTEGER) DESC LIMIT 10");
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) titles.add(cursor.getString(5) + "/" + cursor.getString(25));
        cursor.close();
        assertEquals(Arrays.asList("Third/Ann Reed", "First/null"), titles);
    }
}
