package com.syrelia.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.syrelia.app.R;
import com.syrelia.app.io.QueryLists;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.adapters.ListsAdapter;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;
import com.syrelia.app.views.EmptyView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Fragment showing the user reading lists
 *
 */
public class ListsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    // loader id used by this fragment
    private static final int LOADER_LISTS = 1;

    // List view used by this fragment
	private SwipeListView mListView;

    // adapter used by this fragment
	private ArrayAdapter<ReadingList> mAdapter;

    /**
     * Stops the progress spinner when a lists download ends without producing content changes.
     */
    private ListsLoadingReceiver mListsLoadingReceiver;

    // true once the lists content has changed
	private boolean mSyncDone;

    // empty view used by this fragment
	private EmptyView mEmpty;

	/**
	 * Each change under the lists URI marks the sync as done and reloads from the database. The
	 * Handler binds onChange to the thread that built the fragment.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler())
	{
		@Override
		public void onChange(boolean selfChange) 
		{
			// After detach there is no activity or loader to restart.
			if (getActivity() == null)
				return;

			mSyncDone = true;

            restartLoader();
		}
	};

    private View.OnClickListener mCreateListListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            DialogUtils.showCreateListDialog(getActivity());
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	/**
	 * Returns the view used for this fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
	{
		// create the empty view for the fragment
		// the empty view is displayed when the list is empty
		mEmpty = new EmptyView(getActivity(), 
				R.string.empty_list_title, R.string.empty_list_subtitle, R.drawable.r_button_create_list, mCreateListListener);

        // initialize the view used by this fragment
		View view = inflater.inflate(R.layout.fragment_list, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

        // the list view used by this fragment
        mListView = (SwipeListView)view.findViewById(R.id.swipe_listview);

        // create the adapter
		mAdapter = new ListsAdapter(getActivity(), new ArrayList<ReadingList>(), mListView);

        // set the adapter to the list view
        mListView.setAdapter(mAdapter);

        // init the swipe listener for the list view
        mListView.setSwipeListViewListener(new BaseSwipeListViewListener()
        {
            @Override
            public void onOpened(int position, boolean toRight)
            {
            }

            @Override
            public void onClosed(int position, boolean fromRight)
            {
            }

            @Override
            public void onListChanged()
            {
            }

            @Override
            public void onMove(int position, float x)
            {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right)
            {
            }

            @Override
            public void onStartClose(int position, boolean right)
            {
            }

            @Override
            public void onClickFrontView(int position)
            {
                ReadingList item = mAdapter.getItem(position);

                if (item == null)
                    return;


                // check for Internet connection
                if (Utils.isOnline())
                {
                    // create intent
                    Intent intent = new Intent(getActivity(), ListContainerActivity.class);

                    // add some extra data
                    intent.putExtra("id", item.getId());
                    // A list is "others" when its owner is not the current user, as with a
                    // followed list. The item's user id must not be null.
                    intent.putExtra("is_others", !item.getUserId().equals(UserUtils.getUserId()));
                    intent.putExtra("name", item.getName());
                    intent.putExtra("total_books", item.getBooksNr());

                    // start the activity using the intent
                    startActivity(intent);
                }
                else
                {
                    // no Internet, show alert
                    DialogUtils.noInternetAlert(getActivity());
                }
            }

            @Override
            public void onClickBackView(int position)
            {
                // Tapping the back view only closes that swiped row again.
                mListView.closeAnimate(position);
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions)
            {
            }

        });

        // initially show the progress view
		mEmpty.showProgress();
		((ViewGroup)mListView.getParent()).addView(mEmpty);
		// The empty view is placed in the list's parent so setEmptyView can swap it in whenever
		// the adapter is empty. It starts in progress state.
		mListView.setEmptyView(mEmpty);
	}
	
	/**
	 * Every resume requests a fresh sync and reloads the cached lists meanwhile.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	
		// sync the reading lists
		SyncServiceHelper.getInst().trySyncLists();
		
		// restart the loader
		restartLoader();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// listen for changes on the list content
		getActivity().getContentResolver().registerContentObserver(
				SyreliaContract.Lists.CONTENT_URI, true, mObserver);

        mListsLoadingReceiver = new ListsLoadingReceiver();
        Utils.registerLoadingReceiver(getActivity(), mListsLoadingReceiver);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	
		// unregister the observer and the receiver
		getActivity().getContentResolver().unregisterContentObserver(mObserver);

        getActivity().unregisterReceiver(mListsLoadingReceiver);
	}
	
	/**
	 * Restarts the loader for this fragment
	 */
	private void restartLoader()
	{
		// Restarting discards the previous query, so the selection is rebuilt with the current
		// user id.
		getLoaderManager().restartLoader(LOADER_LISTS, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		switch(id)
		{
			case LOADER_LISTS:

                // create the cursor loader
				return new CursorLoader(Utils.getContext(), SyreliaContract.Lists.CONTENT_URI,
						QueryLists.PROJECTION_SIMPLE, "user_id=? OR is_followed=?", 
                            new String[]{UserUtils.getUserId(), "1"},  "lists.date_string ASC");
				
			default:
				return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		if (getActivity() == null)
		{
			// ignored
			return;
		}
		
		switch(loader.getId())
		{
			case LOADER_LISTS:
				// A missing or closed cursor leaves the adapter showing its previous content.
				if (cursor == null || cursor.isClosed())
				{
					// ignored
					return;
				}

				List<ReadingList> lists = DatabaseHelper.getInst().getListsForCursor(cursor);

				// clear current adapter data
				mAdapter.clear();
				
				// A null result hides the spinner only after a content change has been seen.
				// Before that it may just mean the first sync has not finished yet.
				if (lists != null)
				{
					// set new adapter data
					mAdapter.addAll(lists);
				}
				else if (mEmpty != null && mSyncDone)
				{
					// remove progress
					mEmpty.hideProgress();
				}
				
				// notify change
				mAdapter.notifyDataSetChanged();
				
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// clear adapter data
		mAdapter.clear();
	}

    private class ListsLoadingReceiver extends LoadingReceiver
    {
        @Override
        public String getMethod()
        {
            return ApiMethod.GET_LISTS.getDescription();
        }

        @Override
        public void onLoadStarted()
        {

        }

        @Override
        public void onLoadEnded(int booksNr)
        {
            // A download with zero items may not change content, so the observer would never end
            // the spinner; it is stopped here instead.
            if (mEmpty != null && booksNr == 0)
            {
                mEmpty.hideProgress();
            }
        }

        @Override
        public void onInfo(Bundle data)
        {
            // Any info message for the lists call also ends the spinner.
            if (mEmpty != null)
            {
                mEmpty.hideProgress();
            }
        }
    }
}
