/*
 * Hosts the member portal in one WebView and shows a progress bar while each page loads. After
 * every portal page finishes loading, a script is run that can prefill the login form from saved
 * values and watches that form's submit. On submit the script passes the entered values back
 * through the LoginSaver bridge, which stores them in the "login_data" preferences so the next
 * portal load can read them. isPortalPage is shared by the load hook and the bridge, so both act
 * only on https pages of the MAIN_URL host. The back key walks WebView history, and on the main
 * URL it asks before closing the app.
 */
package com.valbetec.memberapp;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    
    /**
     * MAIN_URL is the first page loaded. Its host decides which pages count as the portal, and an
     * exact string match against it triggers the exit dialog.
     */
    private final String MAIN_URL = "https://www.member-portal.example/member/index.php";
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Holds the keys "username" and "password", written by LoginInterface.save and read by
     * injectAutoFill.
     */
    private SharedPreferences loginPrefs;
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        loginPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
        
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        
        // WebView সেটিংস
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Exposed to page scripts as window.LoginSaver, and the injected script calls its save
        // method on form submit.
        webView.addJavascriptInterface(new LoginInterface(), "LoginSaver");
        
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // Runs after each finished portal load, so every navigation prefills again and
                // re-registers the submit listener on that page's form.
                if (isPortalPage(url)) {
                    injectAutoFill();
                }
            }
        });
        
        webView.loadUrl(MAIN_URL);
    }
    
    private boolean isPortalPage(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        String portalHost = Uri.parse(MAIN_URL).getHost();
        return "https".equalsIgnoreCase(target.getScheme())
                && portalHost != null
                && portalHost.equalsIgnoreCase(target.getHost());
    }
    
    private void injectAutoFill() {
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        
        // Prefill happens only when both stored values are non-empty. Otherwise only the capturing
        // listener is installed.
        if (!username.isEmpty() && !password.isEmpty()) {
            // Backslashes are doubled before quotes are escaped, so a'b becomes a\'b and stays
            // inside the single-quoted JS literal. Reversing the order would double the backslash
            // just added for the quote.
            String safeUsername = username.replace("\\", "\\\\").replace("'", "\\'");
            String safePassword = password.replace("\\", "\\\\").replace("'", "\\'");
            
            // Takes the first input that is not a password, submit or hidden field as the username
            // and the first password input as the password. Each value it sets dispatches a
            // bubbling input event so page scripts notice it. On submit, the first non-empty
            // candidate and the password are sent only if both are non-empty.
            String js = "(function() { " +
                    " var inputs = document.querySelectorAll('input[type=text], input[type=email], input:not([type=password]):not([type=submit]):not([type=hidden])'); " +
                    " var pass = document.querySelector('input[type=password]'); " +
                    " if (inputs.length > 0) { " +
                    "   inputs[0].value = '" + safeUsername + "'; " +
                    "   var evt = new Event('input', { bubbles: true }); " +
                    "   inputs[0].dispatchEvent(evt); " +
                    " } " +
                    " if (pass) { " +
                    "   pass.value = '" + safePassword + "'; " +
                    "   var evt2 = new Event('input', { bubbles: true }); " +
                    "   pass.dispatchEvent(evt2); " +
                    " } " +
                    " if (inputs.length > 0 && pass) { " +
                    "   function saveCreds() { " +
                    "     var u = ''; var p = ''; " +
                    "     for (var i = 0; i < inputs.length; i++) { if (inputs[i].value) { u = inputs[i].value; break; } } " +
                    "     p = pass.value; " +
                    "     if (u && p) { window.LoginSaver.save(u, p); } " +
                    "   } " +
                    "   var form = inputs[0].form; " +
                    "   if (form) { " +
                    "     form.addEventListener('submit', saveCreds); " +
                    "   } " +
                    " } " +
                    "})();";
            webView.evaluateJavascript(js, null);
        } else {
            // Same capture listener, without prefilling.
            String js = "(function() { " +
                    " var inputs = document.querySelectorAll('input[type=text], input[type=email], input:not([type=password]):not([type=submit]):not([type=hidden])'); " +
                    " var pass = document.querySelector('input[type=password]'); " +
                    " if (inputs.length > 0 && pass) { " +
                    "   function saveCreds() { " +
                    "     var u = ''; var p = ''; " +
                    "     for (var i = 0; i < inputs.length; i++) { if (inputs[i].value) { u = inputs[i].value; break; } } " +
                    "     p = pass.value; " +
                    "     if (u && p) { window.LoginSaver.save(u, p); } " +
                    "   } " +
                    "   var form = inputs[0].form; " +
                    "   if (form) { " +
                    "     form.addEventListener('submit', saveCreds); " +
                    "   } " +
                    " } " +
                    "})();";
            webView.evaluateJavascript(js, null);
        }
    }
    
    private class LoginInterface {
        @JavascriptInterface
        public void save(String username, String password) {
            // Bridge methods are called off the UI thread, and webView.getUrl must run on the UI
            // thread, hence the post.
            runOnUiThread(() -> {
                // Saves only while the WebView is currently showing a portal page.
                if (isPortalPage(webView.getUrl())) {
                    // apply writes in the background, and the values are used on the next
                    // injectAutoFill.
                    loginPrefs.edit()
                            .putString("username", username)
                            .putString("password", password)
                            .apply();
                }
            });
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String currentUrl = webView.getUrl();
            // Requires an exact match including scheme and query. For example, index.php?x=1 goes
            // back in history instead of showing the dialog.
            if (currentUrl != null && currentUrl.equals(MAIN_URL)) {
                showCloseDialog();
                return true;
            } else if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        // Other keys, and back with no history, fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }
    
    private void showCloseDialog() {
        // Not cancelable, so it closes only through its buttons. Yes calls finishAffinity, ending
        // this activity and those below it in the task that share its affinity.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_ValbeTec_Dialog)
                .setTitle("Exit App")
                .setMessage("Are you sure you want to close the app?")
                .setPositiveButton("Yes", (d, which) -> finishAffinity())
                .setNegativeButton("No", null)
                .setCancelable(false)
                .show();
// ডায়ালগটির background সাদা করুন
        dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.WHITE));

// মেসেজের রঙ সেট করুন
        android.widget.TextView messageView = dialog.findViewById(android.R.id.message);
        // The dialog's views exist only after show(), and the message view can still be absent,
        // hence the null check.
        if (messageView != null) {
            messageView.setTextColor(getColor(R.color.dialog_message));
        }
    }
}
