package com.syrelia.app.utils;

import com.syrelia.app.R;

import java.util.Arrays;

public class Constants {

    /**
     * Credentials of the account just registered, kept so LoginFragment can log in with them.
     * LoginFragment clears both after use.
     */
    public static String REGISTER_USER;
    public static String REGISTER_PASS;

    /**
     * Drawer groups, one entry per item of R.array.menu_items. Groups 1 to 3 only expand (top lists,
     * genres, topics), so their ids are never switched to; every other group is a content id for
     * MainActivity.switchContent.
     */
    public static final int[] MENU_IDS = {
            R.id.featured,
            R.id.whats_new,
            R.id.genre,
            R.id.public_reading_lists,
            R.id.my_recommendations,
            R.id.history_list,
            R.id.reading_lists,
            R.id.public_reading_lists,
            R.id.series,
            R.id.bookmarks,
            R.id.notes,
            R.id.comments,
            R.id.reviews,
            R.id.offline_books,
            R.id.profile
    };

    /**
     * Row backgrounds, parallel to MENU_IDS: every group row uses the normal background, while
     * child rows use R.drawable.menu_item_light.
     */
    public static final int[] MENU_BGS = new int[MENU_IDS.length];

    static {
        Arrays.fill(MENU_BGS, R.drawable.menu_item_normal);
    }

    /**
     * Left icons of the group rows, parallel to MENU_IDS.
     */
    public static final int[] MENU_DRW = {
            R.drawable.menu_icon_home,
            R.drawable.menu_icon_top,
            R.drawable.menu_icon_genres,
            R.drawable.menu_icon_topics,
            R.drawable.menu_icon_recommendations,
            R.drawable.menu_icon_history,
            R.drawable.menu_icon_reading_lists,
            R.drawable.menu_icon_public_lists,
            R.drawable.menu_icon_series,
            R.drawable.menu_icon_bookmarks,
            R.drawable.menu_icon_notes,
            R.drawable.menu_icon_comments,
            R.drawable.menu_icon_reviews,
            R.drawable.menu_icon_offline,
            R.drawable.menu_icon_profile
    };

    /**
     * Children of drawer group 1, parallel to R.array.top_syrelia.
     */
    public static final int[] MENU_TOP_IDS = {
            R.id.whats_new,
            R.id.last_rated,
            R.id.most_popular,
            R.id.currently_read
    };
}
