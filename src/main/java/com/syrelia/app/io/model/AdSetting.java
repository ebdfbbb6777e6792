/*
 * Plain mutable holder for one ad key and five int settings, with no checks on any value. The ints
 * start at 0 and the key at null until their setters run.
 */
package com.syrelia.app.io.model;

public class AdSetting {
    private String adKey;
    private int appearDelay;
    private int keepPages;
    private int pageCounter;
    private int pageShift;
    private int pagesSkipFirstRead;

    public String getAdKey() {
        return adKey;
    }

    public int getAppearDelay() {
        return appearDelay;
    }

    public int getKeepPages() {
        return keepPages;
    }

    public int getPageCounter() {
        return pageCounter;
    }

    public int getPageShift() {
        return pageShift;
    }

    public int getPagesSkipFirstRead() {
        return pagesSkipFirstRead;
    }

    public void setAdKey(String adKey) {
        this.adKey = adKey;
    }

    public void setAppearDelay(int appearDelay) {
        this.appearDelay = appearDelay;
    }

    public void setKeepPages(int keepPages) {
        this.keepPages = keepPages;
    }

    public void setPageCounter(int pageCounter) {
        this.pageCounter = pageCounter;
    }

    public void setPageShift(int pageShift) {
        this.pageShift = pageShift;
    }

    public void setPagesSkipFirstRead(int pagesSkipFirstRead) {
        this.pagesSkipFirstRead = pagesSkipFirstRead;
    }

    /**
     * Returns just the key, so a setting with no key gives null here, and two settings with the
     * same key print alike whatever their other values.
     */
    @Override
    public String toString() {
        return adKey;
    }
}
