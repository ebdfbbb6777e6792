/*
 * Parses a books response into content provider operations and signals listeners when done. A JSON
 * array is parsed into the batch; for content code 28 the parsed ids are also written to the
 * history table through BooksRepository on background schedulers. For other codes,
 * HandlerHelper.deleteBooksContent is appended after the parsed books. A single book object is
 * parsed the same way and returns at once, while array and null responses also publish the user's
 * active flag and the total book count. EventBus events tell listeners to refresh home books or
 * the history list.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.books.BooksRepository;
import com.syrelia.app.data.repositories.books.BooksRepositoryImpl;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class BooksHandler extends SimpleJsonHandler {
    /**
     * Local broadcast action that carries the server's total_books value as a string extra under
     * the same key.
     */
    public static final String ACTION_TOTAL_BOOKS = "com.syrelia.app.TOTAL_BOOKS";

    private static final String TAG = LogUtils.makeLogTag(BooksHandler.class);

    /**
     * Content code passed to every parseBook call; it stays -1 with the no-argument constructor,
     * and the value 28 switches to the history path.
     */
    private int mContent = -1;
    private String mOrder = null;
    /**
     * Passed on to deleteBooksContent; on the history path it decides whether the history table is
     * cleared before saving.
     */
    private boolean mDeleteBooks = false;
    /**
     * When false, no TYPE_HOME_BOOKS event is posted; history-list events are posted either way.
     */
    private boolean mSendEvent = true;

    public BooksHandler(int content, String order) {
        this.mContent = content;
        this.mOrder = order;
    }

    public BooksHandler(int content, String order, boolean deleteBooks) {
        this.mContent = content;
        this.mOrder = order;
        this.mDeleteBooks = deleteBooks;
    }

    public BooksHandler(int content, String order, boolean deleteBooks, boolean send_event) {
        this.mContent = content;
        this.mOrder = order;
        this.mDeleteBooks = deleteBooks;
        this.mSendEvent = send_event;
    }


    public BooksHandler() {
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {

            JSONObject response = new JSONObject(json);

            LogUtils.LOGE(TAG, "Response: " + json);

            Boolean success = response.getBoolean("success");
            if (success) {
                // A JSON null response skips parsing but still runs the flag, total and event
                // steps below; the text is parsed again just for this check.
                if (!(new JSONObject(json).get("response") == JSONObject.NULL)) {
                    Object responseObject = response.get("response");
                    // Any response that is not a single object is handled as an array of books.
                    if (!(responseObject instanceof JSONObject)) {
                        JSONArray booksArray = (JSONArray) response.get("response");
                        if (mContent == 28) {
                            parseArrayObservable(batch, booksArray);
                        } else {
                            parseArray(batch, booksArray);
                            // This step is appended after every parsed book, so it comes after
                            // them in the batch.
                            HandlerHelper.deleteBooksContent(batch, mOrder, mContent, mDeleteBooks);
                        }
                    } else {
                        JSONObject bookObject = (JSONObject) response.get("response");
                        if (mContent == 28) {
                            // parse book, save it to history table and update view after table is refreshed
                            int bookId = HandlerHelper.parseBook(batch, mContent, bookObject);

                            BooksRepository booksRepository = BooksRepositoryImpl.getInstance(Utils.getContext());
                            // The save is started before the batch is returned, so it is not
                            // ordered against the caller applying the batch. The history event is
                            // posted on a computation thread for each value the save emits, and an
                            // error is only logged.
                            booksRepository.saveHistoryBook(bookId)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(Schedulers.computation())
                                    .subscribe(new Action1<Void>() {
                                        @Override
                                        public void call(Void aVoid) {
                                            BaseEvent event = new BaseEvent(BaseEvent.TYPE_HOME_HISTORY_LIST);
                                            EventBus.getDefault().post(event);
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            LogUtils.LOGE(TAG, "saveHistoryBook", throwable);
                                        }
                                    });

                        } else {
                            HandlerHelper.parseBook(batch, mContent, bookObject);
                            if (mSendEvent) {
                                BaseEvent event = new BaseEvent(BaseEvent.TYPE_HOME_BOOKS);
                                EventBus.getDefault().post(event);
                            }
                        }
                        // A single book returns here, so is_user_active and total_books are not
                        // read and the trailing event below is not posted twice.
                        return batch;
                    }
                }

                // Reached only for array or null responses, since a single object has already
                // returned.
                if (response.has("is_user_active")) {
                    UserUtils.setUserIsActive(response.getBoolean("is_user_active"));
                }

                if (response.has("total_books")) {
                    Intent intent = new Intent(ACTION_TOTAL_BOOKS);
                    intent.putExtra("total_books", response.getString("total_books")
                    );
                    intent.setPackage(Utils.getContext().getPackageName());
                    LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(intent);
                }
                // Posted once the flag and total are handled, also on the history path. There the
                // history-list event follows separately, after saving completes.
                if (mSendEvent) {
                    BaseEvent event = new BaseEvent(BaseEvent.TYPE_HOME_BOOKS);
                    EventBus.getDefault().post(event);
                }
            } else {
                HandlerHelper.handleErrors(response);
            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONException", e);
        }

        return batch;
    }

    private void preParse(final ArrayList<ContentProviderOperation> batch) {
        // Delete bookmarks
        batch.add(ContentProviderOperation
                .newDelete(SyreliaContract.Bookmarks.CONTENT_URI)
                .build());
    }

    private void parseArray(ArrayList<ContentProviderOperation> batch, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            HandlerHelper.parseBook(batch, mContent, array.getJSONObject(i));
        }
    }

    /**
     * Parses every book first and collects the ids parseBook returns; the list is final so the
     * flatMap callback can capture it.
     */
    private void parseArrayObservable(ArrayList<ContentProviderOperation> batch, JSONArray array) {
        final List<Integer> bookIds = new ArrayList<Integer>(array.length());
        for (int i = 0; i < array.length(); i++) {
            int bookId = HandlerHelper.parseBook(batch, mContent, array.getJSONObject(i));
            bookIds.add(bookId);
        }

        final BooksRepository booksRepository = BooksRepositoryImpl.getInstance(Utils.getContext());
        // With mDeleteBooks the history table is cleared first, and the ids are saved through
        // flatMap for each value the clear emits. Otherwise they are saved without clearing. On
        // either path TYPE_HOME_HISTORY_LIST is posted on completion, and errors go to
        // ErrorHandlingObserver tagged "saveHistoryList".
        if (mDeleteBooks) {
            booksRepository.clearHistoryTable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .flatMap(new Func1<Void, Observable<Void>>() {
                        @Override
                        public Observable<Void> call(Void aVoid) {
                            return booksRepository.saveHistoryList(bookIds);
                        }
                    })
                    .observeOn(Schedulers.computation())
                    .subscribe(new ErrorHandlingObserver<Void>("saveHistoryList") {
                        @Override
                        public void onCompleted() {
                            BaseEvent event = new BaseEvent(BaseEvent.TYPE_HOME_HISTORY_LIST);
                            EventBus.getDefault().post(event);
                        }
                    });
        } else {
            booksRepository.saveHistoryList(bookIds)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .subscribe(new ErrorHandlingObserver<Void>("saveHistoryList") {
                        @Override
                        public void onCompleted() {
                            BaseEvent event = new BaseEvent(BaseEvent.TYPE_HOME_HISTORY_LIST);
                            EventBus.getDefault().post(event);
                        }
                    });
        }
    }
}
