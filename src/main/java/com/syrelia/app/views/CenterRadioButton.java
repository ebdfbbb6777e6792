/*
 * Draws a radio button's indicator itself, centered horizontally: the constructor keeps the button
 * drawable from the XML attributes and swaps the built-in one for a transparent color, and onDraw
 * paints the kept drawable after the normal drawing.
 */
package com.syrelia.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.syrelia.app.R;

public class CenterRadioButton extends RadioButton {

        Drawable buttonDrawable;

        public CenterRadioButton(Context context, AttributeSet attrs){
            super(context,attrs);

            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);

            // Index 1 of the CompoundButton styleable array; null when the attribute is absent,
            // and then onDraw draws nothing extra.
            buttonDrawable = typedArray.getDrawable(1);
            typedArray.recycle();
            setButtonDrawable(android.R.color.transparent);
        }

        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);

            if(buttonDrawable != null){
                // Copies the view's state so a state-list drawable shows its checked or pressed
                // image.
                buttonDrawable.setState(getDrawableState());
                final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                final int height = buttonDrawable.getIntrinsicHeight();
                // TOP or any other gravity keeps y at 0; with a view 100 high and a 40-high
                // drawable, BOTTOM gives 60 and CENTER_VERTICAL gives 30.
                int y = 0;
                switch (verticalGravity){
                    case Gravity.BOTTOM:
                        y = getHeight() - height;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        y = (getHeight() - height) / 2;
                        break;

                }
                // Center the button drawable horizontally
                int buttonWidth = buttonDrawable.getIntrinsicWidth();
                int buttonLeft = (getWidth() - buttonWidth)/2;
                buttonDrawable.setBounds(buttonLeft,y,buttonLeft + buttonWidth,height + y);
                buttonDrawable.draw(canvas);

            }
        }


    }
