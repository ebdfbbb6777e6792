/*
 * Runs API requests that arrive as start intents, one after another on a single background thread.
 * onStartCommand first drops any queued intent that has the same non-empty call id, then adds the
 * new intent to a list that both threads share and lock. It also pushes a single processing pass
 * back to 300 ms from now, so a burst of starts is handled together. On the worker, each pass
 * takes a snapshot of the list and routes every entry by its ApiMethod to UserHelper or to a
 * SyncHelper sync, post, put or delete call with a matching response handler, or sends a loading
 * broadcast instead. After a pass, entries that arrived meanwhile get another pass, and an empty
 * queue schedules stopSelf two minutes later unless a new start cancels it.
 */
package com.syrelia.app.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syrelia.app.TopicsHandler;
import com.syrelia.app.io.AGBHandler;
import com.syrelia.app.io.AdSettingsHandler;
import com.syrelia.app.io.BookSimilarHandler;
import com.syrelia.app.io.BookmarksHandler;
import com.syrelia.app.io.BooksHandler;
import com.syrelia.app.io.BooksProgressHandler;
import com.syrelia.app.io.CanReadHandler;
import com.syrelia.app.io.CommentsHandler;
import com.syrelia.app.io.DeleteAccountHandler;
import com.syrelia.app.io.EditListHandler;
import com.syrelia.app.io.FeaturedImageHandler;
import com.syrelia.app.io.GenresHandler;
import com.syrelia.app.io.ListAdSettingsHandler;
import com.syrelia.app.io.ListsHandler;
import com.syrelia.app.io.NotesHandler;
import com.syrelia.app.io.PagesReadHandler;
import com.syrelia.app.io.PriceTiersHandler;
import com.syrelia.app.io.PublicReadingListsHandler;
import com.syrelia.app.io.PurchasementHandler;
import com.syrelia.app.io.PushTokenHandler;
import com.syrelia.app.io.ReviewsHandler;
import com.syrelia.app.io.SendConfirmMailHandler;
import com.syrelia.app.io.SeriesHandler;
import com.syrelia.app.io.SeriesListHandler;
import com.syrelia.app.io.SubscribeNewsletterHandler;
import com.syrelia.app.io.TopicsListHandler;
import com.syrelia.app.io.UserHandler;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.sync.user.UserHelper;
import com.syrelia.app.utils.ApiUtils;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Background {@link android.app.Service} that executes queued API calls on a worker thread
 * and stops itself after a period without new calls.
 */
public class SyncService extends Service {

    /**
     * Log tag built by LogUtils for the LOGI calls in this class.
     */
    private static final String TAG = LogUtils.makeLogTag(SyncService.class);

    /**
     * Extra that holds the called method.
     */
    public static final String EXTRA_CALL_METHOD = "com.appsrise.syrelia.android.extra.CALL_METHOD";

    /**
     * Extra that holds the parameters of the call.
     */
    public static final String EXTRA_CALL_PARAMS = "com.appsrise.syrelia.android.extra.CALL_PARAMS";

    /**
     * Extra that holds the id of the call.
     */
    public static final String EXTRA_CALL_ID = "com.appsrise.syrelia.android.extra.CALL_ID";

    /**
     * Pending call intents, in the order they arrived. The thread that delivers start commands and
     * the worker thread both use this list, and every read and write locks on the list itself.
     * Queued entries with a non-empty call id are unique by that id, because a newer start removes
     * the older queued one before it is added.
     */
    private final LinkedList<Intent> mUserCalls = new LinkedList<Intent>();

    /**
     * Each start resets this timer, so starts at 0, 100 and 250 ms all run in one pass at about
     * 550 ms.
     */
    private static final int DELAY_MILLIS = 300; // milliseconds to delay processing of queued calls

    /**
     * Message what code that the stop handler reacts to; it is used when the stop is scheduled and
     * checked in handleMessage.
     */
    private static final int STOP_SERVICE = 1337;
    /**
     * 2 * 60 * 1000 = 120000 ms, which is two minutes of idle time after an empty pass before
     * stopSelf is called.
     */
    private static final int DELAY_STOP = 2 * 60 * 1000; // milliseconds

    /**
     * Built with the no-argument Handler constructor while the service object is created, so it
     * posts to the looper of the constructing thread (the main thread for services the system
     * creates), not to the worker. Both onStartCommand and the worker clear all of its messages,
     * and that is how a scheduled stop is cancelled.
     */
    private Handler mDelayedStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only STOP_SERVICE messages stop the service. stopSelf() without a start id stops it
            // no matter how many starts were delivered, and onDestroy then quits the worker
            // looper.
            if (msg.what == STOP_SERVICE) {
                stopSelf();
            }
        }
    };

    /**
     * Looper of the worker HandlerThread, kept so onDestroy can quit it.
     */
    private Looper mServiceLooper;
    /**
     * Handler on the worker looper; a message with what code 0 means run one processing pass.
     */
    private ServiceHandler mServiceHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The HandlerThread gives the service one serial worker, so passes never overlap and the
        // API calls they start are issued off the main thread.
        HandlerThread thread = new HandlerThread("SyncService");
        thread.start();

        // getLooper waits until the started thread has prepared its looper, so the handler below
        // always gets a live looper.
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    /**
     * Runs for every startService call and expects a non-null intent. Order matters: any pending
     * stop is cancelled first, then the batching delay restarts, then the intent joins the queue.
     * If the stop were not cancelled, a stop scheduled by an earlier empty pass could fire while
     * this call is still waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clears every message on the stop handler, including a STOP_SERVICE message already
        // scheduled.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        // Removing before sending keeps at most one pass pending, and each new start pushes that
        // pass back to 300 ms from now.
        mServiceHandler.removeMessages(0);
        mServiceHandler.sendEmptyMessageDelayed(0, DELAY_MILLIS);

        String callId = intent.getStringExtra(EXTRA_CALL_ID);
        // Removal by id only happens when the new call has one; calls without an id are always
        // added, even if they are identical to queued ones.
        if (!TextUtils.isEmpty(callId)) {
            // clear out any older enqueued calls using the same call id
            synchronized (mUserCalls) {
                for (Iterator<Intent> iterator = mUserCalls.iterator(); iterator.hasNext();) {
                    Intent userCall = iterator.next();
                    final String otherCallId = userCall.getStringExtra(EXTRA_CALL_ID);
                    // Only queued intents are removed; a call already taken by a running pass
                    // still runs. Example: queue [A id x, B id y] plus a new C with id x gives [B,
                    // C], so the newer call also moves to the end.
                    if (!TextUtils.isEmpty(otherCallId) && callId.equals(otherCallId)) {
                        iterator.remove();
                    }
                }
            }
        }
        synchronized (mUserCalls) {
            mUserCalls.add(intent);
            // START_REDELIVER_INTENT asks the system to restart the service and redeliver the
            // intent if the process is killed before the service has stopped.
            return START_REDELIVER_INTENT;
        }
    }

    /**
     * Binding is not supported; callers start the service with the call extras declared above.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        LogUtils.LOGI(TAG, "onDestroyed");
        // Quitting the worker looper ends the HandlerThread. Messages still waiting on it, such as
        // a pending processing pass, are dropped, so intents still in mUserCalls at this point are
        // never run.
        mServiceLooper.quit();
    }

    /**
     * Runs on the worker thread from ServiceHandler. Each intent must carry an ApiMethod under
     * EXTRA_CALL_METHOD, and the branches that read params without a null check need
     * EXTRA_CALL_PARAMS to be present. Each branch is gated either by Utils.isOnline() or by
     * ApiUtils.shouldTryCall(callId, n), where n is 1000L in most cases. When the gate fails, most
     * branches send the info loading broadcast, while some skip the call without one.
     */
    private void processPendingUserCalls() {
        // The queue is copied and cleared under the lock and then processed without holding it.
        // This lets onStartCommand keep adding calls while network work runs; those calls land in
        // the emptied list and wait for the next pass.
        List<Intent> calls = new ArrayList<Intent>();
        synchronized (mUserCalls) {
            calls.addAll(mUserCalls);
            mUserCalls.clear();
        }
        for (Intent intent : calls) {
            Bundle args = intent.getExtras();
            String callId = intent.getStringExtra(EXTRA_CALL_ID);
            final ApiMethod method = (ApiMethod) args.get(EXTRA_CALL_METHOD);

            final Bundle params = args.getBundle(EXTRA_CALL_PARAMS);

            // Logged before the switch, so methods that reach default are still logged.
            LogUtils.LOGI(TAG, "Executing call: " + method.getDescription());

            switch (method) {
                // The account calls go through UserHelper instead of SyncHelper and send nothing
                // when offline. The param keys differ: login reads username and password, while
                // register reads user and pass plus a newsletter flag.
                case LOGIN: {
                    if (Utils.isOnline()) {
                        UserHelper.login(params.getString("username"), params.getString("password"));
                    }
                    break;
                }
                case LOGIN_FACEBOOK: {
                    if (Utils.isOnline()) {
                        UserHelper.loginWithFacebook(
                                params.getString("access_token"),
                                params.getBoolean("newsletter")
                        );
                    }
                    break;
                }
                case REGISTER: {
                    if (Utils.isOnline()) {
                        UserHelper.register(
                                params.getString("user"),
                                params.getString("pass"),
                                params.getBoolean("newsletter")
                        );
                    }
                    break;
                }

                case RESET_PASSWORD:
                    if (Utils.isOnline()) {
                        UserHelper.resetPassword(params.getString("user"));
                    }
                    break;

                // Note ids come from the noteIds string list. A missing key, a null list and an
                // empty list all end up as an empty list, so in those cases the delete call is
                // made with zero ids.
                case REMOVE_NOTES: {
                    if (Utils.isOnline()) {
                        ArrayList<String> noteIds = null;
                        if (params.containsKey("noteIds")) {
                            noteIds = params.getStringArrayList("noteIds");
                        }
                        if (noteIds == null || noteIds.isEmpty()) {
                            noteIds = new ArrayList<String>();
                        }

                        // The list is copied into an array in the same order and passed as the
                        // last argument of delete; for example, [n1, n2] becomes a two-element
                        // array holding n1 and n2.
                        String[] noteIdsParam = new String[noteIds.size()];
                        for (int i = 0; i < noteIds.size(); i++) {
                            noteIdsParam[i] = noteIds.get(i);
                        }
                        SyncHelper.getInst().delete(callId,
                                ApiMethod.REMOVE_NOTES,
                                new NotesHandler(params, ApiMethod.REMOVE_NOTES),
                                params,
                                noteIdsParam);
                    } else {
                        sendLoadingBroadcast(ApiMethod.REMOVE_NOTES.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Adding gives BookmarksHandler null params, while edit and remove pass the params
                // to it; in all three cases params is also the request body.
                case ADD_BOOKMARK: {
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId, ApiMethod.ADD_BOOKMARK,
                                new BookmarksHandler(null, ApiMethod.ADD_BOOKMARK),
                                params);
                    } else {
                        // When offline, the caller's own params bundle is tagged with the method
                        // key and broadcast, so receivers get the bookmark data as well. The key
                        // is added only when params exists, and a null params is still passed on
                        // to Utils.sendLoadingBroadcast.
                        if (params != null) {
                            params.putString("com.appsrise.syrelia.extra.method", ApiMethod.ADD_BOOKMARK.getDescription());
                        }
                        Utils.sendLoadingBroadcast("com.appsrise.syrelia.action.info", params);
                    }
                    break;
                }

                // Editing uses put where adding and removing use post.
                case EDIT_BOOKMARK: {
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().put(callId, ApiMethod.EDIT_BOOKMARK,
                                new BookmarksHandler(params, ApiMethod.EDIT_BOOKMARK),
                                params);
                    } else {
                        sendLoadingBroadcast(ApiMethod.EDIT_BOOKMARK.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case ADD_NOTE: {
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId, ApiMethod.ADD_NOTE,
                                new NotesHandler(params, ApiMethod.ADD_NOTE),
                                params);
                    } else {
                        sendLoadingBroadcast(ApiMethod.ADD_NOTE.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // The request body is rebuilt so it holds only a note key, copied from the text
                // value in params. The noteId goes as a separate trailing argument, and
                // NotesHandler still gets the full original params.
                case EDIT_NOTE: {
                    if (Utils.isOnline()) {
                        Bundle newParams = new Bundle();
                        newParams.putString("note", params.getString("text"));
                        SyncHelper.getInst().put(callId, ApiMethod.EDIT_NOTE,
                                new NotesHandler(params, ApiMethod.EDIT_NOTE),
                                newParams, params.getString("noteId"));
                    } else {
                        sendLoadingBroadcast(ApiMethod.EDIT_NOTE.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case REMOVE_BOOKMARKS: {
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId, ApiMethod.REMOVE_BOOKMARKS,
                                new BookmarksHandler(params, ApiMethod.REMOVE_BOOKMARKS),
                                params);
                    } else {
                        sendLoadingBroadcast(ApiMethod.REMOVE_BOOKMARKS.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Fetch with no extra arguments; when offline, nothing is sent and no broadcast is
                // made.
                case PRICE_TIERS:
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().sync(callId, ApiMethod.PRICE_TIERS, new PriceTiersHandler());
                    }
                    break;

                // Posted with no response handler, so no result is processed here; offline calls
                // are dropped without a broadcast.
                case BOOKS_OPEN:
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId, ApiMethod.BOOKS_OPEN, null, params);
                    }
                    break;

                // SyncHelper.sync receives the query values by position: query, order, bookId,
                // limit. BooksHandler gets the constant that SyncHelper.getConstantForMethod
                // returns for this method, plus the order.
                case SEARCH:
                    if (Utils.isOnline()) {
                        int bookhandler = SyncHelper.getConstantForMethod(ApiMethod.SEARCH);
                        String order = params.getString("order");
                        String searchQuery = params.getString("query");
                        String bookId = params.getString("bookId");
                        String limit = params.getString("limit");
                        SyncHelper.getInst().sync(callId, ApiMethod.SEARCH, new BooksHandler(bookhandler, order), searchQuery, order, bookId, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.SEARCH.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;

                // Unlike SEARCH, the trailing arguments here are query, limit, sort, offset,
                // order. The boolean read from the delete key is passed to BooksHandler as its
                // third argument.
                case SEARCH_W_PAGINATION:
                    if (Utils.isOnline()) {
                        String searchQuery = params.getString("query");
                        String limit = params.getString("limit");
                        String sort = params.getString("sort");
                        String order = params.getString("order");
                        String offset = params.getString("offset");
                        int searchWPaginationHandler = SyncHelper.getConstantForMethod(ApiMethod.SEARCH_W_PAGINATION);
                        boolean deleteList = params.getBoolean("delete");
                        SyncHelper.getInst().sync(callId, ApiMethod.SEARCH_W_PAGINATION, new BooksHandler(searchWPaginationHandler, order, deleteList), searchQuery, limit, sort, offset, order);
                    } else {
                        sendLoadingBroadcast(ApiMethod.SEARCH_W_PAGINATION.getDescription(), "com.appsrise.syrelia.action.info");

                    }
                    break;

                // Whether params exists decides the request. With params, its bookId value is sent
                // with an AdSettingsHandler. Without params, a ListAdSettingsHandler is used and
                // no argument is sent.
                case AD_SETTINGS:
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        if (params != null) {
                            String adId = params.getString("bookId");
                            SyncHelper.getInst().sync(callId,
                                    ApiMethod.AD_SETTINGS, new AdSettingsHandler(), adId);
                        } else {
                            SyncHelper.getInst().sync(callId,
                                    ApiMethod.AD_SETTINGS, new ListAdSettingsHandler());
                        }
                    } else {
                        sendLoadingBroadcast(ApiMethod.AD_SETTINGS.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;

                // Arguments are order, bookId, limit by position, and BooksHandler gets the method
                // constant and the order. BOOKS_LAST_RATED and BOOKS_CURRENTLY_READ below have the
                // same shape.
                case BOOKS_LATEST: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String order = params.getString("order");
                        String bookId = params.getString("bookId");
                        String limit = params.getString("limit");
                        int bookhandler = SyncHelper.getConstantForMethod(ApiMethod.BOOKS_LATEST);
                        SyncHelper.getInst().sync(callId,
                                ApiMethod.BOOKS_LATEST, new BooksHandler(bookhandler, order), order, bookId, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKS_LATEST.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case BOOKS_LAST_RATED:
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String order = params.getString("order");
                        String bookId = params.getString("bookId");
                        String limit = params.getString("limit");
                        int bookhandler = SyncHelper.getConstantForMethod(ApiMethod.BOOKS_LAST_RATED);
                        SyncHelper.getInst().sync(callId,
                                ApiMethod.BOOKS_LAST_RATED, new BooksHandler(bookhandler, order), order, bookId, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKS_LAST_RATED.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;

                // Offset-paged lists pass offset.equals("0") as BooksHandler's third argument, so
                // it is true only for the first page: offset "0" gives true and "20" gives false.
                // params and its offset must be non-null here. BOOKS_PUBLISHER, BOOKS_AUTHOR,
                // GET_REVIEWED_BOOKS, GET_COMMENTED_BOOKS, GET_All_NOTES and GET_BOOKMARKS follow
                // the same rule.
                case BOOKS_MOST_READ: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String offset = params.getString("offset");
                        String limit = params.getString("limit");
                        int bookhandler = SyncHelper.getConstantForMethod(ApiMethod.BOOKS_MOST_READ);
                        // The handler's second argument is an empty string, and the trailing
                        // arguments are offset then limit.
                        SyncHelper.getInst().sync(callId,
                                ApiMethod.BOOKS_MOST_READ, new BooksHandler(bookhandler, "", offset.equals("0")), offset, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKS_MOST_READ.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Reads no params and gives ListsHandler no arguments, so it works even when
                // params is absent.
                case GET_LISTS: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        SyncHelper.getInst().sync(callId, ApiMethod.GET_LISTS, new ListsHandler());
                    } else {
                        sendLoadingBroadcast(ApiMethod.GET_LISTS.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Uses the online gate instead of shouldTryCall. ListsHandler is built with the
                // method constant and the order, and the arguments are listId, order, bookId,
                // limit.
                case BOOKS_LIST: {
                    if (Utils.isOnline()) {
                        String listId = params.getString("listId");
                        String order = params.getString("order");
                        String bookId = params.getString("bookId");
                        String limit = params.getString("limit");
                        int listHandler = SyncHelper.getConstantForMethod(ApiMethod.BOOKS_LIST);
                        SyncHelper.getInst().sync(callId,
                                ApiMethod.BOOKS_LIST, new ListsHandler(listHandler, order), listId, order, bookId, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKS_LIST.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Arguments are genreId, limit, sort, offset, order, the same positions as
                // SEARCH_W_PAGINATION with genreId in place of the query. The reset flag given to
                // BooksHandler comes from the delete key, not from the offset.
                case BOOKS_GENRE: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String genreId = params.getString("genreId");
                        String order = params.getString("order");
                        String offset = params.getString("offset");
                        String limit = params.getString("limit");

                        String sort = params.getString("sort");
                        boolean delete = params.getBoolean("delete");
                        int bookhandler = SyncHelper.getConstantForMethod(ApiMethod.BOOKS_GENRE);
                        SyncHelper.getInst().sync(callId,
                                ApiMethod.BOOKS_GENRE, new BooksHandler(bookhandler, order, delete), genreId, limit, sort, offset, order);
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKS_GENRE.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Arguments are publisherId, limit, offset; limit comes before offset here, the
                // reverse of BOOKS_MOST_READ. BOOKS_AUTHOR below has the same layout with
                // authorId.
                case BOOKS_PUBLISHER: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String publisherId = params.getString("publisherId");
                        String offset = params.getString("offset");
                        String limit = params.getString("limit");
                        int bookhandler = SyncHelper.getConstantForMethod(ApiMethod.BOOKS_PUBLISHER);
                        SyncHelper.getInst().sync(callId,
                                ApiMethod.BOOKS_PUBLISHER, new BooksHandler(bookhandler, "", offset.equals("0")), publisherId, limit, offset);
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKS_PUBLISHER.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case BOOKS_AUTHOR: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String authorId = params.getString("authorId");
                        String offset = params.getString("offset");
                        String limit = params.getString("limit");
                        int bookhandler = SyncHelper.getConstantForMethod(ApiMethod.BOOKS_AUTHOR);
                        SyncHelper.getInst().sync(callId,
                                ApiMethod.BOOKS_AUTHOR, new BooksHandler(bookhandler, "", offset.equals("0")), authorId, limit, offset);
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKS_AUTHOR.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case BOOKS_CURRENTLY_READ: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String order = params.getString("order");
                        String bookId = params.getString("bookId");
                        String limit = params.getString("limit");
                        int bookhandler = SyncHelper.getConstantForMethod(ApiMethod.BOOKS_CURRENTLY_READ);
                        SyncHelper.getInst().sync(callId,
                                ApiMethod.BOOKS_CURRENTLY_READ, new BooksHandler(bookhandler, order), order, bookId, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKS_CURRENTLY_READ.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case PURCHASEMENT:
                    // Passes 31L to shouldTryCall where most fetches pass 1000L; only bookId is
                    // sent.
                    if (ApiUtils.shouldTryCall(callId, 31L)) {
                        String bookId = params.getString("bookId");
                        SyncHelper.getInst().sync(callId, ApiMethod.PURCHASEMENT,
                                new PurchasementHandler(), bookId);
                    } else {
                        sendLoadingBroadcast(ApiMethod.PURCHASEMENT.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;

                // The whole params bundle is the request body; ListsHandler is built with no
                // arguments.
                case ADD_BOOKS_TO_LIST: {
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId,
                                ApiMethod.ADD_BOOKS_TO_LIST, new ListsHandler(), params);
                    } else {
                        sendLoadingBroadcast(ApiMethod.ADD_BOOKS_TO_LIST.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case CREATE_LIST: {
                    if (Utils.isOnline()) {
                        // The bookIds list from params goes to ListsHandler, and the full params
                        // is also the request body.
                        ArrayList<String> bookIds = params.getStringArrayList("bookIds");
                        SyncHelper.getInst().post(callId, ApiMethod.CREATE_LIST,
                                new ListsHandler(bookIds),
                                params);
                    } else {
                        sendLoadingBroadcast(ApiMethod.CREATE_LIST.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Rename and follow use post while privacy uses put; each one passes
                // EditListHandler the params and its own method.
                case BOOKS_LIST_RENAME: {
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId, ApiMethod.BOOKS_LIST_RENAME,
                                new EditListHandler(params, ApiMethod.BOOKS_LIST_RENAME),
                                params);
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKS_LIST_RENAME.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case BOOKS_LIST_PRIVACY: {
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().put(callId, ApiMethod.BOOKS_LIST_PRIVACY,
                                new EditListHandler(params, ApiMethod.BOOKS_LIST_PRIVACY),
                                params);
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKS_LIST_PRIVACY.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case FOLLOW_PUBLIC_LIST: {
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId, ApiMethod.FOLLOW_PUBLIC_LIST,
                                new EditListHandler(params, ApiMethod.FOLLOW_PUBLIC_LIST),
                                params);
                    } else {
                        sendLoadingBroadcast(ApiMethod.FOLLOW_PUBLIC_LIST.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Splits into five sync calls that share one callId, each with a fixed limit of
                // "10". Each call passes its own BaseEvent type as the first argument, or null for
                // the public lists, and the handlers get the literal ints shown. The gate is
                // checked once, so either all five calls go out or a single broadcast for
                // BOOKS_HOMESCREEN is sent.
                case BOOKS_HOMESCREEN: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        BooksHandler booksHandler = new BooksHandler(13, null, false, false);
                        // Compared with the BOOKS_LATEST case, this call puts the event type
                        // first, followed by a null order and bookId.
                        SyncHelper.getInst().sync(callId, ApiMethod.BOOKS_LATEST, booksHandler, BaseEvent.TYPE_HOME_NEW_BOOKS, null, null, "10");

                        booksHandler = new BooksHandler(14, null, false, false);
                        SyncHelper.getInst().sync(callId,
                                ApiMethod.BOOKS_MOST_READ, booksHandler, BaseEvent.TYPE_HOME_MOST_READ_BOOKS, "0", "10");

                        booksHandler = new BooksHandler(15, null, false, false);
                        SyncHelper.getInst().sync(callId, ApiMethod.BOOKS_LAST_RATED, booksHandler, BaseEvent.TYPE_HOME_LAST_RATED_BOOKS, null, null, "10");

                        booksHandler = new BooksHandler(17, null, false, false);
                        SyncHelper.getInst().sync(callId, ApiMethod.BOOKS_CURRENTLY_READ, booksHandler, BaseEvent.TYPE_HOME_CURRENTLY_READING, null, null, "10");

                        // Passes true where the PUBLIC_READING_LISTS case passes its delete value;
                        // the list arguments are null, "0", "10".
                        PublicReadingListsHandler listsHandler = new PublicReadingListsHandler(24, true);
                        SyncHelper.getInst().sync(callId, ApiMethod.PUBLIC_READING_LISTS, listsHandler, null, "0", "10");
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKS_HOMESCREEN.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case BOOKS_SIMILAR:
                    // Uses 500L for the gate. The bookId goes both to BookSimilarHandler and as
                    // the first argument, followed by the literal "similar".
                    if (ApiUtils.shouldTryCall(callId, 500L)) {
                        String bookId = params.getString("bookId");
                        SyncHelper.getInst().sync(callId,
                                ApiMethod.BOOKS_SIMILAR, new BookSimilarHandler(bookId, "", true), bookId, "similar");
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKS_SIMILAR.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;

                // The handler constant comes from SyncHelper.getConstantForMethod; offset "0"
                // resets, the same as the other paged lists. GET_COMMENTED_BOOKS below differs
                // only in its method.
                case GET_REVIEWED_BOOKS: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String offset = params.getString("offset");
                        String limit = params.getString("limit");
                        int booksHandler = SyncHelper.getConstantForMethod(ApiMethod.GET_REVIEWED_BOOKS);
                        SyncHelper.getInst().sync(callId, ApiMethod.GET_REVIEWED_BOOKS, new BooksHandler(booksHandler, "", offset.equals("0")), offset, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.GET_REVIEWED_BOOKS.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case GET_COMMENTED_BOOKS: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String offset = params.getString("offset");
                        String limit = params.getString("limit");
                        int booksHandler = SyncHelper.getConstantForMethod(ApiMethod.GET_COMMENTED_BOOKS);

                        SyncHelper.getInst().sync(callId, ApiMethod.GET_COMMENTED_BOOKS, new BooksHandler(booksHandler, "", offset.equals("0")), offset, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.GET_COMMENTED_BOOKS.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }


                case GET_USER_PROFILE:
                    if (Utils.isOnline()) {
                        // The cast gives the single null argument a static type of String. Java
                        // needs this to choose the call signature, and with a String varargs
                        // parameter it sends one null element instead of a null array.
                        SyncHelper.getInst().sync(callId, ApiMethod.GET_USER_PROFILE, new UserHandler(), (String) null);
                    } else {
                        sendLoadingBroadcast(ApiMethod.GET_USER_PROFILE.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                case UPDATE_USER_PROFILE:
                    if (Utils.isOnline()) {
                        // The profile update posts params as the body and reuses the same
                        // UserHandler type as the profile fetch.
                        SyncHelper.getInst().post(callId, ApiMethod.UPDATE_USER_PROFILE, new UserHandler(), params);
                    } else {
                        sendLoadingBroadcast(ApiMethod.UPDATE_USER_PROFILE.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;

                // Both removals post params through a ListsHandler built with params and the
                // method; REMOVE_HISTORY below has the same shape.
                case REMOVE_LIST: {
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId,
                                ApiMethod.REMOVE_LIST, new ListsHandler(params, ApiMethod.REMOVE_LIST), params);
                    } else {
                        sendLoadingBroadcast(ApiMethod.REMOVE_LIST.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case REMOVE_HISTORY: {
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId,
                                ApiMethod.REMOVE_HISTORY, new ListsHandler(params, ApiMethod.REMOVE_HISTORY), params);
                    } else {
                        sendLoadingBroadcast(ApiMethod.REMOVE_HISTORY.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case GET_AGB: {
                    if (Utils.isOnline()) {
                        // Same single String-typed null argument as GET_USER_PROFILE.
                        SyncHelper.getInst().sync(callId, ApiMethod.GET_AGB, new AGBHandler(), (String) null);
                    } else {
                        sendLoadingBroadcast(ApiMethod.GET_AGB.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Posted without a handler, like BOOKS_OPEN, but unlike it this case sends the
                // info broadcast when offline.
                case PAGES_READ:
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId, ApiMethod.PAGES_READ, null, params);
                    } else {
                        sendLoadingBroadcast(ApiMethod.PAGES_READ.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;

                // BOOK_PROGRESS, SEND_CONFIRM_MAIL, OFFLINE_BOOKS, BOOKSESSION, USER_PUSH,
                // SUBSCRIBE_NEWSLETTER and DELETE_ACCOUNT skip the call when offline and send no
                // broadcast.
                case BOOK_PROGRESS:
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId, ApiMethod.BOOK_PROGRESS,
                                new BooksProgressHandler(params), params);
                    }
                    break;

                case CAN_READ:
                    if (Utils.isOnline()) {
                        // Fetch with no extra arguments; when offline, the info broadcast is sent
                        // instead.
                        SyncHelper.getInst().sync(callId, ApiMethod.CAN_READ, new CanReadHandler());
                    } else {
                        sendLoadingBroadcast(ApiMethod.CAN_READ.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;

                case SEND_CONFIRM_MAIL: {
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId,
                                ApiMethod.SEND_CONFIRM_MAIL, new SendConfirmMailHandler(), params);
                    }
                    break;
                }
                // Unlike the other paged lists, params may be null here. offset and limit default
                // to empty strings, and only non-empty values replace them. The call is made only
                // when both end up non-empty, so a missing offset or limit sends neither a request
                // nor a broadcast. Example: offset "0" with limit "20" runs with reset true, while
                // null params does nothing.
                case GET_HISTORY: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String offset = "";
                        String limit = "";
                        if (params != null) {
                            if (!TextUtils.isEmpty(params.getString("offset"))) {
                                offset = params.getString("offset");
                            }
                            if (!TextUtils.isEmpty(params.getString("limit"))) {
                                limit = params.getString("limit");
                            }
                        }

                        int booksHandler = SyncHelper.getConstantForMethod(ApiMethod.GET_HISTORY);
                        if (!TextUtils.isEmpty(offset) && !TextUtils.isEmpty(limit)) {
                            SyncHelper.getInst().sync(callId, ApiMethod.GET_HISTORY, new BooksHandler(booksHandler, "", offset.equals("0"), false), BaseEvent.TYPE_HOME_HISTORY_LIST, offset, limit);
                        }
                    } else {
                        sendLoadingBroadcast(ApiMethod.GET_HISTORY.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Uses the default BooksHandler, and only bookId is sent.
                case GET_BOOK: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String bookId = params.getString("bookId");
                        SyncHelper.getInst().sync(callId, ApiMethod.GET_BOOK, new BooksHandler(), bookId);
                    } else {
                        sendLoadingBroadcast(ApiMethod.GET_BOOK.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // The break after the block still ends this case; the broadcast is sent when the
                // gate fails.
                case GENRES: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        SyncHelper.getInst().sync(callId, ApiMethod.GENRES, new GenresHandler(), BaseEvent.TYPE_GENRES);
                    } else {
                        sendLoadingBroadcast(ApiMethod.GENRES.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                }
                break;

                // Nothing is broadcast when the gate fails, and the break after the block ends the
                // case.
                case HEROSPACES: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        SyncHelper.getInst().sync(callId, ApiMethod.HEROSPACES, new FeaturedImageHandler(), null);
                    }
                }
                break;

                // The reset flag comes from the delete key instead of the offset, and the event
                // type comes before offset and limit.
                case MY_RECOMMENDATIONS: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String offset = params.getString("offset");
                        String limit = params.getString("limit");
                        boolean resetList = params.getBoolean("delete");
                        int getRecommendationHandler = SyncHelper.getConstantForMethod(ApiMethod.MY_RECOMMENDATIONS);
                        SyncHelper.getInst().sync(callId,
                                ApiMethod.MY_RECOMMENDATIONS, new BooksHandler(getRecommendationHandler, "", resetList, false), BaseEvent.TYPE_HOME_MY_RECOMMENDATIONS, offset, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.MY_RECOMMENDATIONS.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Arguments are bookId, order, reviewId, limit by position; GET_COMMENTS_FOR_BOOK
                // below has the same shape with commentId.
                case GET_REVIEWS_FOR_BOOK: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String bookId = params.getString("bookId");
                        String order = params.getString("order");
                        String reviewId = params.getString("reviewId");
                        String limit = params.getString("limit");
                        SyncHelper.getInst().sync(callId, ApiMethod.GET_REVIEWS_FOR_BOOK, new ReviewsHandler(), bookId, order, reviewId, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.GET_REVIEWS_FOR_BOOK.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Notes for one book reuse BooksHandler with a null order, and only bookId is
                // sent.
                case GET_NOTES: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String bookId = params.getString("bookId");
                        int notesHandler = SyncHelper.getConstantForMethod(ApiMethod.GET_NOTES);
                        SyncHelper.getInst().sync(callId, ApiMethod.GET_NOTES, new BooksHandler(notesHandler, null), bookId);
                    } else {
                        sendLoadingBroadcast(ApiMethod.GET_NOTES.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Paged like GET_BOOKMARKS below: offset then limit, with reset true only for
                // offset "0".
                case GET_All_NOTES: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String offset = params.getString("offset");
                        String limit = params.getString("limit");
                        int bookshandler = SyncHelper.getConstantForMethod(ApiMethod.GET_All_NOTES);
                        SyncHelper.getInst().sync(callId, ApiMethod.GET_All_NOTES, new BooksHandler(bookshandler, "", offset.equals("0")), offset, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.GET_All_NOTES.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case GET_BOOKMARKS: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String offset = params.getString("offset");
                        String limit = params.getString("limit");
                        int bookshandler = SyncHelper.getConstantForMethod(ApiMethod.GET_BOOKMARKS);
                        SyncHelper.getInst().sync(callId, ApiMethod.GET_BOOKMARKS, new BooksHandler(bookshandler, "", offset.equals("0")), offset, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.GET_BOOKMARKS.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // There is no offset here, and the handler's third argument is fixed to true.
                case BOOKMARKS_FOR_BOOK: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String bookId = params.getString("bookId");
                        int bookshandler = SyncHelper.getConstantForMethod(ApiMethod.BOOKMARKS_FOR_BOOK);
                        SyncHelper.getInst().sync(callId, ApiMethod.BOOKMARKS_FOR_BOOK,
                                new BooksHandler(bookshandler, "", true), bookId);
                    } else {
                        sendLoadingBroadcast(ApiMethod.BOOKMARKS_FOR_BOOK.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // BooksHandler gets the method constant and a null order, and no arguments are
                // sent.
                case OFFLINE_BOOKS: {
                    if (Utils.isOnline()) {
                        int offlineHandler = SyncHelper.getConstantForMethod(ApiMethod.OFFLINE_BOOKS);
                        SyncHelper.getInst().sync(callId, ApiMethod.OFFLINE_BOOKS,
                                new BooksHandler(offlineHandler, null));
                    }
                    break;
                }
                // The body is posted with a PagesReadHandler, unlike PAGES_READ, which posts
                // without a handler.
                case BOOKSESSION:
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId, ApiMethod.BOOKSESSION, new PagesReadHandler(), params);
                    }
                    break;

                case USER_PUSH:
                    // The whole params bundle is posted with a PushTokenHandler.
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId, ApiMethod.USER_PUSH,
                                new PushTokenHandler(), params);
                    }
                    break;

                case GET_COMMENTS_FOR_BOOK: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String bookId = params.getString("bookId");
                        String order = params.getString("order");
                        String commentId = params.getString("commentId");
                        String limit = params.getString("limit");
                        SyncHelper.getInst().sync(callId, ApiMethod.GET_COMMENTS_FOR_BOOK, new CommentsHandler(), bookId, order, commentId, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.GET_COMMENTS_FOR_BOOK.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }
                // containsKey decides the request. A topicId key, even one mapped to null, selects
                // TopicsListHandler with topicId, offset and limit. Otherwise TopicsHandler
                // fetches with the TYPE_HOME_TOPICS event type, and params may then be null.
                case TOPICS: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        if (params != null && params.containsKey("topicId")) {
                            String topicId = params.getString("topicId");
                            String offset = params.getString("offset");
                            String limit = params.getString("limit");
                            TopicsListHandler topicsHandler = new TopicsListHandler();
                            SyncHelper.getInst().sync(callId, ApiMethod.TOPICS, topicsHandler, topicId, offset, limit);
                        } else {
                            TopicsHandler topicsHandler = new TopicsHandler();
                            SyncHelper.getInst().sync(callId, ApiMethod.TOPICS, topicsHandler, BaseEvent.TYPE_HOME_TOPICS);
                        }
                    } else {
                        sendLoadingBroadcast(ApiMethod.TOPICS.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Uses the same handler literal 24 as the homescreen split. Here, though, the
                // reset flag comes from delete, and the first argument is the public reading list
                // event type instead of null.
                case PUBLIC_READING_LISTS: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String offset = params.getString("offset");
                        String limit = params.getString("limit");
                        boolean resetList = params.getBoolean("delete");
                        PublicReadingListsHandler publicListsHandler = new PublicReadingListsHandler(24, resetList);
                        SyncHelper.getInst().sync(callId, ApiMethod.PUBLIC_READING_LISTS, publicListsHandler, BaseEvent.TYPE_HOME_PUBLIC_READING_LIST, offset, limit);
                    } else {
                        sendLoadingBroadcast(ApiMethod.PUBLIC_READING_LISTS.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // SAME_AUTHOR, SAME_PUBLISHER and SAME_GENRE use the online gate, take the reset
                // flag from delete, and send the id, limit and offset in that order.
                case SAME_AUTHOR: {
                    if (Utils.isOnline()) {
                        String authorId = params.getString("authorId");
                        String limit = params.getString("limit");
                        String offset = params.getString("offset");
                        int bookshandler = SyncHelper.getConstantForMethod(ApiMethod.SAME_AUTHOR);
                        boolean deleteList = params.getBoolean("delete");
                        SyncHelper.getInst().sync(callId, ApiMethod.SAME_AUTHOR, new BooksHandler(bookshandler, "", deleteList), authorId, limit, offset);
                    } else {
                        sendLoadingBroadcast(ApiMethod.SAME_AUTHOR.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case SAME_PUBLISHER: {
                    if (Utils.isOnline()) {
                        String publisherId = params.getString("publisherId");
                        String limit = params.getString("limit");
                        String offset = params.getString("offset");
                        int bookshandler = SyncHelper.getConstantForMethod(ApiMethod.SAME_PUBLISHER);
                        boolean deleteList = params.getBoolean("delete");
                        SyncHelper.getInst().sync(callId, ApiMethod.SAME_PUBLISHER, new BooksHandler(bookshandler, "", deleteList), publisherId, limit, offset);
                    } else {
                        sendLoadingBroadcast(ApiMethod.SAME_PUBLISHER.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                case SAME_GENRE: {
                    if (Utils.isOnline()) {
                        String genreId = params.getString("genreId");
                        String limit = params.getString("limit");
                        String offset = params.getString("offset");
                        int bookshandler = SyncHelper.getConstantForMethod(ApiMethod.SAME_GENRE);
                        boolean deleteList = params.getBoolean("delete");
                        SyncHelper.getInst().sync(callId, ApiMethod.SAME_GENRE, new BooksHandler(bookshandler, "", deleteList), genreId, limit, offset);
                    } else {
                        sendLoadingBroadcast(ApiMethod.SAME_GENRE.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // offset and limit are read before the branch, so params must be present in both
                // cases.
                case SERIES: {
                    if (ApiUtils.shouldTryCall(callId, 1000L)) {
                        String seriesId = params.getString("seriesId");
                        String offset = params.getString("offset");
                        String limit = params.getString("limit");

                        // A null seriesId selects SeriesHandler with the delete flag and sends
                        // offset and limit. A present seriesId selects SeriesListHandler, which
                        // gets the method constant and the id, with reset true only for offset
                        // "0".
                        if (seriesId == null) {
                            boolean resetList = params.getBoolean("delete");
                            SeriesHandler seriesHandler = new SeriesHandler(resetList);
                            SyncHelper.getInst().sync(callId, ApiMethod.SERIES, seriesHandler, offset, limit);
                        } else {
                            int seriesHandler = SyncHelper.getConstantForMethod(ApiMethod.SERIES);
                            SeriesListHandler seriesListHandler = new SeriesListHandler(seriesHandler, seriesId, offset.equals("0"));
                            SyncHelper.getInst().sync(callId, ApiMethod.SERIES, seriesListHandler, seriesId, offset, limit);

                        }
                    } else {
                        sendLoadingBroadcast(ApiMethod.SERIES.getDescription(), "com.appsrise.syrelia.action.info");
                    }
                    break;
                }

                // Posts params with a SubscribeNewsletterHandler.
                case SUBSCRIBE_NEWSLETTER: {
                    if (Utils.isOnline()) {
                        SyncHelper.getInst().post(callId, ApiMethod.SUBSCRIBE_NEWSLETTER, new SubscribeNewsletterHandler(), params);
                    }
                    break;
                }

                case DELETE_ACCOUNT: {

                    // Posts params with a DeleteAccountHandler; when offline, nothing is sent.
                    if (Utils.isOnline()) {
                        SyncHelper.getInst()
                                .post(callId, ApiMethod.DELETE_ACCOUNT, new DeleteAccountHandler(), params);
                    }
                    break;
                }
                // Methods without a case only get the log line above, with no request and no
                // broadcast.
                default:
                    break;
            }
        }
    }

    /**
     * Puts the method description into a new bundle under the method extra key and passes it to
     * Utils.sendLoadingBroadcast with the given action. Every call in this class passes the info
     * action.
     */
    private void sendLoadingBroadcast(String method, String action) {
        Bundle params = new Bundle();
        params.putString("com.appsrise.syrelia.extra.method", method);
        Utils.sendLoadingBroadcast(action, params);
    }

    /**
     * Runs processing passes on the worker looper; each message with what code 0 is one pass.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Cancels a stop scheduled after an earlier empty pass, so the service is not stopped
            // during this batch.
            mDelayedStopHandler.removeCallbacksAndMessages(null);

            processPendingUserCalls();

            // The size is read under the lock because onStartCommand may have added calls while
            // the batch ran outside it.
            int uCallsCount = 0;
            synchronized (mUserCalls) {
                uCallsCount = mUserCalls.size();
            }
            // If the queue is empty after the batch, the service schedules its own stop after
            // DELAY_STOP of inactivity. Any later start cancels that stop as soon as it arrives.
            if (uCallsCount == 0) {
                Message scheduledStop = mDelayedStopHandler.obtainMessage(STOP_SERVICE);
                mDelayedStopHandler.sendMessageDelayed(scheduledStop, DELAY_STOP);

            } else {
                // Calls that arrived during the batch get another pass 300 ms later instead of
                // running at once. Removing first avoids a second pass on top of the one
                // onStartCommand already posted for them.
                removeMessages(0);
                sendEmptyMessageDelayed(0, DELAY_MILLIS);
            }
        }
    }

}
