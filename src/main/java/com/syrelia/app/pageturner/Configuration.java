/*
 * Reads and writes the reader's settings through one SharedPreferences handle taken at
 * construction, so every getter sees the latest stored value rather than a cached copy. Private
 * helpers turn stored values into booleans, ints, enums and font families, falling back to the
 * given default when a key is missing, and the int and enum helpers also fall back when the string
 * can't be parsed. Colour getters pick the day or night key by the current profile, and per-book
 * reading places sit under a fixed prefix joined to the file name.
 */
package com.syrelia.app.pageturner;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.syrelia.app.R;

import net.nightwhistler.htmlspanner.FontFamily;

import java.util.Locale;

/**
 * The reader's settings, kept in the default shared preferences so that logging out
 * (UserUtils.unloadUser) resets them too. Writes use apply(), so setters may run on any thread.
 * List preferences of PageTurnerPrefsActivity store strings, so enums and margins are read from
 * strings; values set from the reader's sliders are stored as ints.
 */
@Singleton
public class Configuration {

    /**
     * Worked out once when the class loads: the manufacturer is compared ignoring case, while the
     * product must be exactly "NOOK".
     */
    public static final boolean IS_NOOK_TOUCH = "barnesandnoble".equalsIgnoreCase(Build.MANUFACTURER)
            && "NOOK".equals(Build.PRODUCT);
    /**
     * True for the Nook Touch above or for any device whose manufacturer is Onyx, in any letter
     * case.
     */
    public static final boolean IS_EINK_DEVICE = IS_NOOK_TOUCH
            || "onyx".equalsIgnoreCase(Build.MANUFACTURER);

    /**
     * Profiles are stored by name(), so renaming a constant makes values stored under the old name
     * read back as the default DAY.
     */
    public enum ColourProfile {DAY, NIGHT}

    public enum ReadingDirection {LEFT_TO_RIGHT, RIGHT_TO_LEFT}

    public enum AnimationStyle {CURL, SLIDE, NONE}

    public enum ScrollStyle {ROLLING_BLIND, PAGE_TIMER}

    /**
     * Read from the list preference's string by exact constant name; an unknown or renamed value
     * reads as NO_LOCK.
     */
    public enum OrientationLock {PORTRAIT, LANDSCAPE, REVERSE_LANDSCAPE, REVERSE_PORTRAIT, NO_LOCK}

    // Keys shared with res/xml/reader_preferences.xml.
    public static final String KEY_FULL_SCREEN = "full_screen";
    public static final String KEY_COLOUR_PROFILE = "colour_profile";
    public static final String KEY_DAY_TEXT = "day_text_color";
    public static final String KEY_DAY_BG = "day_bg_color";
    public static final String KEY_DAY_LINK = "day_link_color";
    public static final String KEY_NIGHT_TEXT = "night_text_color";
    public static final String KEY_NIGHT_BG = "night_bg_color";
    public static final String KEY_NIGHT_LINK = "night_link_color";
    public static final String KEY_CSS_COLOURS = "use_css_colours";
    public static final String KEY_LAST_TITLE = "last_read_title";
    public static final String KEY_ALWAYS_OPEN_LAST = "always_open_last_book";
    public static final String KEY_LAST_FILE = "last_file";
    /**
     * Prefix joined to the file name, e.g. "index_" + "/books/a.epub" gives "index_/books/a.epub",
     * so each book keeps its own index and position.
     */
    public static final String KEY_INDEX = "index_";
    public static final String KEY_POSITION = "position_";
    public static final String KEY_BRIGHTNESS_CONTROL = "set_brightness";
    public static final String KEY_BRIGHTNESS = "brightness";
    public static final String KEY_STRIP_WHITESPACE = "strip_whitespace";
    public static final String KEY_PAGE_NUMBERS = "show_page_numbers";
    public static final String KEY_H_MARGIN = "margin_h";
    public static final String KEY_V_MARGIN = "margin_v";
    public static final String KEY_TEXT_SIZE = "text_size";
    public static final String KEY_LINE_SPACING = "line_spacing";
    public static final String KEY_FONT = "font_face";
    public static final String KEY_SERIF_FONT = "serif_font";
    public static final String KEY_SANS_SERIF_FONT = "sans_serif_font";
    public static final String KEY_SCROLLING = "scrolling";
    public static final String KEY_ALLOW_STYLING = "allow_styling";
    public static final String KEY_DIM_SYSTEM_UI = "dim_system_ui";
    public static final String KEY_KEEP_SCREEN_ON = "keep_screen_on";
    public static final String KEY_ORIENTATION = "screen_orientation";
    public static final String KEY_SYNC = "sync_position";
    public static final String KEY_NOOK_UP_FORWARD = "nook_up_button_forward";
    public static final String KEY_AUTO_SCROLL_STYLE = "auto_scroll_style";
    public static final String KEY_SCROLL_SPEED = "scroll_speed";
    public static final String KEY_H_ANIM = "h_animation";
    public static final String KEY_V_ANIM = "v_animation";
    public static final String KEY_READING_DIRECTION = "reading_direction";
    public static final String KEY_H_SWIPE = "nav_swipe_h";
    public static final String KEY_V_SWIPE = "nav_swipe_v";
    public static final String KEY_H_TAP = "nav_tap_h";
    public static final String KEY_V_TAP = "nav_tap_v";
    public static final String KEY_LANGUAGE = "language";

    /**
     * The only state; no value is cached, so a change made by the settings screen shows up on the
     * next getter call.
     */
    private final SharedPreferences settings;

    @Inject
    public Configuration(Context context) {
        // The application context keeps the singleton from holding on to whichever activity first
        // injected it.
        settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private boolean is(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * Only parse failures are caught: the key must hold a string, as list preferences store it. A
     * missing key parses the default back, and a stored "abc" gives the default too.
     */
    private int intFromString(String key, int defaultValue) {
        try {
            return Integer.parseInt(settings.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Matches the stored string against the constant names exactly, case included, so "night"
     * fails with IllegalArgumentException and returns the default; an absent key yields
     * defaultValue.name(), which always parses.
     */
    private <E extends Enum<E>> E enumValue(String key, Class<E> type, E defaultValue) {
        try {
            return Enum.valueOf(type, settings.getString(key, defaultValue.name()));
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Builds a new FontFamily on every call, using the stored name both as the family's name and
     * as the family passed to Typeface.create.
     */
    private FontFamily font(String key, String defaultName) {
        String name = settings.getString(key, defaultName);
        return new FontFamily(name, Typeface.create(name, Typeface.NORMAL));
    }

    /**
     * The same style whatever the settings hold; colours come from the getters below instead.
     */
    public int getTheme() {
        return R.style.ReaderTheme;
    }

    public boolean isFullScreenEnabled() {
        return is(KEY_FULL_SCREEN, false);
    }

    public ColourProfile getColourProfile() {
        return enumValue(KEY_COLOUR_PROFILE, ColourProfile.class, ColourProfile.DAY);
    }

    public void setColourProfile(ColourProfile profile) {
        // Stored as the constant's name so enumValue can parse it back.
        settings.edit().putString(KEY_COLOUR_PROFILE, profile.name()).apply();
    }

    /**
     * Reads the profile again on every call, so each colour getter follows a profile change at
     * once.
     */
    private boolean isNight() {
        return getColourProfile() == ColourProfile.NIGHT;
    }

    public int getBackgroundColor() {
        // Day and night keep separate keys, so switching profile swaps the whole colour set
        // without losing the other one; defaults are opaque black at night and opaque white by
        // day.
        return isNight() ? settings.getInt(KEY_NIGHT_BG, 0xFF000000) : settings.getInt(KEY_DAY_BG, 0xFFFFFFFF);
    }

    public int getTextColor() {
        // Night text defaults to light grey on the black background, day text to black.
        return isNight() ? settings.getInt(KEY_NIGHT_TEXT, 0xFFCCCCCC) : settings.getInt(KEY_DAY_TEXT, 0xFF000000);
    }

    public int getLinkColor() {
        return isNight() ? settings.getInt(KEY_NIGHT_LINK, 0xFF6699FF) : settings.getInt(KEY_DAY_LINK, 0xFF0000EE);
    }

    /**
     * CSS colours are only used in the day profile; at night they would fight the dark background.
     */
    public boolean isUseColoursFromCSS() {
        return !isNight() && is(KEY_CSS_COLOURS, true);
    }

    public String getLastReadTitle() {
        return settings.getString(KEY_LAST_TITLE, "");
    }

    public void setLastReadTitle(String title) {
        settings.edit().putString(KEY_LAST_TITLE, title).apply();
    }

    /**
     * The app keeps no record of other reader activities, so there is never one to return to.
     */
    public Class<?> getLastActivity() {
        return null;
    }

    public boolean isAlwaysOpenLastBook() {
        return is(KEY_ALWAYS_OPEN_LAST, false);
    }

    /**
     * Never null: the callers split the result.
     */
    public String getLastOpenedFile() {
        return settings.getString(KEY_LAST_FILE, "");
    }

    public void setLastOpenedFile(String file) {
        // Null is stored as "", so the getter returns an empty string rather than null after a
        // reset.
        settings.edit().putString(KEY_LAST_FILE, file == null ? "" : file).apply();
    }

    public int getLastIndex(String file) {
        // Unknown books start at index 0; a null file becomes the key "index_null" through string
        // concatenation.
        return settings.getInt(KEY_INDEX + file, 0);
    }

    public void setLastIndex(String file, int index) {
        // Index and position live under separate keys and are written separately; together they
        // mark one place in a book.
        settings.edit().putInt(KEY_INDEX + file, index).apply();
    }

    public int getLastPosition(String file) {
        return settings.getInt(KEY_POSITION + file, 0);
    }

    public void setLastPosition(String file, int position) {
        settings.edit().putInt(KEY_POSITION + file, position).apply();
    }

    public boolean isBrightnessControlEnabled() {
        return is(KEY_BRIGHTNESS_CONTROL, true);
    }

    /**
     * 0 to 100; shares its key with setBrightness.
     */
    public int getBrightNess() {
        return settings.getInt(KEY_BRIGHTNESS, 50);
    }

    public void setBrightness(int brightness) {
        // No range check here; keeping to 0 to 100 is up to the caller.
        settings.edit().putInt(KEY_BRIGHTNESS, brightness).apply();
    }

    public boolean isStripWhiteSpaceEnabled() {
        return is(KEY_STRIP_WHITESPACE, true);
    }

    public boolean isShowPageNumbers() {
        return is(KEY_PAGE_NUMBERS, true);
    }

    /**
     * Margins are in dp.
     */
    public int getHorizontalMargin() {
        // Read from a string, as the settings list stores it; an unparsable value gives 20, as
        // does the vertical margin below.
        return intFromString(KEY_H_MARGIN, 20);
    }

    public int getVerticalMargin() {
        return intFromString(KEY_V_MARGIN, 20);
    }

    /**
     * In sp.
     */
    public int getTextSize() {
        // Stored as an int, unlike the margins, so it must not be written by a string-based list
        // preference under the same key.
        return settings.getInt(KEY_TEXT_SIZE, 18);
    }

    public void setTextSize(int textSize) {
        settings.edit().putInt(KEY_TEXT_SIZE, textSize).apply();
    }

    public int getLineSpacing() {
        return settings.getInt(KEY_LINE_SPACING, 0);
    }

    public void setLineSpacing(int lineSpacing) {
        settings.edit().putInt(KEY_LINE_SPACING, lineSpacing).apply();
    }

    public FontFamily getDefaultFontFamily() {
        return font(KEY_FONT, "serif");
    }

    public FontFamily getSerifFontFamily() {
        return font(KEY_SERIF_FONT, "serif");
    }

    public FontFamily getSansSerifFontFamily() {
        return font(KEY_SANS_SERIF_FONT, "sans-serif");
    }

    public boolean isScrollingEnabled() {
        return is(KEY_SCROLLING, false);
    }

    public boolean isAllowStyling() {
        return is(KEY_ALLOW_STYLING, true);
    }

    public boolean isDimSystemUI() {
        return is(KEY_DIM_SYSTEM_UI, false);
    }

    public boolean isKeepScreenOn() {
        return is(KEY_KEEP_SCREEN_ON, false);
    }

    public OrientationLock getScreenOrientation() {
        return enumValue(KEY_ORIENTATION, OrientationLock.class, OrientationLock.NO_LOCK);
    }

    public boolean isSyncEnabled() {
        return is(KEY_SYNC, true);
    }

    public boolean isNookUpButtonForward() {
        return is(KEY_NOOK_UP_FORWARD, false);
    }

    public ScrollStyle getAutoScrollStyle() {
        return enumValue(KEY_AUTO_SCROLL_STYLE, ScrollStyle.class, ScrollStyle.ROLLING_BLIND);
    }

    public int getScrollSpeed() {
        return intFromString(KEY_SCROLL_SPEED, 20);
    }

    public AnimationStyle getHorizontalAnim() {
        // Horizontal turns curl by default while vertical ones slide; both parse by exact constant
        // name.
        return enumValue(KEY_H_ANIM, AnimationStyle.class, AnimationStyle.CURL);
    }

    public AnimationStyle getVerticalAnim() {
        return enumValue(KEY_V_ANIM, AnimationStyle.class, AnimationStyle.SLIDE);
    }

    public ReadingDirection getReadingDirection() {
        return enumValue(KEY_READING_DIRECTION, ReadingDirection.class, ReadingDirection.LEFT_TO_RIGHT);
    }

    public boolean isHorizontalSwipeEnabled() {
        // Navigation defaults: horizontal swipe and tap are on, vertical swipe and tap are off.
        return is(KEY_H_SWIPE, true);
    }

    public boolean isVerticalSwipeEnabled() {
        return is(KEY_V_SWIPE, false);
    }

    public boolean isHorizontalTappingEnabled() {
        return is(KEY_H_TAP, true);
    }

    public boolean isVerticalTappingEnabled() {
        return is(KEY_V_TAP, false);
    }

    /**
     * The chosen language, or the device's when none is set.
     */
    public Locale getLocale() {
        // An empty or absent value means the device locale, read anew on each call.
        String language = settings.getString(KEY_LANGUAGE, "");
        // Only a language code is used, so "de" gives a Locale with no country.
        return TextUtils.isEmpty(language) ? Locale.getDefault() : new Locale(language);
    }
}
