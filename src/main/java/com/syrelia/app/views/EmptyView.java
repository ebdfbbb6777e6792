/*
 * Shows a placeholder panel with a title, subtitle, image button and progress bar inflated from
 * one layout. The four-argument constructor fills the parts from resource ids, hides each part
 * whose id is 0, and keeps those ids so hideProgress brings back only the parts that were set.
 * showProgress and hideProgress switch between the spinner and that content.
 */
package com.syrelia.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.app.R;
import com.syrelia.app.utils.FontUtils;

public class EmptyView extends RelativeLayout {

    private TextView mTitle;
    private TextView mSubtitle;
    private ImageButton mButton;
    private ProgressBar mProgress;

    /**
     * 0 means the part was hidden at construction; only the four-argument constructor sets these.
     */
    private int mTitleText;
    private int mSubtitleText;
    private int mButtonImg;

    /**
     * The attribute-set constructors do not call init, so the child view fields stay null for
     * views built from XML.
     */
    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public EmptyView(Context c) {
        super(c);
        init(c);
    }

    public EmptyView(Context c, int titleText, int subtitleText, int imgBtn, View.OnClickListener onClickListener) {
        this(c);
        mTitleText = titleText;
        mSubtitleText = subtitleText;
        mButtonImg = imgBtn;

        if (titleText != 0) {
            setTitleText(titleText);
        } else
            mTitle.setVisibility(GONE);

        if (subtitleText != 0) {
            setSubtitleText(subtitleText);
        } else
            mSubtitle.setVisibility(GONE);

        if (imgBtn != 0) {
            setImageButtonSrc(imgBtn);
        } else
            mButton.setVisibility(GONE);

        setImageButtonClickListener(onClickListener);
    }

    private void init(Context c) {
        View rootView = createEmptyView(c);

        // Margins here are raw pixels, not density-scaled; the panel spans the width and sits at
        // the top, centered horizontally.
        LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params1.addRule(CENTER_HORIZONTAL);
        params1.topMargin = 20;
        params1.leftMargin=30;
        params1.rightMargin=30;

        addView(rootView, params1);


        mTitle = (TextView) rootView.findViewById(R.id.empty_title);
        mSubtitle = (TextView) rootView.findViewById(R.id.empty_subtitle);
        mButton = (ImageButton) rootView.findViewById(R.id.empty_button);
        mProgress=(ProgressBar)rootView.findViewById(R.id.empty_progress);

        FontUtils.getInst().setBrandonMed(mTitle);
        FontUtils.getInst().setDroidSerifItalic(mSubtitle);

    }


    private View createEmptyView(Context c) {
        // Inflated without a parent, so the root's own layout attributes are dropped; init
        // attaches it with params1 instead.
        return LayoutInflater.from(c).inflate(R.layout.empty_layout, null);

    }

    /**
     * Does nothing for id 0 or when the views were never inflated.
     */
    public void setTitleText(int txtResId) {
        if (mTitle != null && txtResId != 0)
            mTitle.setText(txtResId);
    }

    public void setTitleCapsLockOff(){
        mTitle.setAllCaps(false);
    }

    public void setSubtitleText(int txtResId) {
        if (mSubtitle != null && txtResId != 0)
            mSubtitle.setText(txtResId);
    }

    public void setImageButtonSrc(int drawableResId) {
        if (mButton != null && drawableResId != 0) {
            mButton.setImageResource(drawableResId);
        }
    }

    public void setImageButtonClickListener(View.OnClickListener onClickListener) {
        if (mButton != null && onClickListener != null)
            mButton.setOnClickListener(onClickListener);
    }


    /**
     * Hides every content part, even ones configured as visible.
     */
    public void showProgress(){
        mProgress.setVisibility(VISIBLE);
        mTitle.setVisibility(GONE);
        mSubtitle.setVisibility(GONE);
        mButton.setVisibility(GONE);
    }

    /**
     * A part set only through the setters after construction still has id 0 here, so it stays
     * hidden.
     */
    public void hideProgress(){
        mProgress.setVisibility(GONE);
        if(mTitleText !=0)
            mTitle.setVisibility(VISIBLE);
        if(mSubtitleText !=0)
            mSubtitle.setVisibility(VISIBLE);
        if(mButtonImg !=0)
            mButton.setVisibility(VISIBLE);
    }


}
