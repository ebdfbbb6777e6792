/*
 * Lists public reading lists similar to the current one, taken from a sticky BaseEvent of type
 * TYPE_SIMILAR_BOOKLIST that must already be posted when the view is created. Nothing is loaded
 * here: the event's list is copied into the adapter once and the sticky event is left in place.
 * Tapping a row opens ListContainerActivity for that list when the device is online, or shows a
 * no-internet alert otherwise.
 */
package com.syrelia.app.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.syrelia.app.R;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.ui.adapters.BooklistSimilarListAdapter;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;
import com.syrelia.app.views.EmptyView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class BooklistSimilarFragment extends Fragment {

    public static final int TYPE_SAME_BOOKLIST = 3;
    private EmptyView mEmpty;
    private ArrayAdapter<ReadingList> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The empty view is created here and attached to the layout in onViewCreated.
        mEmpty = new EmptyView(getActivity(), R.string.empty_list_title, R.string.empty_list_subtitle, 0, null);
        Utils.changeActivityTitle(getActivity(), getString(R.string.public_reading_lists));
        return inflater.inflate(R.layout.fragment_list_nonswipe, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView listView = (ListView) view.findViewById(R.id.listview);
        mAdapter = new BooklistSimilarListAdapter(getActivity(), new ArrayList<ReadingList>());

        listView.setAdapter(mAdapter);

        // Events without data or of another type leave the adapter empty, so the empty view is
        // shown.
        BaseEvent event = EventBus.getDefault().getStickyEvent(BaseEvent.class);
        if(event != null) {
            if (event.getData() != null && event.getType() == BaseEvent.TYPE_SIMILAR_BOOKLIST) {
                // Unchecked cast: the event data must be an ArrayList of ReadingList, or a
                // ClassCastException is thrown.
                ArrayList<ReadingList> list = (ArrayList<ReadingList>) event.getData();
                mAdapter.addAll(list);
                mAdapter.notifyDataSetChanged();

            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ReadingList item = mAdapter.getItem(position);
                // Rows without an item are ignored.
                if(item == null) {
                    return;
                }
                boolean connected = Utils.isOnline();
                if (connected) {
                    Intent intent = new Intent(getActivity(), ListContainerActivity.class);
                    intent.putExtra("id", item.getId());
                    // is_others is true when the list's owner is not the signed-in user; getUserId
                    // must not return null here.
                    intent.putExtra("is_others", !item.getUserId().equals(UserUtils.getUserId()));
                    intent.putExtra("name", item.getName());
                    intent.putExtra("total_books", mAdapter.getItem(position).getBooksNr());
                    startActivity(intent);
                } else {
                    DialogUtils.noInternetAlert(getActivity());
                }
            }
        });

        // The empty view is attached to the list's parent so that setEmptyView can show it
        // whenever the adapter is empty.
        mEmpty.showProgress();
        ((ViewGroup) listView.getParent()).addView(mEmpty);
        listView.setEmptyView(mEmpty);
    }

}
