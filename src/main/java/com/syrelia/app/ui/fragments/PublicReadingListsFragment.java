/*
 * Lists public reading lists in a paged ListView with an ad banner. loadReadingList reads every
 * list from the repository on an IO thread and puts them in the adapter on the main thread. The
 * endless scroll listener asks SyncServiceHelper for the next page, using the current item count
 * as the offset. The ContentObserver on the public reading lists URI reloads the whole list
 * whenever that URI is notified. List clicks arrive as EventBus events and open
 * ListContainerActivity when the device is online.
 */
package com.syrelia.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.syrelia.app.R;
import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.home.publiclists.PublicReadingListRepositoryImpl;
import com.syrelia.app.data.repositories.home.publiclists.PublicReadingListsRepository;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.model.PublicReadingList;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.adapters.PublicReadingListsAdapter;
import com.syrelia.app.ui.listeners.EndlessScrollListener;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.utils.AdUtils;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.Utils;
import com.syrelia.app.views.EmptyView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PublicReadingListsFragment extends Fragment {
    public static final int TYPE_PUBLIC_READING_LISTS = 201;

    /**
     * Id of the last item for which a further page has been requested; it stops the same offset
     * from being requested twice.
     */
    private String lastLoaded = null;
    /**
     * Incremented on each doSync call.
     */
    private int mCallsCount = 0;
    private EmptyView mEmpty;
    private PublicReadingListsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private EndlessScrollListener mEndlessScrollListener = new EndlessScrollListener(3) {

        @Override
        public boolean onLoad() {
            // With nothing loaded there is no last item to page from, so no request is made.
            if (mAdapter.getCount() == 0) {
                return false;
            }

            String lastId = mAdapter.getItem(mAdapter.getCount() - 1).getId();
            // Example: with 20 items whose last id is "x", the first call stores "x" and syncs
            // offset "20". Later calls return false until new rows change the last id.
            if (!lastId.equals(lastLoaded)) {
                lastLoaded = lastId;
                doSync(String.valueOf(mAdapter.getCount()));
                return true;
            }
            return false;
        }
    };

    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }
            // Reload the lists when the data set changes
            loadReadingList();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built here because onViewCreated shows its progress indicator and attaches it as the
        // list's empty view.
        mEmpty = new EmptyView(getActivity(),
                R.string.empty_list_title,
                R.string.empty_list_subtitle,
                0,
                null);
        Utils.changeActivityTitle(getActivity(), getString(R.string.public_reading_lists));

        return inflater.inflate(R.layout.fragment_list_sticky_ad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AdManagerAdRequest adRequest = AdUtils.getInst().createAdRequest();
        // A null ad request means no ad is loaded, and the ad view stays empty.
        if (null != adRequest) {
            ((AdView) view.findViewById(R.id.item_readinglist_vertical_adview)).loadAd(adRequest);
        }

        ListView listView = (ListView) view.findViewById(R.id.listview);

        List<PublicReadingList> listRData = new ArrayList<>();
        mAdapter = new PublicReadingListsAdapter(getActivity(), listRData);
        listView.setAdapter(mAdapter);

        listView.setOnScrollListener(mEndlessScrollListener);

        mEmpty.showProgress();
        ((ViewGroup) listView.getParent()).addView(mEmpty);
        listView.setEmptyView(mEmpty);

        loadReadingList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void doSync(String offset) {
        // The offset and page size are passed as strings; with 40 items loaded, this requests 20
        // more starting at "40".
        SyncServiceHelper.getInst().trySyncPublicReadingLists(offset, "20", (++mCallsCount == 0));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Observe changes to the public reading lists
        context.getContentResolver().registerContentObserver(SyreliaContract.PublicReadingLists.CONTENT_URI, true, mObserver);
        // Registering makes EventBus deliver events to the public onEvent method below; onDetach
        // unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only reading list clicks are handled; other event types fall through the switch and are
     * ignored.
     */
    public void onEvent(BaseEvent event) {
        if (event == null) {
            return;
        }

        switch (event.getType()) {
            case BaseEvent.TYPE_READING_LIST_CLICK:
                // The click bundle's keys list_id, list_name, total_books and list_is_others
                // become the id, name, total_books and is_others extras of the launched activity.
                Bundle args = (Bundle) event.getData();
                final String id = args.getString("list_id");
                final String name = args.getString("list_name");
                final int totalBooks = args.getInt("total_books");
                final boolean isOthers = args.getBoolean("list_is_others");

                if (Utils.isOnline()) {
                    Intent listContainerActivity = new Intent(getActivity(), ListContainerActivity.class);
                    listContainerActivity.putExtra("id", id);
                    listContainerActivity.putExtra("is_others", isOthers);
                    listContainerActivity.putExtra("name", name);
                    listContainerActivity.putExtra("total_books", totalBooks);
                    startActivity(listContainerActivity);
                } else {
                    DialogUtils.noInternetAlert(getActivity());
                }

                break;
        }
    }

    public void loadReadingList() {
        // Loads every stored public list, not one page; the adapter is rebuilt from the full
        // result each time.
        PublicReadingListsRepository repository = PublicReadingListRepositoryImpl.getInstance(getActivity());

        repository.getAllPublicReadingList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<List<PublicReadingList>>("loadPublicReadingList") {
                    @Override
                    public void onNext(List<PublicReadingList> list) {
                        // A non-null list replaces the whole adapter contents. A null or empty
                        // list hides the progress indicator here, so the empty message shows.
                        if (null != list) {
                            mAdapter.clear();
                            mAdapter.addAll(list);
                            mAdapter.notifyDataSetChanged();
                            // The adapter was already notified explicitly just above, so automatic
                            // notifying is turned off afterward.
                            mAdapter.setNotifyOnChange(false);
                        }
                        if ((null == list || list.isEmpty()) && mEmpty != null) {
                            mEmpty.hideProgress();
                        }
                    }
                });
    }
}
