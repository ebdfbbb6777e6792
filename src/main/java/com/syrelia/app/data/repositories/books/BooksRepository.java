/*
 * Declares book list reads and reading-history writes as rx Observables. Seven queries emit a Set
 * of Book and two emit a List, and history entries can be saved by Integer id, deleted by String
 * id, one at a time or by list, or cleared entirely.
 */
package com.syrelia.app.data.repositories.books;

import com.syrelia.app.io.model.Book;

import java.util.List;
import java.util.Set;

import rx.Observable;

public interface BooksRepository {
    Observable<Set<Book>> getLastRated();

    Observable<Set<Book>> getMostRead();

    Observable<Set<Book>> getWhatsNew();

    Observable<Set<Book>> getCurrentlyRead();

    Observable<Set<Book>> getHistoryList();

    Observable<Void> saveHistoryList(List<Integer> bookIds);

    Observable<Void> deleteHistoryBooks(List<String> bookIds);

    Observable<Void> saveHistoryBook(Integer bookId);

    Observable<Void> deleteHistoryBook(String bookId);

    Observable<Void> clearHistoryTable();

    Observable<Set<Book>> getMyRecommendations();

    Observable<Set<Book>> getOfflineBooks();

    Observable<List<Book>> getSimilarSeries();

    Observable<List<Book>> getSimilarAuthor();
}
