/*
 * Shows a list of series read from SeriesRepositoryImpl, with a progress view in its place until
 * the first result arrives. The repository query runs on an io thread and fills the adapter on the
 * main thread. Reaching the end of the list asks SyncServiceHelper for the next page of 20. A
 * TYPE_HOME_SERIES event on the EventBus reloads the list from the repository, and a list click
 * event opens DetailsActivity for that series. The fragment stays on the bus from onAttach to
 * onDetach.
 */
package com.syrelia.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.syrelia.app.R;
import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.series.SeriesRepositoryImpl;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.model.Series;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.adapters.SeriesListsAdapter;
import com.syrelia.app.ui.listeners.EndlessScrollListener;
import com.syrelia.app.ui.tablet.DetailsActivity;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.Utils;
import com.syrelia.app.views.EmptyView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SeriesFragment extends Fragment {

    public static final int TYPE_SERIES = 202;
    /**
     * Id of the last item that already triggered a page request, so the same end of the list is
     * not requested twice.
     */
    private String lastLoaded = null;
    private EmptyView mEmpty;
    private ArrayAdapter<Series> mAdapter;
    private int mCallsCount = 0;

    private EndlessScrollListener mEndlessScrollListener = new EndlessScrollListener(3) {
        @Override
        public boolean onLoad() {
            boolean loading = false;
            // The adapter size is the offset of the next page: with 20 rows the request starts at
            // "20".
            int offset = mAdapter.getCount();
            // An empty list has nothing to page from, so no request is made before loadSeries
            // fills it.
            if (offset == 0) {
                return loading;
            }
            Series last = mAdapter.getItem(mAdapter.getCount() - 1);
            String id = last.getId();
            // Until new rows arrive, the last id stays the same, so further scroll calls return
            // false.
            if (!id.equals(lastLoaded)) {
                lastLoaded = id;
                loading = true;
                doSync(String.valueOf(offset));
            }
            return loading;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here because onViewCreated adds it beside the list, and the list shows it
        // whenever the adapter is empty.
        mEmpty = new EmptyView(getActivity(), R.string.empty_list_title, 0, 0, null);
        Utils.changeActivityTitle(getActivity(), getString(R.string.series));
        return inflater.inflate(R.layout.fragment_list_nonswipe, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView mListView = (ListView) view.findViewById(R.id.listview);
        mAdapter = new SeriesListsAdapter(getActivity(), new ArrayList<Series>());
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mEndlessScrollListener);
        // Starts as a spinner; loadSeries hides the spinner when the repository yields no series,
        // leaving the empty message.
        mEmpty.showProgress();
        ((ViewGroup) mListView.getParent()).addView(mEmpty);
        mListView.setEmptyView(mEmpty);
        loadSeries();
    }

    private void doSync(String offset) {
        mCallsCount ++;
        // The page size is fixed at "20", passed as a string like the offset.
        SyncServiceHelper.getInst().trySyncSeries(offset, "20", mCallsCount == 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    public void onEvent(BaseEvent ev) {
        if (ev != null) {
            if (Utils.isOnline()) {
                if (ev.getType() == BaseEvent.TYPE_SERIES_LIST_CLICK) {
                    Bundle data = (Bundle) ev.getData();
                    String id = data.getString("series_id");
                    String title = data.getString("series_name");
                    int books = data.getInt("series_book_number");
                    Intent intent = new Intent(getActivity(), DetailsActivity.class);
                    intent.putExtra("id", id);
                    intent.putExtra("name", title);
                    intent.putExtra("type", BooksFragment.TYPE_SERIES);
                    intent.putExtra("total_books", books);
                    startActivity(intent);
                }
            } else {
                DialogUtils.noInternetAlert(getActivity());
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(BaseEvent event) {
        switch (event.getType()) {
            case BaseEvent.TYPE_HOME_SERIES: {
                loadSeries();
                break;
            }
        }
    }

    private void loadSeries() {
        // Returns early when detached, since the repository is obtained with the activity as its
        // context.
        if (getActivity() == null) {
            return;
        }

        SeriesRepositoryImpl.getInstance(getActivity()).getAllSeries()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<List<Series>>("") {
                    @Override
                    public void onNext(List<Series> seriesIds) {
                        if (seriesIds != null) {
                            // Replaces the adapter contents with the full result each time rather
                            // than appending.
                            mAdapter.clear();
                            mAdapter.addAll(seriesIds);
                            mAdapter.notifyDataSetChanged();
                            // ArrayAdapter's notifyDataSetChanged turns automatic notifying back
                            // on, so it is switched off again after the explicit refresh. Later
                            // clear and addAll calls stay silent until the next
                            // notifyDataSetChanged.
                            mAdapter.setNotifyOnChange(false);
                        }
                        // No series at all shows the empty message instead of the progress.
                        if ((seriesIds == null || seriesIds.isEmpty()) && mEmpty != null) {
                            mEmpty.hideProgress();
                        }
                    }
                });
    }
}
