/*
 * Shows one cover image taken from the fragment arguments and makes the whole view a click target
 * that opens an item. The arguments supply the cover URL, id, name, link and a model type. A click
 * maps the lowercased, trimmed model type to an Intent: a browser view for "link", or a list,
 * details or book activity carrying id and name extras. Unknown types do nothing, and clicks while
 * offline show an alert instead. The image width is the screen width, measured once in onAttach
 * and kept in a static field that every instance shares.
 */
package com.syrelia.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.R;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.DetailsActivity;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.Utils;

/**
 *
 * Shows a cover image and opens the item it links to when clicked
 *
 */
public class ImageFragment extends Fragment
{
    /**
     * Static, so the first instance to attach measures it and every later instance reuses that
     * value; 0 means it has not been measured yet.
     */
    private static int mWidth;

	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) 
	{
		
		// With no parent passed, the layout_ attributes on the inflated root are ignored.
		View view = inflater.inflate(R.layout.fragment_image, null);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

        // The URL is null when there are no arguments, and it is passed to ImageUtils as is.
        String url = (getArguments() != null) ? getArguments().getString("cover_url") : null;
        final String id = getArguments().getString("bookId");
        final String model = getArguments().getString("model_type");
        final String name = getArguments().getString("name");
        final String link = getArguments().getString("link");

        // init click listener for the cover item
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // check for Internet connection
                if (Utils.isOnline())
                {
                    Intent intent = null;

                    // Matching ignores case and surrounding spaces, so " Book " selects the "book"
                    // case; model must not be null here.
                    switch(model.toLowerCase().trim())
                    {
                        case "link":
                            intent = new Intent(Intent.ACTION_VIEW);

                            try
                            {
                                // If parsing throws, the intent falls back to a fixed store
                                // address.
                                intent.setData(Uri.parse(link));
                            }
                            catch(Exception ex)
                            {
                                intent.setData(Uri.parse("https://www.ebookstore.example"));
                            }
                            break;

                        case "booklist":
                            intent = new Intent(getActivity(), ListContainerActivity.class);
                            intent.putExtra("id", id);
                            // is_others is the same extra ListsFragment sets to true when the list
                            // belongs to another user.
                            intent.putExtra("is_others", true);
                            intent.putExtra("name", name);
                            break;

                        case "bookseries":
                            intent = new Intent(getActivity(), DetailsActivity.class);
                            intent.putExtra("id", id);
                            intent.putExtra("name", name);
                            // Series and topics both open DetailsActivity and are told apart only
                            // by the "type" extra.
                            intent.putExtra("type", BooksFragment.TYPE_SERIES);
                            break;

                        case "book":
                            intent = new Intent(getActivity(), BookActivity.class);
                            // BookActivity reads the id under "bookId", not "id".
                            intent.putExtra("bookId", id);
                            intent.putExtra("name", name);
                            break;

                        case "booktopic":
                            intent = new Intent(getActivity(), DetailsActivity.class);
                            intent.putExtra("id", id);
                            intent.putExtra("name", name);
                            intent.putExtra("type", DetailsActivity.TYPE_BOOK_TOPICS);
                            break;
                    }


                    // An unmatched model type leaves intent null, so the click does nothing.
                    if (intent != null)
                    {
                        // start the activity using the intent
                        startActivity(intent);
                    }

                }
                else
                {
                    // no Internet connection
                    DialogUtils.noInternetAlert(getActivity());
                }

            }
        });

        // init the view for the cover
        SimpleDraweeView ivThumb = (SimpleDraweeView)view.findViewById(R.id.fragment_image_thumb);
        // Passing the screen width lets the image URI be sized to the display.
        ivThumb.setImageURI(ImageUtils.getImageUri(url, mWidth));


	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

        // Only the first attach measures the width; later attaches skip it.
        if (mWidth == 0)
        {
            // get screen width
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // size.x is the usable display width in pixels, for example 1080 on a 1080-pixel-wide
            // portrait screen.
            mWidth = size.x;
        }
	}
}
