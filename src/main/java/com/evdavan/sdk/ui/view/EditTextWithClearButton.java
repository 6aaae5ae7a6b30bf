/*
 * Adds a clear button to a text field by putting a drawable in the right compound slot while the
 * text is not empty, and removing it when the text is empty. A TextWatcher added by every
 * constructor keeps that slot in step with the text, and updateClearDrawable chooses the drawable.
 * onTouchEvent turns a finger lift over the drawable's area into an empty text. Until
 * updateClearDrawable gets a non-zero id the drawable is null, so no button shows.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button drawn as its right compound drawable. The button shows while
 * there is text; a tap on it empties the field.
 */
public class EditTextWithClearButton extends EditText {

    /**
     * Null until updateClearDrawable sets it; while it is null, showClearDrawable(true) leaves the
     * right slot empty.
     */
    private Drawable mClearDrawable;

    public EditTextWithClearButton(Context context) {
        super(context);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * This runs after the superclass constructor, so text set from XML attributes never fires this
     * watcher; updateClearDrawable covers that case by checking the length itself.
     */
    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showClearDrawable(s.length() > 0);
            }
        });
    }

    /**
     * Sets the clear button's drawable; a resource id of 0 removes the button.
     */
    public void updateClearDrawable(int drawableRes) {
        mClearDrawable = drawableRes != 0 ? getResources().getDrawable(drawableRes) : null;
        if (mClearDrawable != null) {
            // setCompoundDrawables draws a drawable at its current bounds, which start empty;
            // without this step the button would be invisible and its touch width would be 0.
            mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        }
        // Applies the new drawable at once, for example when the field already holds text, instead
        // of waiting for the next edit.
        showClearDrawable(length() > 0);
    }

    private void showClearDrawable(boolean show) {
        // The other compound drawables, e.g. a search icon on the left, are kept.
        Drawable[] drawables = getCompoundDrawables();
        // Slot 0 is left, 1 top, 2 right and 3 bottom; only the right slot changes.
        setCompoundDrawables(drawables[0], drawables[1], show ? mClearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable right = getCompoundDrawables()[2];
        // Comparing with mClearDrawable stops a right drawable set by other means from acting as a
        // clear button. Only the finger lift is checked, so down and move events go on to the
        // superclass.
        if (right != null && right == mClearDrawable && event.getAction() == MotionEvent.ACTION_UP) {
            // The button's area: the drawable's width left of the right padding, full height.
            int end = getWidth() - getPaddingRight();
            // For example, with a width of 300, right padding of 10 and a drawable 24 wide, end is
            // 290, and a lift at x from 266 to 290 clears the field.
            if (event.getX() <= end && event.getX() >= end - right.getBounds().width()) {
                // Clearing fires afterTextChanged with length 0, which hides the button again.
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
