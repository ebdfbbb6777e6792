/*
 * Enumerates the server operations the app calls, each holding the relative path that callers pass
 * to ApiUtils.buildUrl and that ApiHelper matches to exempt login, registration and password
 * recovery from the token check. Several constants share one path, such as both login kinds,
 * review creation and retrieval, and the add, remove and edit note constants on "highlight", so
 * the path alone cannot tell them apart.
 */
package com.syrelia.app.sync;

public enum ApiMethod {
    /**
     * LOGIN and LOGIN_FACEBOOK share "users/login", so ApiHelper's exemption covers both through
     * one substring match.
     */
    LOGIN("users/login"),
    LOGIN_FACEBOOK("users/login"),
    REGISTER("users/register"),
    PRICE_TIERS("pricetiers"),
    BOOKS_LATEST("books/latest"),
    RESET_PASSWORD("users/password-recovery"),
    BOOKS_GENRE("books/genre"),
    BOOKS_AUTHOR("books/author"),
    BOOKS_LAST_RATED("books/last_rated"),
    BOOKS_MOST_READ("books/mostread"),
    BOOKS_OPEN("books/open"),
    GENRES("books/genres"),
    TOPICS("books/topics"),
    CREATE_REVIEW("reviews"),
    GET_REVIEWS_FOR_BOOK("reviews"),
    CREATE_COMMENT("comments"),
    GET_COMMENTS_FOR_BOOK("comments"),
    GET_BOOK("books"),
    GET_LISTS("books/list/lists"),
    CREATE_LIST("books/list/create"),
    ADD_LIST("books/list/add"),
    REMOVE_LIST("books/list/remove"),
    GET_HISTORY("user/reading-history"),
    REMOVE_HISTORY("user/reading-history/remove"),
    GET_BOOKMARKS("books/with-bookmarks"),
    BOOKS_PUBLISHER("books/publisher"),
    REMOVE_BOOKMARKS("books/bookmark/remove"),
    ADD_BOOKMARK("books/bookmark/add"),
    EDIT_BOOKMARK("books/bookmark/edit"),
    SEARCH("search"),
    ADD_BOOKS_TO_LIST("books/list/add"),
    BOOKS_LIST("books/list/get"),
    GET_COMMENTED_BOOKS("books/my-comments"),
    GET_REVIEWED_BOOKS("books/my-reviews"),
    BOOKS_HOMESCREEN("books/home"),
    BOOKS_FEATURED("books/featured"),
    FEATURED_IMAGE("books/fimg"),
    GET_USER_PROFILE("users/profile"),
    UPDATE_USER_PROFILE("users/profile"),
    GET_AGB("agb"),
    AD_SETTINGS("ads"),
    BOOKS_CURRENTLY_READ("books/read"),
    BOOKS_LIST_RENAME("books/list/edit"),

    PAGES_READ("book/pageread"),
    BOOK_PROGRESS("books/progress"),
    BOOKSESSION("user/booksession"),

    ADD_NOTE("highlight"),
    GET_NOTES("highlights"),
    GET_All_NOTES("allhighlights"),
    REMOVE_NOTES("highlight"),
    EDIT_NOTE("highlight"),

    SEARCH_W_PAGINATION("search"),

    SAME_AUTHOR("books/author"),
    SAME_GENRE("books/genre"),
    SAME_PUBLISHER("books/publisher"),

    BOOKS_LIST_PRIVACY("books/list/privacy"),
    PUBLIC_READING_LISTS("books/list/public-lists"),
    CAN_READ("canread"),

    FOLLOW_PUBLIC_LIST("books/list/following"),
    BOOKMARKS_FOR_BOOK("bookmarks"),
    MY_RECOMMENDATIONS("user/recommendations"),

    SERIES("books/series"),
    HEROSPACES("herospaces"),
    BOOKS_SIMILAR("books"),
    USER_PUSH("user/push/android"),
    IN_APP_MESSAGES("messages/android"),
    OFFLINE_BOOKS("user/subscriptions"),

    PURCHASEMENT("user/subscribe"),
    SUBSCRIBE_NEWSLETTER("user/newsletter/subscribe"),
    DELETE_ACCOUNT("user/delete"),
    SEND_CONFIRM_MAIL("user/send-confirm-mail");

    // Description for end URL
    private String description;

    /**
     * Each constant's path is set only here, and no shown code reassigns it.
     */
    ApiMethod(String description) {
        this.description = description;
    }

    /**
     * PostDataHelper sends this value as the "method" extra of its success broadcast, so a
     * receiver sees "reviews" for a created review and "comments" for a created comment, not the
     * constant name.
     */
    public String getDescription() {
        return description;
    }
}
