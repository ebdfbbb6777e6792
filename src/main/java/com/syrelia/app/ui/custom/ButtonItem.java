/*
 * Compound view that inflates an icon-plus-label layout into itself, fills both from XML
 * attributes, and lets callers change image, text and text colour afterwards. Clicks do not use
 * the normal View click path. The overridden setOnClickListener only stores the listener. The
 * touch and key dispatch overrides call it directly when a finger lifts or the centre or Enter key
 * is released, and then still pass the event on to the children.
 */
package com.syrelia.app.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrelia.app.R;

/**
 * Custom Button Item
 * Displays an icon and label
 */

public class ButtonItem extends LinearLayout {

    /**
     * Kept here instead of being passed to super, so View's own click handling never sees it; null
     * means no callback fires.
     */
    private OnClickListener listener;

    ImageView mIcon;
    TextView mText;

    public ButtonItem(Context context) {
        super(context);
        init(context, null);
    }

    public ButtonItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ButtonItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // This view is used as the root and the layout is attached to it, so the returned view is
        // this ButtonItem and the two lookups search its new children.
        View view = ButtonItem.inflate(getContext(), R.layout.ui_button, this);

        mText = view.findViewById(R.id.button_text);
        mIcon = view.findViewById(R.id.button_icon);

        // The finally block recycles the array even if setting the text or drawable throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ButtonItem, 0, 0);
        try {
            // Styleable indices: 1 is the label, 0 is the icon
            mText.setText(a.getString(1));
            mIcon.setImageDrawable(a.getDrawable(0));
        } finally {
            a.recycle();
        }
    }

    public void setButtonImage(int res) {
        mIcon.setImageResource(res);
    }

    public void setButtonTitle(String title) {
        mText.setText(title);
    }

    public void setButtonTitleColor(int color) {
        mText.setTextColor(color);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Fires on every ACTION_UP that reaches this view, before the children see it and with no
        // check of where the finger lifted. The return value is still decided by super.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onClick(this);
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (listener != null) {
                listener.onClick(this);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        listener = l;
    }
}
