/*
 * Extends InputItem with a button that opens the auto-complete drop-down of its edit field, and
 * with a way to fill that drop-down with fixed suggestion strings. It relies on the inherited
 * mEdit being an AutoCompleteTextView and on this view containing btnShowDropDown.
 */
package com.zentarix.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import ru.obratec.camera.R;

public class InputComboItem extends InputItem {

    private ImageButton mBtnShowDropDown;

    public InputComboItem(Context context) {
        this(context, null);
    }

    public InputComboItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputComboItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Finds the button among this view's children, so it only works once the layout holding it is
     * already part of this view.
     */
    @Override
    protected void init() {
        mBtnShowDropDown = (ImageButton) findViewById(R.id.btnShowDropDown);
        mBtnShowDropDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AutoCompleteTextView) mEdit).showDropDown();
                }
            });
    }

    public void setDropDownButtonVisibility(int visibility) {
        mBtnShowDropDown.setVisibility(visibility);
    }

    /**
     * Each call replaces the adapter, so earlier suggestions are dropped.
     */
    public void setSuggestions(String[] suggestions) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_dropdown_item_1line, suggestions);
        ((AutoCompleteTextView) mEdit).setAdapter(adapter);
    }
}
