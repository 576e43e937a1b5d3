package com.zentarix.client.ui.Popups.Popovers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popovers: wraps one PopupWindow whose content is mRootView. Subclasses set
 * mRootView, pass it to setContentView, and call preShow() before showing mWindow.
 */
public class PopupWindows
{
    protected PopupWindow mWindow;
    protected ViewGroup mRootView;
    protected WindowManager mWindowManager;
    private boolean mTouchOutsideClosable = true;

    public PopupWindows(Context context)
    {
        mWindow = new PopupWindow(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The window wraps its content and has a transparent background, so only the root view's own
     * background shows. A background is also what lets an outside touch close the window.
     */
    protected void preShow()
    {
        if (mRootView == null)
        {
            throw new IllegalStateException("setContentView was not called with a view to display");
        }
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setOutsideTouchable(mTouchOutsideClosable);
        mWindow.setContentView(mRootView);
    }

    public void setContentView(View root)
    {
        mWindow.setContentView(root);
    }

    /**
     * The anchor's bounds in screen coordinates.
     */
    protected Rect getViewLocation(View v)
    {
        int location[] = new int[2];
        v.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
    }

    public void dismiss()
    {
        mWindow.dismiss();
    }

    public boolean isShowing()
    {
        return mWindow.isShowing();
    }

    /**
     * May be called while the window is showing; the change applies at once.
     */
    public void setTouchOutsideClosable(boolean closable)
    {
        mTouchOutsideClosable = closable;
        mWindow.setOutsideTouchable(closable);
        if (mWindow.isShowing())
        {
            mWindow.update();
        }
    }
}
