/*
 * Shows the signed-in user's profile from values cached in UserUtils: display name, membership
 * tier, and counts of books, comments, lists and reviews with plural labels. On first creation it
 * asks UserServiceHelper for fresh details. ProfileDetailsReceiver, registered in onAttach and
 * unregistered in onDetach, re-runs populateProfileInfo when the GET_USER_PROFILE load ends.
 * Tapping the avatar or the extra text view opens the system image picker. onActivityResult
 * decodes the chosen image, rotates it by the media store orientation, shows it, and uploads it as
 * Base64.
 */
package com.syrelia.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.R;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.user.UserServiceHelper;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import java.io.FileNotFoundException;

public class ProfileFragment extends Fragment {
    /**
     * Request code that ties the picker launched by mThumbListener to its result in
     * onActivityResult.
     */
    private static final int SELECT_PHOTO = 775;

    /**
     * Last image picked and rotated in onActivityResult; it is shown in mThumb and is the source
     * of the Base64 upload.
     */
    private Bitmap bmp = null;

    private SimpleDraweeView mThumb;
    private TextView mName;
    private TextView mBooksNo;
    private TextView mCommentsNo;
    private TextView mListsNo;
    private TextView mMembership;
    private TextView mReviewsNo;

    private TextView mBooksNoTxt;
    private TextView mCommentsNoTxt;
    private TextView mListsNoTxt;
    private TextView mReviewsNoTxt;

    /**
     * Created in onAttach and unregistered in onDetach, so it exists only while the fragment is
     * attached.
     */
    private LoadingReceiver mProfileReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state means the fragment is being recreated, for example after rotation, so the
        // details request is only sent on first creation.
        if (savedInstanceState == null) {
            UserServiceHelper.tryGetUserDetails();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mName = (TextView) view.findViewById(R.id.profile_name);
        mMembership = (TextView) view.findViewById(R.id.profile_name_subtitle);

        mBooksNo = (TextView) view.findViewById(R.id.booksNo);
        mListsNo = (TextView) view.findViewById(R.id.listsNo);
        mReviewsNo = (TextView) view.findViewById(R.id.reviewsNo);
        mCommentsNo = (TextView) view.findViewById(R.id.commentsNo);

        mThumb = (SimpleDraweeView) view.findViewById(R.id.image_thumb);

        mBooksNoTxt = (TextView) view.findViewById(R.id.booksNo_txt);
        mListsNoTxt = (TextView) view.findViewById(R.id.listsNo_txt);
        mReviewsNoTxt = (TextView) view.findViewById(R.id.reviewsNo_txt);
        mCommentsNoTxt = (TextView) view.findViewById(R.id.commentsNo_txt);

        TextView mImageView = (TextView) view.findViewById(R.id.other_image_view);

        // Both views share one listener, so either one opens the same image picker.
        mThumb.setOnClickListener(mThumbListener);
        mImageView.setOnClickListener(mThumbListener);

        FontUtils.getInst().setDroidSerif(mName);
        FontUtils.getInst().setDroidSerifItalic(mMembership);

        FontUtils.getInst().setBrandonMed(mBooksNo);
        FontUtils.getInst().setBrandonMed(mListsNo);
        FontUtils.getInst().setBrandonMed(mReviewsNo);
        FontUtils.getInst().setBrandonMed(mCommentsNo);

        FontUtils.getInst().setBrandonMed(mBooksNoTxt);
        FontUtils.getInst().setBrandonMed(mListsNoTxt);
        FontUtils.getInst().setBrandonMed(mReviewsNoTxt);
        FontUtils.getInst().setBrandonMed(mCommentsNoTxt);

        FontUtils.getInst().setBrandonMed(mImageView);

        // Fills the views at once from cached values; the receiver refreshes them when the profile
        // load finishes.
        populateProfileInfo();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered before the view exists, so populateProfileInfo can run from onLoadEnded while
        // every view field is still null.
        mProfileReceiver = new ProfileDetailsReceiver();
        Utils.registerLoadingReceiver(getActivity(), mProfileReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.changeActivityTitle(getActivity(), getActivity().getString(R.string.profile_fragment_title));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The activity can already be gone here; the null check avoids calling unregisterReceiver
        // on a missing activity.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mProfileReceiver);
        }
    }

    /**
     * Each block checks its view for null because this also runs from ProfileDetailsReceiver,
     * which may fire before onViewCreated has assigned the fields.
     */
    private void populateProfileInfo() {

        if (mName != null) {
            // For Facebook users a non-empty username wins. Otherwise "first last" is built, and
            // the separating space is always added: first "Ana" with a null last name gives "Ana
            // ".
            if (UserUtils.getUserIsFb()) {
                String firstname = UserUtils.getUserFirstName();
                String lastname = UserUtils.getUserLastName();
                StringBuilder sb = new StringBuilder();
                if (firstname != null) {
                    sb.append(firstname);
                }

                sb.append(" ");

                if (lastname != null) {
                    sb.append(lastname);
                }

                if (UserUtils.getUserUsername() != null && !TextUtils.isEmpty(UserUtils.getUserUsername())) {
                    mName.setText(UserUtils.getUserUsername());
                } else {
                    mName.setText(sb.toString());
                }
            } else {
                mName.setText(UserUtils.getUserUsername());
            }
        }
        if (mBooksNo != null) {
            mBooksNo.setText(String.valueOf(UserUtils.getUserBoughtBooks()));
        }
        if (mCommentsNo != null) {
            int commentsNo;
            if (UserUtils.getUserCommentsNo() != null) {
                // The count is stored as a string. A null becomes 0, and a non-numeric string
                // makes Integer.parseInt throw NumberFormatException.
                commentsNo = Integer.parseInt(UserUtils.getUserCommentsNo());
            } else {
                commentsNo = 0;
            }
            mCommentsNo.setText(String.valueOf(commentsNo));
        }
        if (mListsNo != null) {
            int listsNo;
            if (UserUtils.getUserListsNo() != null) {
                listsNo = Integer.parseInt(UserUtils.getUserListsNo());
            } else {
                listsNo = 0;
            }
            mListsNo.setText(String.valueOf(listsNo));
        }
        if (mMembership != null) {
            UserUtils.SubscriptionType subs = UserUtils.getUserSubscription();
            // Only the three listed tiers set text; any other value, including null, leaves the
            // subtitle as it was.
            if (subs == UserUtils.SubscriptionType.FREE) {
                mMembership.setText(R.string.subscription_free);
            } else if (subs == UserUtils.SubscriptionType.PREMLIGHT) {
                mMembership.setText(R.string.subscription_premlight);
            } else if (subs == UserUtils.SubscriptionType.PREMIUM) {
                mMembership.setText(R.string.subscription_premium);
            }
        }
        if (mReviewsNo != null) {
            int ratingsNo;
            if (UserUtils.getUserRatingsNo() != null) {
                ratingsNo = Integer.parseInt(UserUtils.getUserRatingsNo());
            } else {
                ratingsNo = 0;
            }
            mReviewsNo.setText(String.valueOf(ratingsNo));
        }
        if (mThumb != null) {
            if (UserUtils.getUserProfileImg() != null) {
                mThumb.setImageURI(ImageUtils.getImageUri(UserUtils.getUserProfileImg()));
            } else {
                mThumb.setImageResource(R.drawable.syrelia_profile_placeholder);
            }
        }

        if (mBooksNoTxt != null) {
            // getQuantityString chooses the plural form from the count, so 1 book and 5 books can
            // use different wording.
            mBooksNoTxt.setText(getResources().getQuantityString(R.plurals.books, UserUtils.getUserBoughtBooks()));
        }
        if (mCommentsNoTxt != null) {
            int commentsNo;
            if (UserUtils.getUserCommentsNo() != null) {
                commentsNo = Integer.parseInt(UserUtils.getUserCommentsNo());
            } else {
                commentsNo = 0;
            }
            mCommentsNoTxt.setText(getResources().getQuantityString(R.plurals.comments_no, commentsNo));
        }
        if (mListsNoTxt != null) {
            int listsNo;
            if (UserUtils.getUserListsNo() != null) {
                listsNo = Integer.parseInt(UserUtils.getUserListsNo());
            } else {
                listsNo = 0;
            }
            mListsNoTxt.setText(getResources().getQuantityString(R.plurals.list_number, listsNo));
        }

        if (mReviewsNoTxt != null) {
            int ratingsNo;
            if (UserUtils.getUserRatingsNo() != null) {
                ratingsNo = Integer.parseInt(UserUtils.getUserRatingsNo());
            } else {
                ratingsNo = 0;
            }
            mReviewsNoTxt.setText(getResources().getQuantityString(R.plurals.reviews_number, ratingsNo));
        }
    }

    @Override
    public void onActivityResult(int reqcode, int resultcode, Intent imgreturn) {
        super.onActivityResult(reqcode, resultcode, imgreturn);
        // Stays 0 (no turn) when the media provider returns no orientation row for the chosen image.
        int orientation = 0;
        // Results for other request codes are ignored. A detached fragment returns early because
        // the content resolver and decoding both need the activity.
        if (reqcode == SELECT_PHOTO) {
            if (getActivity() == null) {
                return;
            }
            if (resultcode == Activity.RESULT_OK) {
                Uri chosenImage = imgreturn.getData();
                String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};

                Cursor cursor = getActivity().getContentResolver().query(chosenImage, orientationColumn, null, null, null);
                // The query asks only for the orientation column, so column 0 holds the rotation
                // in degrees.
                if (cursor != null && cursor.moveToFirst()) {
                    orientation = cursor.getInt(0);
                }
                if (cursor != null) {
                    cursor.close();
                }

                try {
                    // If the image cannot be opened, the method returns and leaves the thumbnail
                    // and server picture unchanged.
                    bmp = ImageUtils.decodeUri(getActivity(), chosenImage);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }

                Matrix matrix = new Matrix();
                // With orientation 90, the matrix turns the bitmap a quarter turn; with 0, it
                // leaves it unrotated.
                matrix.setRotate(orientation);

                // Rotate the bitmap
                try {
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                            matrix, true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

                mThumb.setImageBitmap(bmp);
                // The displayed bitmap is converted to Base64 and sent to the server, so the
                // upload matches what the user sees.
                UserServiceHelper.tryUpdateProfilePicture(ImageUtils.convertToBase64(bmp));
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    private View.OnClickListener mThumbListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent photoPicker = new Intent(Intent.ACTION_PICK);
            photoPicker.setType("image/*");
            startActivityForResult(photoPicker, SELECT_PHOTO);
        }
    };

    private class ProfileDetailsReceiver extends LoadingReceiver {

        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onLoadEnded(int resultCode) {
            // resultCode is ignored, so the views are refreshed from cached values whether the
            // load succeeded or not.
            populateProfileInfo();
        }

        @Override
        public void onInfo(Bundle data) {

        }

        @Override
        public String getMethod() {
            // Identifies the API method whose loading callbacks this receiver handles.
            return ApiMethod.GET_USER_PROFILE.getDescription();
        }
    }
}
