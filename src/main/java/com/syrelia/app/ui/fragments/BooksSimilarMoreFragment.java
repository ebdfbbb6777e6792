/*
 * Shows books by the same author in a swipe list and opens BookActivity when a row's front view is
 * tapped. The rows come from a sticky BaseEvent of type TYPE_SIMILAR_AUTHOR, read once in
 * onViewCreated. setList then sets up the adapter and swipe listener, fills the rows and removes
 * the sticky event. The fragment is also registered with EventBus from attach to detach, using an
 * empty onEvent handler.
 */
package com.syrelia.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.syrelia.app.R;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.ui.adapters.BooksAdapter;
import com.syrelia.app.ui.tablet.BookActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BooksSimilarMoreFragment extends Fragment {

    public static final int TYPE_SAME_AUTHOR = 1;
    public static final int TYPE_SAME_SERIES = 2;
    private BooksAdapter mAdapter;
    private SwipeListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (SwipeListView) view.findViewById(R.id.swipe_listview);

        BaseEvent event = EventBus.getDefault().getStickyEvent(BaseEvent.class);
        // With no matching event, mAdapter stays null and no adapter is set, so the list stays
        // blank.
        if(event != null && event.getType() == BaseEvent.TYPE_SIMILAR_AUTHOR) {
            mAdapter = new BooksAdapter(getActivity(), new ArrayList(), mListView);
            setList(event);
        }
        // The title is set whether or not an event was found, using the framework action bar when
        // there is one.
        if (getActivity() != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(getResources().getString(R.string.same_author).toUpperCase());
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // register to receive sticky events
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // unregister to prevent leaks
        EventBus.getDefault().unregister(this);
    }

    private void setList(BaseEvent event) {
        mListView.setAdapter(mAdapter);
        mListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                // Taps that arrive after the fragment has left its activity are ignored.
                if(getActivity() == null) return;
                // The tapped position indexes the adapter directly, and the book's id is passed as
                // "bookId".
                String row = mAdapter.getItem(position).getId();
                Intent intent = new Intent(getActivity(), BookActivity.class);
                intent.putExtra("bookId", row);
                getActivity().startActivity(intent);
            }

            @Override
            public void onClickBackView(int position) {
                // Tapping the back view animates the row closed again.
                mListView.closeAnimate(position);
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

        });

        // Raw cast: the event data must be a List of items that BooksAdapter can hold.
        mAdapter.addAll((List) event.getData());
        mAdapter.notifyDataSetChanged();
        // Removing the sticky event means a later view creation finds no event and shows an empty
        // list.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Empty handler that makes registration possible; events delivered here, sticky ones included,
     * are ignored.
     */
    public void onEvent(BaseEvent event) {

    }

}
