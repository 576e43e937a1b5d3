/*
 * Hides and restores the status bar on a Window and picks the method by API level: the window flag
 * FLAG_FULLSCREEN below 16, and decor-view system UI flags from 16 onward.
 */
package com.zentarix.client.utility;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper {
	
	@SuppressLint("NewApi")
	public static void hideStatusBar(Window curWindow) {
        // From API 19 the navigation bar is hidden as well, in sticky immersive mode, so a swipe
        // shows the bars only briefly; API 16 to 18 add the layout flags so the content keeps a
        // full-screen layout.
        if (Build.VERSION.SDK_INT < 16) 
        { curWindow.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        } 
        else if(Build.VERSION.SDK_INT < 19)
        {	curWindow.getDecorView().setSystemUiVisibility(
            		  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    );
        }
        else
        { curWindow.getDecorView().setSystemUiVisibility(
        		  View.SYSTEM_UI_FLAG_FULLSCREEN         // 4 hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY  // 0x00001000 
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // 2
                );
        }
    }

	@SuppressLint({ "InlinedApi", "NewApi" })
	public static void showStatusBar(Window curWindow) {
        // SYSTEM_UI_FLAG_VISIBLE clears every UI flag that hideStatusBar set, including navigation
        // hiding.
        if (Build.VERSION.SDK_INT < 16) 
        {   curWindow.clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } 
        else 
        {   curWindow.getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_VISIBLE);

        }
	}
}
