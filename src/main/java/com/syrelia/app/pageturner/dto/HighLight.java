/*
 * Holds one highlight of a book section and converts it to and from a JSONObject. The file, text
 * and range are fixed at construction, while the colour and note can be changed later. toJSON
 * writes exactly the keys that fromJSON reads back, so a highlight survives a round trip through
 * stored JSON. isSameRange compares only the file, index, start and end, never the text, colour or
 * note.
 */
package com.syrelia.app.pageturner.dto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A highlighted range of one book section: start and end are character offsets in the section's
 * rendered text, index is the spine index.
 */
public class HighLight {

    private final String fileName;
    private final String displayText;
    private final int index;
    private final int start;
    private final int end;
    private int color;
    private String textNote;

    public HighLight(String fileName, String displayText, int index, int start, int end, int color) {
        this.fileName = fileName;
        this.displayText = displayText;
        this.index = index;
        this.start = start;
        this.end = end;
        this.color = color;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDisplayText() {
        return displayText;
    }

    public int getIndex() {
        return index;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getTextNote() {
        return textNote;
    }

    public void setTextNote(String textNote) {
        this.textNote = textNote;
    }

    /**
     * True when both mark the same range of the same file.
     */
    public boolean isSameRange(String fileName, int index, int start, int end) {
        // Two null file names count as the same file, so a highlight without a file still matches
        // a null query.
        return this.index == index && this.start == start && this.end == end
                && (this.fileName == null ? fileName == null : this.fileName.equals(fileName));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("file", fileName);
        json.put("text", displayText);
        json.put("index", index);
        json.put("start", start);
        json.put("end", end);
        json.put("color", color);
        // putOpt leaves the key out when the note is null instead of storing a JSON null.
        // fromJSON's optString with a null default then reads the missing key back as null.
        json.putOpt("note", textNote);
        return json;
    }

    public static HighLight fromJSON(JSONObject json) throws JSONException {
        // "file" and "text" may be missing and become null. index, start, end and color are
        // required: getInt throws JSONException when any of them is missing or not a number, and
        // the whole highlight is rejected.
        HighLight highLight = new HighLight(json.optString("file", null), json.optString("text", null),
                json.getInt("index"), json.getInt("start"), json.getInt("end"), json.getInt("color"));
        highLight.setTextNote(json.optString("note", null));
        return highLight;
    }
}
