package com.syrelia.app.pageturner.dto;

/**
 * One entry of a book's table of contents: its title and the href (with an optional #fragment)
 * of the resource it points to.
 */
public class TocEntry {

    private final String title;
    private final String href;

    public TocEntry(String title, String href) {
        this.title = title;
        this.href = href;
    }

    public String getTitle() {
        return title;
    }

    public String getHref() {
        return href;
    }
}
