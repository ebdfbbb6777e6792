/*
 * DialogFragment that shows a web page in a WebView, resizes its window to a fraction of the
 * screen once loading finishes, and closes when the page navigates to a special close URL. The URL
 * is stored in the fragment arguments by newInstance and read back in onCreate, so it is available
 * again if the fragment is recreated. onCreateView inflates the layout, wires the WebView to a
 * progress-tracking chrome client and a navigation client, and removes the dialog's title and
 * background. The two nested clients call back into the fragment to resize and to dismiss.
 */
package com.syrelia.app.ui.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.syrelia.app.R;

public class WebContentDialog extends DialogFragment {

    private static final String ARG_PARAM_URL = "dialog_url";

    private String mUrl;

    /**
     * Use this instead of the constructor so the URL ends up in the arguments.
     */
    public static WebContentDialog newInstance(String url) {
        WebContentDialog dialog = new WebContentDialog();

        Bundle args = new Bundle();
        args.putString(ARG_PARAM_URL, url);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_PARAM_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_webview, container, false);
        initContent(view);

        // Removing the title and making the window background transparent leaves only the inflated
        // layout visible around the page.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    private void initContent(View view) {
        WebView webView = view.findViewById(R.id.web_content);
        webView.loadUrl(mUrl);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Passes the hosting activity as the context, which WebChromeContent later casts to
        // Activity. The resize callback runs once, when progress first reaches 100.
        webView.setWebChromeClient(new WebChromeContent(getActivity(), this::onWindowSizeChanged));
        // Dismissal happens when WebClientContent sees the page request the close URL.
        webView.setWebViewClient(new WebClientContent(this::dismiss));
    }

    public void onWindowSizeChanged() {
        // Returns early once the fragment has no activity, because the window service comes from
        // the activity.
        if (getActivity() == null)
            return;

        //Obtaining Window sizes
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        int screenHeight = size.y;
        // Ratios are in tenths. On a 1080x1920 display with a width ratio of 9 and a height ratio
        // of 7, the dialog becomes 1080*9/10 = 972 by 1920*7/10 = 1344 pixels; integer division
        // drops any remainder.
        int dialogWidth = (screenWidth * getResources().getInteger(R.integer.in_app_dialog_width_ratio)) / 10;
        int dialogHeight = (screenHeight * getResources().getInteger(R.integer.in_app_dialog_height_ratio)) / 10;

        Window w = getDialog().getWindow();
        w.setLayout(dialogWidth, dialogHeight);
    }

    public static class WebChromeContent extends WebChromeClient {
        private Context context;
        private ProgressDialog progressDialog;
        /**
         * Latches after the first progress of 100, so later progress events neither show the
         * progress dialog again nor repeat the callback.
         */
        private boolean isProgressFinished;
        private WebChromeListener listener;

        public WebChromeContent(Context context, WebChromeListener listener) {
            this.context = context;
            this.progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.loading));
            this.isProgressFinished = false;
            this.listener = listener;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (!isProgressFinished) {
                if (newProgress < 100) {
                    // Skips showing while the activity is finishing. The context must be an
                    // Activity, or this cast throws ClassCastException.
                    if (!((Activity) this.context).isFinishing())
                        progressDialog.show();
                } else {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    listener.onLoadFinished();
                    isProgressFinished = true;
                }
            }
        }

        public interface WebChromeListener {
            void onLoadFinished();
        }
    }

    static class WebClientContent extends WebViewClient {

        private static final String CLOSE_DIALOG = "syrelia://close-dialog";
        private WebClientListener listener;

        public WebClientContent(WebClientListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An exact match with the close URL stops loading and closes the dialog. Any other URL
            // is loaded into the same WebView. Returning true in both cases tells the WebView the
            // app has handled the navigation itself.
            if (url.compareTo(CLOSE_DIALOG) == 0) {
                view.stopLoading();
                listener.onClose();

                return true;
            } else   {
                view.loadUrl(url);
                return true;
            }
        }

        private interface WebClientListener {
            void onClose();
        }
    }
}
