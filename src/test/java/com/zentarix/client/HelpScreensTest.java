/*
 * Robolectric tests for the app's side screens, each reached through the launcher or by starting
 * the screen's activity directly. openHelp logs in, dismisses the list's first overlay bubbles and
 * starts Help by an explicit intent; page checks a web screen's title and returns the URL its
 * WebView last loaded. The bubble and rating tests launch the app again to show that what was
 * answered or seen stays answered, with the rating counters seeded in the "appRater" preferences
 * before login. The error and progress screens are launched with their extras and checked by
 * result code and result intent.
 */
package com.zentarix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.ui.CamerasListController;
import com.zentarix.client.ui.ErrorController;
import com.zentarix.client.ui.FakeProgressController;
import com.zentarix.client.ui.FeedbackController;
import com.zentarix.client.ui.HelpController;
import com.zentarix.client.ui.LegalController;
import com.zentarix.client.ui.OverlayTutorialController;
import com.zentarix.client.ui.TutorialController;
import com.zentarix.client.ui.WebViewController;
import com.zentarix.client.utility.WebResources;
import com.zentarix.client.widget.BubbleLabel;
import com.zentarix.client.widget.OverlayBubbleLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.ankri.views.Switch;
import ru.obratec.camera.R;

/** Help, tutorial, legal and web pages, feedback, overlay bubbles, rating, error and progress screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest extends Fixture {

    /** Logs in, closes the list's first bubbles and opens Help as the drawer's item would. */
    HelpController openHelp() {
        login(LOGIN, PASSWORD);
        // The first login puts the list's bubbles on top; back closes them so the list can start
        // Help.
        await(OverlayTutorialController.class);
        host.back();
        Activity list = await(CamerasListController.class);
        // Help is started directly, as the drawer's item would start it.
        list.startActivity(new Intent(list, HelpController.class));
        return await(HelpController.class);
    }

    /** The page the top web screen loads, after checking its title. */
    String page(int title) {
        WebViewController web = await(WebViewController.class);
        assertEquals(str(title), web.getSupportActionBar().getTitle());
        // The shadow reports the URL handed to loadUrl; this only checks the address, nothing is
        // fetched.
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void tutorialPagesThroughItsScreens() {
        openHelp().findViewById(R.id.itemTutorial).performClick();
        TutorialController tutorial = await(TutorialController.class);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.sliding_view);
        // The pager must offer exactly one page per entry of the tutorial_paid array.
        int screens = tutorial.getResources().obtainTypedArray(R.array.tutorial_paid).length();
        assertEquals(screens, pager.getAdapter().getCount());
        assertNotNull(find(pager, BubbleLabel.class));
        Button skip = (Button) tutorial.findViewById(R.id.skipTutorial);
        assertEquals(str(R.string.vTutorial_skipButton), skip.getText().toString());
        // The last page has index screens - 1; with 5 screens that is 4.
        pager.setCurrentItem(screens - 1);
        // Running pending tasks lets the page change relabel the skip button as finish.
        host.run(0);
        assertEquals(str(R.string.vTutorial_finishButton), skip.getText().toString());
        skip.performClick();
        await(HelpController.class);
    }

    @Test
    public void faqAndLegalPagesOpenInTheWebView() {
        HelpController help = openHelp();
        help.findViewById(R.id.itemFaq).performClick();
        assertEquals(WebResources.getFaqUrl(help), page(R.string.vHelp_txtFaq));
        // The FAQ address goes through the server host's redirect with target=faq and a language
        // parameter.
        assertTrue(WebResources.getFaqUrl(help).startsWith("https://" + standin.StandInServer.HOST + "/redirect?target=faq&lang="));
        host.back();
        await(HelpController.class).findViewById(R.id.itemLegal).performClick();
        LegalController legal = await(LegalController.class);
        // The third-party item stays hidden on the legal screen.
        assertEquals(View.GONE, legal.findViewById(R.id.item3rdParty).getVisibility());
        legal.findViewById(R.id.itemTerms).performClick();
        assertEquals(WebResources.getTosUrl(help), page(R.string.vHelp_txtTerms));
        host.back();
        await(LegalController.class).findViewById(R.id.itemPrivacy).performClick();
        assertEquals(WebResources.getPrivacyUrl(help), page(R.string.vHelp_txtPrivacy));
    }

    @Test
    public void feedbackMailCarriesTheTickedDetailsAndTheLog() {
        openHelp().findViewById(R.id.itemContactUs).performClick();
        FeedbackController feedback = await(FeedbackController.class);
        View device = feedback.findViewById(R.id.deviceCheck);
        assertEquals(LOGIN, ((TextView) feedback.findViewById(R.id.accountCheck).findViewById(R.id.txtSubTitle)).getText().toString());
        // The device model is kept so the mail body can be checked for its absence.
        String model = ((TextView) device.findViewById(R.id.txtSubTitle)).getText().toString();
        // Turning the device switch off leaves the model out of the mail.
        find(device, Switch.class).performClick(); // leave the device out
        type(feedback.findViewById(R.id.feedbackEditText), "The night view is dark");
        menu(R.id.action_send);
        // Sending opens a chooser that leaves the app; the mail intent is wrapped inside it.
        Intent chooser = host.startedElsewhere(Intent.ACTION_CHOOSER);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(str(R.string.emailFeedbackTo), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body starts with the typed text and a blank line, includes the account, and excludes
        // the unticked model.
        assertTrue(text, text.startsWith("The night view is dark\n\n") && text.contains(LOGIN) && !text.contains(model));
        // The app's log file goes along as the attachment.
        assertEquals(ZentaRixApplication.getLogPath(feedback), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void overlayBubblesShowOncePerScreen() {
        CamerasListController list = login(LOGIN, PASSWORD);
        OverlayTutorialController bubbles = await(OverlayTutorialController.class);
        assertNotNull(find(bubbles.getWindow().getDecorView(), OverlayBubbleLabel.class));
        // A single touch down on the overlay dismisses the bubbles.
        bubbles.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        await(CamerasListController.class);
        // the next launch: the list again, without its bubbles
        host.launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.obratec.camera"));
        Activity again = await(CamerasListController.class);
        // A new launch makes a new list instance.
        assertTrue(again != list);
        // Five seconds is enough for the bubbles to come if they were going to; the list stays on
        // top.
        host.run(5000);
        assertTrue(host.top() == again);
    }

    @Test
    public void rateDialogShowsWhenItsCountersSaySoAndKeepsEachAnswer() {
        long day = 24 * 60 * 60 * 1000L;
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("appRater", 0);
        // as the player left them: five good views, the last one good, three launches since two days
        rater.edit().putLong("launchCount", 3).putLong("dateFirstLaunch", System.currentTimeMillis() - 2 * day)
                .putLong("nSuccess", 5).putBoolean("isLastSuccess", true).commit();
        login(LOGIN, PASSWORD);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate != null && rate.isShowing());
        rate.findViewById(R.id.btnRateNotNow).performClick();
        assertFalse(rate.isShowing());
        relaunch();
        // The latest dialog is still the first one, so no new dialog was shown on the same day.
        assertTrue(ShadowDialog.getLatestDialog() == rate); // not asked again the same day
        // Moving the last-shown time back a day makes the dialog due again.
        rater.edit().putLong("timeLastShown", rater.getLong("timeLastShown", 0) - day).commit(); // a day later
        relaunch();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != rate && again.isShowing());
        again.findViewById(R.id.btnRateOk).performClick();
        Intent store = host.startedElsewhere(Intent.ACTION_VIEW);
        // OK opens the store's details page for the app's package.
        assertEquals("market://details?id=ru.obratec.camera", store.getDataString());
        // Even with last-shown reset to 0, no dialog follows once OK was chosen.
        rater.edit().putLong("timeLastShown", 0).commit();
        relaunch();
        assertTrue(ShadowDialog.getLatestDialog() == again);
        assertEquals(6, rater.getLong("launchCount", 0));
    }

    /** Launches the app again, until a new camera list is up (its bubbles, never closed here, may come over it). */
    void relaunch() {
        // The search looks for the list among open screens rather than at the top, since its
        // bubbles may cover it; the wait needs a list instance other than the one before.
        Activity before = host.find(CamerasListController.class);
        host.launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.obratec.camera"));
        assertTrue(host.runUntil(() -> host.find(CamerasListController.class) != before && host.find(CamerasListController.class) != null, 15000));
    }

    @Test
    public void demoGetsTheFullScreenAlertForEvents() {
        // The demo account's credentials come from the app's resources.
        Activity list = login(str(R.string.demoLogin), str(R.string.demoPassword));
        // For the demo account, the Events item shows an alert rather than opening the list.
        drawer(list, 1);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.vCameras_txtDemo), ((TextView) alert.findViewById(R.id.title)).getText().toString());
        assertEquals(str(R.string.msgDemoArchive), ((TextView) alert.findViewById(R.id.message)).getText().toString());
        alert.findViewById(R.id.positiveButton).performClick();
        assertFalse(alert.isShowing());
        // Closing the alert leaves the camera list on top.
        assertTrue(host.top() == list);
    }

    @Test
    public void errorAndProgressScreensShowWhatTheyAreHandedAndReturnTheResult() {
        // The description carries error type, code, header, message and details; the screen shows
        // the header and message.
        ErrorDescription err = new ErrorDescription(ErrorDescription.ErrorType.ERR_LOGICAL, 10008, "Oops", "It broke", "details");
        Activity error = host.launch(new Intent(RuntimeEnvironment.getApplication(), ErrorController.class).putExtra("reqError", err));
        assertEquals("Oops", ((TextView) error.findViewById(R.id.txtErrorHeader)).getText().toString());
        assertEquals("It broke", ((TextView) error.findViewById(R.id.txtErrorMessage)).getText().toString());
        // Back on the error screen does not close it.
        error.onBackPressed();
        assertFalse(error.isFinishing());
        // true keeps a cancel button on the progress screen; false, below, hides it.
        FakeProgressController.start(error, true, R.string.vEvents_msgLoading);
        Activity progress = await(FakeProgressController.class);
        assertEquals(str(R.string.vEvents_msgLoading), ((TextView) progress.findViewById(R.id.txtActionTip)).getText().toString());
        progress.findViewById(R.id.btnCancel).performClick();
        // Cancel returns RESULT_CANCELED with an error whose code is -2.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(progress).getResultCode());
        assertEquals(-2, ((ErrorDescription) shadowOf(progress).getResultIntent().getParcelableExtra("reqError")).code());
        await(ErrorController.class);
        FakeProgressController.start(error, false, R.string.vEvents_msgLoading);
        Activity waiting = await(FakeProgressController.class);
        assertEquals(View.GONE, waiting.findViewById(R.id.btnCancel).getVisibility());
        host.run(31000); // nothing answers: it gives up after 30 s as a network failure
        ErrorDescription timeout = shadowOf(waiting).getResultIntent().getParcelableExtra("reqError");
        // The 30 s give-up is reported as a network access error.
        assertEquals(ErrorDescription.ErrorType.ERR_NETW_ACCESS, timeout.type());
        assertTrue(waiting.isFinishing());
        // OK on the error screen closes it with RESULT_OK.
        await(ErrorController.class).findViewById(R.id.btnOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(error).getResultCode());
        assertTrue(error.isFinishing());
    }
}
