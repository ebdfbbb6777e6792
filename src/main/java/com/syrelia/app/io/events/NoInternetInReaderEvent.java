/*
 * Signals no internet in the reader, with type TYPE_NO_INTERNET_IN_READER and a flag marking a
 * final warning.
 */
package com.syrelia.app.io.events;

public class NoInternetInReaderEvent extends BaseEvent {
    private boolean finalWarning;

    public NoInternetInReaderEvent(boolean finalWarning) {
        super(TYPE_NO_INTERNET_IN_READER);

        this.finalWarning = finalWarning;
    }

    public boolean isFinalWarning() {
        return finalWarning;
    }
}
