/*
 * Shows one web page inside the app, with the URL taken from the intent data and the action bar
 * title from a string resource id passed as an extra; start builds such an intent. A progress bar
 * and the WebView take turns on screen: the bar shows while a page loads, and the view takes over
 * once loading finishes or progress reaches 100. Links open in the same view instead of leaving
 * it. Back and the home arrow both finish with a slide-out animation.
 */
package com.zentarix.client.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class WebViewController extends BaseActionBarActivity {
  private final Logger mLog = Logger.getLogger(WebViewController.class);
  /**
   * Holds the title string resource id. When the extra is absent, -1 is what reaches setTitle.
   */
  private final static String TITLE_KEY = "TITLE_KEY";
  private ProgressBar mProgress;
  private WebView mWebview;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLog.debug(null);
    uiConfigure();
  }

  /**
   * The transition is set right after finish so the exit uses the slide-left animations instead of
   * the default.
   */
  private void close() {
    finish();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }

  @Override
  public void onBackPressed() {
    close();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    switch (item.getItemId()) {
      case android.R.id.home:
        close();
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  private void actionBarSetup() {
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);

    int titleId = getIntent().getIntExtra(TITLE_KEY, -1);
    actionBar.setTitle(titleId);
    actionBar.setIcon(R.drawable.actionbar_appicon);
  }

  /**
   * Exactly one of the two views is visible at a time: true shows the progress bar and hides the
   * page, and false does the reverse.
   */
  private void showProgress(boolean value) {
    mProgress.setVisibility(value ? View.VISIBLE : View.GONE);
    mWebview.setVisibility(value ? View.GONE : View.VISIBLE);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void uiConfigure() {
    Utils.forceLandscapeOrientationForTV(this);
    actionBarSetup();
    setContentView(R.layout.webview);

    mProgress = (ProgressBar)findViewById(R.id.progress);
    mWebview = (WebView)findViewById(R.id.webview);

    WebSettings settings = mWebview.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    // setDisplayZoomControls exists only from Honeycomb on. There, pinch zoom stays on while the
    // on-screen zoom buttons are hidden.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      settings.setDisplayZoomControls(false);
    }

    mWebview.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // Any value below 100 keeps the progress bar up: a page at 40 shows the bar, and one at
        // 100 shows the page.
        showProgress(newProgress != 100);
        super.onProgressChanged(view, newProgress);
      }
    });

    mWebview.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true keeps navigation inside this WebView rather than
        // handing the link to another app.
        view.loadUrl(url);
        return true;
      };

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        showProgress(true);
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        showProgress(false);
        super.onPageFinished(view, url);
      }
    });

    Uri uri = getIntent().getData();
    mWebview.loadUrl(uri.toString());
    // The bar is shown straight away, before the first client callback arrives.
    showProgress(true);
  }

  @Override
  protected void onStart() {
    super.onStart();
    mLog.debug(null);
  }

  @Override
  protected void onStop() {
    mLog.debug(null);
    super.onStop();
  }

  /**
   * Callers pass a URL string, which goes into the intent data, and a string resource id, which
   * becomes the action bar title.
   */
  public static void start(Context context, String url, int titleId) {
    Intent i = new Intent(context, WebViewController.class);
    i.setData(Uri.parse(url));
    i.putExtra(TITLE_KEY, titleId);
    context.startActivity(i);
  }
}
