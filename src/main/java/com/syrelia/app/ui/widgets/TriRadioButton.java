/*
 * Radio button that, while checked, flips a sort direction between two values on each click. The
 * direction is exposed as an extra drawable state and reported to an optional listener.
 */
package com.syrelia.app.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.syrelia.app.R;

public class TriRadioButton extends RadioButton {
 
	public static int STATE_UNCHECKED = -1;
    public static int STATE_AZ = 0;
    public static int STATE_ZA = 1;
    
    private static final int[] STATE_AZ_SET = {R.attr.state_az};
    private static final int[] STATE_ZA_SET = {R.attr.state_za};
    
    OnStateChangedListener mOnStateChangedListener = null;
    
    int _state = STATE_AZ;
 
    public TriRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks the parent for room beyond extraSpace, then merges at most one of the two direction
        // sets.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (_state == STATE_AZ) {
            mergeDrawableStates(drawableState, STATE_AZ_SET);
        }else if (_state == STATE_ZA) {
            mergeDrawableStates(drawableState, STATE_ZA_SET);
        }
        return drawableState;
    }
 
    @Override
    public boolean performClick() {
        // cycle states
    	nextState();
    	
    	if(mOnStateChangedListener!=null)
    		mOnStateChangedListener.onStateChanged(_state);
        
        return super.performClick();
    }
 
    private void nextState() {
        // Cycles 0, 1, 0 while checked. A click on an unchecked button always starts at STATE_AZ.
        if (++_state > 1) _state = 0;
        if (!isChecked()) _state = STATE_AZ;//turned on 
    }
    
    public int getState(){
    	return _state;
    }
    
    public void setOnStateChangedListener (OnStateChangedListener l){
    	mOnStateChangedListener = l;
    }
 
    public interface OnStateChangedListener {
        void onStateChanged(int new_state);
    }
 
}
