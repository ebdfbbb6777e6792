/*
 * Shows a book's stored details (description, publisher, genres, language, file size, page count
 * and publication date), reading the book from the local database by the id passed in the
 * fragment's arguments. onCreate loads the book and asks the sync helper to refresh it,
 * onViewCreated binds and styles the views and fills them through refreshData, and while the
 * fragment is resumed a content observer reloads the book and refills the views when a change is
 * notified on the books content URI, so synced data appears without user action.
 */
package com.syrelia.app.ui.fragments;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrelia.app.R;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.Locale;

public class BookDataFragment extends Fragment {
    private TextView mText;
    private TextView mPublisher;
    private TextView mGenre;
    private TextView mLanguage;
    private TextView mSize;
    private TextView mLength;
    private TextView mDatePublished;

    private Book mBook;
    private String mBookId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The id must be supplied under the "bookId" key; without it the fragment cannot load
        // anything and creation fails with an IllegalArgumentException.
        mBookId = args.getString("bookId", null);
        if (mBookId == null)
            throw new IllegalArgumentException("No book Id specified");
        // The result may be null when the book is not stored yet; refreshData then leaves the
        // layout untouched until the observer reloads it.
        mBook = DatabaseHelper.getInst().getBookById(mBookId);

        //try to sync this book's details
        SyncServiceHelper.getInst().trySyncBook(mBookId);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_data, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.short_desc);

        mText = (TextView) view.findViewById(R.id.text);
        mPublisher = (TextView) view.findViewById(R.id.publisher);
        mGenre = (TextView) view.findViewById(R.id.genre);
        mLanguage = (TextView) view.findViewById(R.id.language);
        mSize = (TextView) view.findViewById(R.id.size);
        mLength = (TextView) view.findViewById(R.id.pages);
        mDatePublished = (TextView) view.findViewById(R.id.date);

        FontUtils f = FontUtils.getInst();
        f.setBrandonBold(title);
        f.setDroidSerif(mText);
        f.setBrandonReg(mPublisher);
        f.setBrandonReg(mGenre);
        f.setBrandonReg(mLanguage);
        f.setBrandonReg(mSize);
        f.setBrandonReg(mLength);
        f.setBrandonReg(mDatePublished);
        f.setBrandonBold((TextView) view.findViewById(R.id.publisher_txt));
        f.setBrandonBold((TextView) view.findViewById(R.id.genre_txt));
        f.setBrandonBold((TextView) view.findViewById(R.id.language_txt));
        f.setBrandonBold((TextView) view.findViewById(R.id.size_txt));
        f.setBrandonBold((TextView) view.findViewById(R.id.pages_txt));
        f.setBrandonBold((TextView) view.findViewById(R.id.date_txt));

        refreshData();
    }

    /**
     * Null or empty text fields are skipped, so those views keep whatever text the layout or an
     * earlier refresh gave them instead of being blanked.
     */
    private void refreshData() {
        if (mBook == null)
            return;

        String text = mBook.getDescription();
        if ((text != null)  &&  !text.isEmpty())
            mText.setText(text);

        String publisher = mBook.getPublisher().getName();
        String genres = mBook.getGenresString();
        String language = mBook.getLanguage();
        int pages = mBook.getNrPages();

        // The size is stored as a string of bytes; when it is empty or cannot be parsed the value
        // stays 0, and formatFileSize then shows zero in a locale-aware unit.
        Long sizeAsLong = 0L;
        if (!TextUtils.isEmpty(mBook.getSize())) {
            try {
                sizeAsLong = Long.parseLong(mBook.getSize());
            } catch (Exception e) {
                String tag = e.getClass().getName();
                Log.e(tag, e.getMessage(), e);
            }
        }
        String size = Formatter.formatFileSize(getActivity(), sizeAsLong);

        String date = Utils.sdfDMY.format(mBook.getDatePublished());

        LogUtils.LOGI("BookDataFragment", "Publisher name: "+publisher);

        //publisher
        if ((publisher != null) && !publisher.isEmpty()) {
            mPublisher.setText(publisher);
        }
        //genre
        if ((genres != null) && !genres.isEmpty()) {
            mGenre.setText(genres);
        }
        //language
        if ((language != null) && !language.isEmpty()) {
            // The three-letter codes "ger" and "fre" are swapped for "deu" and "fra", the forms
            // Locale uses for its display names; for example "fre" becomes "fra" and is shown as
            // "French" under an English default locale.
            if(language.equals("ger")){
                language = "deu";
            }
            if(language.equals("fre")){
                language = "fra";
            }

            Locale l = new Locale(language);
            language = l.getDisplayLanguage(Locale.getDefault());
            mLanguage.setText(language);
        }
        //Pages
        mLength.setText(pages+" "+getString(R.string.pages));

        //Size
        if (size != null && !size.isEmpty()) {
            mSize.setText(size);
        }

        //Date
        if (!date.isEmpty()) {
            mDatePublished.setText(date);
        }
    }

    /**
     * The Handler is created on the thread that builds the fragment, so onChange is posted there
     * and can update views directly; the getActivity check skips work once the fragment is
     * detached.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null)
                return;
            mBook = DatabaseHelper.getInst().getBookById(mBookId);
            LogUtils.LOGE("BookDataFragment", "onChange");
            refreshData();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits refreshes to the time the fragment
        // is visible; passing false means only notifications for this exact URI, not its
        // descendants, trigger onChange.
        Utils.getContext().getContentResolver().registerContentObserver(SyreliaContract.Books.CONTENT_URI,
                false, mObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.getContext().getContentResolver().unregisterContentObserver(mObserver);
    }
}
