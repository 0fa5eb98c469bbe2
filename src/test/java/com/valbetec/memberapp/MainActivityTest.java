/*
 * Robolectric tests that build MainActivity fresh for each test and drive it by hand. They call
 * the captured WebViewClient callbacks or the activity's key handler directly, then inspect what
 * ShadowWebView recorded: the last loaded URL, the last evaluated JavaScript and history
 * navigations. Saved credentials pass between the tests and the activity through the "login_data"
 * preferences, which tests fill before firing a page-finished callback. Back-key tests split on
 * history: with nothing to go back to, a confirmation dialog appears; otherwise the WebView goes
 * back.
 */
package com.valbetec.memberapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * MAIN_URL must equal the URL the activity loads on start. PORTAL_PAGE is another page on the
     * same https host, so script injection is expected there.
     */
    private static final String MAIN_URL = "https://www.member-portal.example/member/index.php";
    private static final String PORTAL_PAGE = "https://www.member-portal.example/member/profile.php";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void startApp() {
        // setup() runs create, start and resume, so the WebView is configured and the first URL is
        // loaded before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        // The client is captured once. Tests call its callbacks directly because Robolectric
        // performs no real page load.
        client = shadowWebView.getWebViewClient();
    }

    /**
     * This must use the same file name and mode as the activity, or the tests would read and write
     * a separate store.
     */
    private SharedPreferences loginPrefs() {
        return activity.getSharedPreferences("login_data", Context.MODE_PRIVATE);
    }

    @Test
    public void opensMemberPortal() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(activity.findViewById(R.id.progressBar));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        // Only checks that an object is registered under this name; its save method is exercised
        // in remembersSubmittedLogin.
        assertNotNull(shadowWebView.getJavascriptInterface("LoginSaver"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(MAIN_URL, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void progressBarFollowsPageLoading() {
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        client.onPageStarted(webView, PORTAL_PAGE, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, PORTAL_PAGE);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void fillsSavedLoginEscaped() {
        // The stored values hold a quote and a backslash. At runtime the username is o'neil\x, and
        // the expected script text is o\'neil\\x: the quote gains a backslash and the backslash is
        // doubled.
        loginPrefs().edit().putString("username", "o'neil\\x").putString("password", "p'w").commit();
        client.onPageFinished(webView, PORTAL_PAGE);
        String js = shadowWebView.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("inputs[0].value = 'o\\'neil\\\\x';"));
        assertTrue(js, js.contains("pass.value = 'p\\'w';"));
        assertTrue(js, js.contains("form.addEventListener('submit', saveCreds);"));
    }

    @Test
    public void onlyHooksSubmitWithNothingSaved() {
        client.onPageFinished(webView, MAIN_URL);
        String js = shadowWebView.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("form.addEventListener('submit', saveCreds);"));
        // With nothing saved, no field assignment is emitted; only the submit hook is attached.
        assertFalse(js, js.contains(".value = '"));
    }

    @Test
    public void injectsNothingOffThePortal() {
        loginPrefs().edit().putString("username", "member").putString("password", "secret").commit();
        // Covers a different host, plain http on the right host, and a null URL. None of them may
        // evaluate any script, so the recorded script stays null.
        client.onPageFinished(webView, "https://other.example/member/index.php");
        client.onPageFinished(webView, "http://www.member-portal.example/member/index.php");
        client.onPageFinished(webView, null);
        assertNull(shadowWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void remembersSubmittedLogin() throws Exception {
        // The page's script would call save on this object; here it is fetched from the shadow and
        // invoked by reflection.
        Object loginSaver = shadowWebView.getJavascriptInterface("LoginSaver");
        Method save = loginSaver.getClass().getMethod("save", String.class, String.class);
        // setAccessible lets the reflective call succeed even if the interface class is not
        // public.
        save.setAccessible(true);
        save.invoke(loginSaver, "member", "secret");
        assertEquals("member", loginPrefs().getString("username", null));
        assertEquals("secret", loginPrefs().getString("password", null));
        client.onPageFinished(webView, PORTAL_PAGE);
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("inputs[0].value = 'member';"));

        // Once the WebView is on another host, a save call must be ignored, so the earlier pair
        // stays stored.
        webView.loadUrl("https://other.example/login.php");
        save.invoke(loginSaver, "intruder", "guess");
        assertEquals("member", loginPrefs().getString("username", null));
        assertEquals("secret", loginPrefs().getString("password", null));
    }

    /**
     * Asserts that the back key is consumed and returns the dialog it opens. This only holds while
     * the WebView has no history to go back to, as in a fresh activity.
     */
    private AlertDialog pressBackOnMainPage() {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void asksBeforeClosing() {
        AlertDialog dialog = pressBackOnMainPage();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Exit App", title.getText().toString());
        assertEquals("Are you sure you want to close the app?", message.getText().toString());
        assertEquals(activity.getColor(R.color.dialog_message), message.getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) dialog.getWindow().getDecorView().getBackground()).getColor());
        int[] accent = {androidx.appcompat.R.attr.colorAccent};
        // The defaults 0 and 1 differ, so an accent attribute missing on either side cannot make
        // the two colors match.
        assertEquals(activity.obtainStyledAttributes(R.style.Theme_ValbeTec_Dialog, accent).getColor(0, 0),
                dialog.getContext().obtainStyledAttributes(accent).getColor(0, 1));
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main looper so work posted by the click runs before the state is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog = pressBackOnMainPage();
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnAnotherPageGoesBackInHistory() {
        // Two history entries make going back possible, so back must navigate instead of asking.
        shadowWebView.pushEntryToHistory(MAIN_URL);
        shadowWebView.pushEntryToHistory(PORTAL_PAGE);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        // No dialog may have been shown at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
