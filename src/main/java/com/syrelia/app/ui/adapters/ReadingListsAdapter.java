/*
 * Shows ReadingList items either as plain title rows or as editable title rows, and writes typed
 * names back into the items. An item with a non-null, non-empty id gets a TextView row; one
 * without gets an EditText row whose ListTitleWatcher copies the trimmed text into the item at the
 * watcher's position. getViewTypeCount and getItemViewType keep the two layouts apart so a
 * recycled view matches its position's type, which newView and bindView both rely on.
 * isKeyboardShown is shared adapter state that bindView sets once the soft keyboard is toggled and
 * that callers reset through setKeyboardShown.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.syrelia.app.R;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.LogUtils;

import java.util.List;

public class ReadingListsAdapter extends ArrayAdapter<ReadingList> {

    private static final String TAG = LogUtils.makeLogTag(ReadingListsAdapter.class);

    private LayoutInflater mInflater;
    private Context mContext;
    private InputMethodManager mInputMethodManager;

    /**
     * Stops bindView from toggling the keyboard on every rebind of a focused edit row; only
     * setKeyboardShown clears it.
     */
    private boolean isKeyboardShown = false;

    /**
     * One per edit row; its position is updated on each bind, so typing goes to the item the row
     * currently shows.
     */
    private class ListTitleWatcher implements TextWatcher {
        private int position;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String nameList = editable.toString();
            // Stores the trimmed text, e.g. "  Summer " becomes "Summer"; the EditText itself
            // keeps the spaces.
            ReadingListsAdapter.this.getItem(position).setName(nameList.trim());
        }

        public void updatePosition(int position) {
            this.position = position;
        }
    }

    private static class ViewHolder {
        TextView title;
        EditText editTitle;
        ListTitleWatcher watcher;
    }

    /**
     * Values must stay in the range 0 to getViewTypeCount() minus one, as ListView requires of
     * view types.
     */
    private static final int TYPE_EDIT = 0;
    private static final int TYPE_NORMAL = 1;

    public ReadingListsAdapter(Context context, List<ReadingList> objects) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        mContext = context;

        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Takes the position because the layout to inflate depends on that item's view type.
     */
    public View newView(ViewGroup parent, int position) {
        final View view;
        final ViewHolder holder = new ViewHolder();

        FontUtils fontUtils = FontUtils.getInst();

        if (getItemViewType(position) == TYPE_NORMAL) {
            view = mInflater.inflate(R.layout.item_add_list,
                    parent, false);

            holder.title = (TextView) view.findViewById(R.id.title);
            fontUtils.setDroidSerifBold(holder.title);
        } else {
            view = mInflater.inflate(R.layout.item_add_list_edit,
                    parent, false);

            holder.editTitle = (EditText) view.findViewById(R.id.edit_title);
            fontUtils.setDroidSerifBold(holder.editTitle);
            holder.watcher = new ListTitleWatcher();
            holder.editTitle.addTextChangedListener(holder.watcher);

            // When the field gains focus, the input method is asked to show the keyboard for it.
            holder.editTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    LogUtils.LOGE(TAG, "[On Focus changed]: " + hasFocus);
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) mContext
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(holder.editTitle, 0);
                    }
                }
            });
            holder.editTitle.setText("");
        }
        view.setTag(holder);
        return view;
    }

    public void bindView(View view, ReadingList item, int position) {
        if (view.getTag() != null) {
            ViewHolder holder = (ViewHolder) view.getTag();

            if (getItemViewType(position) == TYPE_NORMAL) {

                holder.title.setText(item.getName());
            } else {
                // Copies the field's current text into the item first, so the item name matches
                // what the row displays.
                getItem(position).setName(holder.editTitle.getText().toString().trim());
                // Set after that copy so the watcher writes later edits to this item.
                holder.watcher.updatePosition(position);

                // Toggles the keyboard only when the field already has focus, the input service
                // was found and the flag is still clear; the flag then blocks repeats.
                if (holder.editTitle.isFocused() && mInputMethodManager != null && !isKeyboardShown) {
                    mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    isKeyboardShown = true;
                }
            }
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = newView(parent, position);
        }
        bindView(convertView, getItem(position), position);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        ReadingList item = getItem(position);
        // A null id and an empty id both count as no id, so such an item is shown for editing.
        return (item.getId() != null && !"".equals(item.getId())) ? TYPE_NORMAL : TYPE_EDIT;
    }

    @Override
    public int getViewTypeCount() {
        // Count of different layouts
        return 2;
    }

    public boolean isKeyboardShown() {
        return isKeyboardShown;
    }

    public void setKeyboardShown(boolean isKeyboardShown) {
        this.isKeyboardShown = isKeyboardShown;
    }
}
