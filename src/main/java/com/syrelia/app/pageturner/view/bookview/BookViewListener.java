package com.syrelia.app.pageturner.view.bookview;

import com.syrelia.app.pageturner.dto.HighLight;

import nl.siegmann.epublib.domain.Book;

/**
 * Events of a BookView (loading, progress, page numbering) and the gestures on it. The boolean
 * gesture callbacks answer whether the gesture was used.
 */
public interface BookViewListener {

    void bookOpened(Book book);

    void errorOnBookOpening(String reason);

    void parseEntryStart(int index);

    void parseEntryComplete(int index, String title);

    void readingFile();

    void renderingText();

    void progressUpdate(double progressPercentage, int percentage, int pageNumber, int totalPages);

    void onStartCalculatePageNumbers();

    void onCalculatePageNumbersComplete();

    boolean onSwipeLeft();

    boolean onSwipeRight();

    boolean onSwipeUp();

    boolean onSwipeDown();

    void onScreenTap();

    boolean onTapLeftEdge();

    boolean onTapRightEdge();

    boolean onTapTopEdge();

    boolean onTapBottomEdge();

    boolean onLeftEdgeSlide(int value);

    boolean onRightEdgeSlide(int value);

    void onWordLongPressed(CharSequence word);

    void onHighLightClick(HighLight highLight);
}
