/*
 * Stand-in for org.honorato.multistatetogglebutton.MultiStateToggleButton (not served by any
 * registry). It reads its entries from the XML attribute app:values (a string-array reference) and
 * shows one Button per entry in a row; the selected one is highlighted, and a click selects it.
 */
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class MultiStateToggleButton extends ToggleButton {
    private static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";
    private static final int COLOR_SELECTED = 0xFF33B5E5;
    private static final int COLOR_NOT_SELECTED = 0xFFE0E0E0;

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        int valuesId = attrs.getAttributeResourceValue(NAMESPACE, "values", 0);
        CharSequence[] entries = valuesId != 0
                ? getResources().getTextArray(valuesId) : new CharSequence[0];
        for (int i = 0; i < entries.length; i++) {
            final int value = i;
            Button button = new Button(context);
            button.setText(entries[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(value);
                }
            });
            addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        showValue(-1);
    }

    @Override
    protected void showValue(int value) {
        for (int i = 0; i < getChildCount(); i++) {
            Button button = (Button) getChildAt(i);
            boolean selected = i == value;
            button.setSelected(selected);
            button.setBackgroundColor(selected ? COLOR_SELECTED : COLOR_NOT_SELECTED);
            button.setTextColor(selected ? Color.WHITE : Color.BLACK);
        }
    }
}
