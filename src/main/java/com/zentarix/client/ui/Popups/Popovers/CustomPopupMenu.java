/*
 * Builds a popup from the share_popup layout and shows it next to an anchor view. Each direct
 * child of the root gets the same click handler, which closes the popup and passes the tapped
 * child to the listener. The window, root view and helpers such as preShow, dismiss and
 * getViewLocation come from the PopupWindows base class. show places the window differently in
 * portrait and in landscape.
 */
package com.zentarix.client.ui.Popups.Popovers;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.obratec.camera.R;

public class CustomPopupMenu extends PopupWindows
{
    private Context mContext;
    private ViewGroup content;
    private LayoutInflater inflater;
    private View anchorView;
    
    public CustomPopupMenu(Context context, final ICustomPopupMenuListener listener)
    {
        super(context);
        
        mContext	= context;

        inflater	= (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        mRootView	= (ViewGroup) inflater.inflate (R.layout.share_popup, null);
        
        setContentView (mRootView);
        View.OnClickListener onClickListener = new View.OnClickListener()
    	{
    		public void onClick(View view)
    		{
    			// The popup is dismissed before the listener runs, so the listener sees it already
    			// closing and can open another popup without this one still showing.
    			dismiss();
    			listener.onCustomPopupMenuClicked(view);
    		}
    	};
        // Only direct children of the root get the handler; views nested deeper in the layout do
        // not react to taps.
        for (int i = 0; i < mRootView.getChildCount(); i++)
        {
        	View _v = mRootView.getChildAt(i);
        	_v.setOnClickListener(onClickListener);
        }
    }
    
    public void show(View anchor, boolean isPortrait) 
    {
        dismiss();
        anchorView = anchor;
        preShow();

        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        
        if(isPortrait)
        {
            Rect location = getViewLocation(anchor);
            // In portrait, the popup's top-left corner sits at the anchor's left edge and bottom
            // edge, as reported by getViewLocation.
            mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location.left, location.bottom);
        }
        else
        {
        	int size = anchor.getHeight();
        	// In landscape, x is measured in from the right edge and y down from the top, both
        	// taken from the anchor's height. For example, an anchor 100 px tall gives 50 px from
        	// the right and 100 px from the top.
        	mWindow.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, size / 2, size);
        }
    }
}
