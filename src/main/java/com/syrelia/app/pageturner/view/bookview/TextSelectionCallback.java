package com.syrelia.app.pageturner.view.bookview;

/**
 * Actions on text selected in a BookView; offsets are relative to the page shown.
 */
public interface TextSelectionCallback {

    void highLight(int from, int to, String selectedText);

    boolean isDictionaryAvailable();

    void lookupDictionary(String text);

    void lookupWikipedia(String text);

    void lookupWiktionary(String text);

    void lookupGoogle(String text);

    void share(int from, int to, String selectedText);

    void onTextSelected();

    void onCABDismissed();
}
