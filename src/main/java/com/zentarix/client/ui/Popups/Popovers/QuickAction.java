/*
 * Builds a popup whose root layout holds an up arrow, a down arrow, a content container and an
 * optional bottom layout. Callers place one view in the container with setView, then call show
 * with an anchor. show first opens the window as wide as the display at the screen origin. On the
 * root's next posted frame it closes the window and reopens it at the anchor's on-screen top-left
 * corner, with both arrows hidden. calculatePosition and showArrow hold the arithmetic for
 * centring the popup over an anchor and placing an arrow under it.
 */
package com.zentarix.client.ui.Popups.Popovers;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import ru.obratec.camera.R;

public class QuickAction  extends PopupWindows implements PopupWindow.OnDismissListener 
{
    private ImageView mArrowUp;
    private ImageView mArrowDown;
    private ViewGroup content;
    
    private View bottomLayout;
    private LayoutInflater inflater;
    private Context mContext;
    
    private PopupWindow.OnDismissListener mOnDismissListener;
    private View anchorView;
    
    /**
     * Passing true hides the bottom layout from the start, the same result as calling hideButton
     * later.
     */
    public QuickAction(Context ctx, boolean ishidebutton) 
    {
        super(ctx);
        mContext = ctx;
        
        inflater    = (LayoutInflater) ctx.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        setRootView (R.layout.quick_action_root, ishidebutton);
    }

    private void setRootView(int id, boolean isHideButton)
    {
        mRootView 		= (ViewGroup) inflater.inflate(id, null);
        mArrowDown 		= (ImageView) mRootView.findViewById(R.id.arrow_down);
        mArrowUp  		= (ImageView) mRootView.findViewById(R.id.arrow_up);

        bottomLayout	= mRootView.findViewById (R.id.bottomLayout);
        bottomLayout.setVisibility (isHideButton ? View.GONE : View.VISIBLE);
        
        content 		= (ViewGroup) mRootView.findViewById (R.id.content);
        
        // Wrap-content params make the root size itself to the content view rather than fill the
        // window.
        mRootView.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView (mRootView);
    }
    
    public void setView(int resId) 
    {
        View view = inflater.inflate(resId, null);
        setView(view);
    }

    public void setView(View view) 
    {
        // addView throws if the view still has a parent, so it is detached first. This removes
        // every child of that old parent, not only this view.
        if (view.getParent() != null)
        {
            ((ViewGroup) view.getParent()).removeAllViews();
        }
        // The container holds one view at a time; each call replaces the previous one.
        content.removeAllViews();
        content.addView(view);
    }

    public void show(final View anchor) 
    {
        dismiss();
        anchorView = anchor;
        preShow();
        
        Rect rect = getViewLocation(anchor);
        
        mRootView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The window width is set to the full display width before the first, temporary showing.
        mWindow.setWidth(((WindowManager)mContext.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay().getWidth() );
        mWindow.showAtLocation (anchor, Gravity.NO_GRAVITY, 0, 0);

        // Re-show the popup at the anchor's on-screen position once it has been laid out
        mRootView.post(new Runnable() 
		    {
			@Override
			public void run()
				{
			    // If the popup was dismissed before this posted task runs, the task does nothing
			    // and the popup stays closed.
			    if (mWindow.isShowing())
					{
			        int height = mRootView.getMeasuredHeight();
			        int _location[] = new int[2];
			        // Screen coordinates of the anchor's top-left corner; for example, an anchor
			        // at (120, 480) reopens the popup with its top-left at x 120, y 480.
			        anchor.getLocationOnScreen(_location);
			        int xPos = _location[0];
			        int yPos = _location[1];
			        dismiss();
			        
			        hideArrows();
			        mWindow.showAtLocation (anchor, Gravity.NO_GRAVITY, xPos, yPos);
					}
				}
		    });
        
    }

    /**
     * Returns {x, y, arrow offset}. y puts the popup's bottom on the anchor's top. delta_l and
     * delta_r are the widest popups that fit centred on the anchor without crossing the left or
     * right screen edge. Example: screen 480, anchor left 100, width 50, popup 160, arrow 20. Then
     * delta_l is 250 and delta_r is 710, so the popup is centred: x = 100 + (50 - 160) / 2 = 45,
     * and the arrow offset is (160 - 20) / 2 = 70.
     */
    private int[] calculatePosition(View anchor)
    {
        int dx,dy;
    	int width = mWindowManager.getDefaultDisplay().getWidth();
    	
        Rect anchorRect = getViewLocation(anchor);
        mRootView.measure(0, 0);
        
        // Uses getWidth and getHeight, the last laid-out size of the root, not its measured size.
        int rootWidth = mRootView.getWidth();
        int rootHeight = mRootView.getHeight();
        int onWidth = mArrowDown.getMeasuredWidth();

        dy = anchorRect.top - rootHeight;
        
        int delta_l = (anchorRect.left * 2) + anchorRect.width();
        int delta_r = ((width - anchorRect.right) * 2) + anchorRect.width();
        
        if (rootWidth <= anchorRect.width() || (rootWidth <= delta_l && rootWidth <= delta_r))
        {
            dx = anchorRect.left + ((anchorRect.width() - rootWidth) / 2);
            onWidth = (rootWidth - onWidth) / 2;
        }
        else
        {            
            // If centring would cross the right edge, the right edges are aligned; otherwise the
            // left edges are.
            if (rootWidth > delta_r)
            {
                dx = anchorRect.right - rootWidth;
            }
            else
            {
                dx = anchorRect.left;
            }
           
            dx = Math.abs(dx);
            // Arrow offset inside the popup, so the arrow sits under the anchor's centre.
            onWidth = anchorRect.left - dx + ((anchorRect.width() - onWidth) / 2);
        }
        return new int[] {dx, dy, onWidth};
    }

    private void hideArrows()
    {
        mArrowUp.setVisibility(View.GONE);
        mArrowDown.setVisibility(View.GONE);
    }
    
    private void showArrow(int whichArrow, int requestedX) 
    {
        View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
        View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

        showArrow.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the other arrow's space in the layout, unlike hideArrows, which uses
        // GONE.
        hideArrow.setVisibility(View.INVISIBLE);
        
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
        param.leftMargin = requestedX;
    }
    
    @Override
    public void onDismiss()
    {
        // With no listener set, a dismiss does nothing further.
        if (mOnDismissListener != null)
        {
            mOnDismissListener.onDismiss();
        }    
    }
    
    /**
     * Hides the bottom button layout.
     */
    public void hideButton() 
    {
        bottomLayout.setVisibility (View.GONE);
    }
   
    public View getAnchorView() 
    {
    	// Returns the anchor from the most recent show call, or null before the first one.
    	return anchorView;
    }
    	
}
