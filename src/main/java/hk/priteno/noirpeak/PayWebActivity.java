/*
 * The in-app payment page PayBrowserPlugin falls back to: shows the "url" extra in a WebView under a
 * bar with a close button ("close"), the "title" and a button that copies the page address ("copy",
 * then "copied"). Links to other apps are handed to the system; "noapp" is shown when nothing can
 * open one. A link with the app's own scheme (custom_url_scheme) is the page handing back: the
 * activity finishes with RESULT_OK. Closing finishes with RESULT_CANCELED. Either way the result
 * carries "log", what happened on the page.
 */
package hk.priteno.noirpeak;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PayWebActivity extends Activity {
    private final ArrayList<String> log = new ArrayList<>();
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String url = in.getStringExtra("url");

        Button close = new Button(this);
        close.setText(label("close", "Close"));
        close.setOnClickListener(v -> done(RESULT_CANCELED, "close"));
        TextView title = new TextView(this);
        title.setText(label("title", ""));
        Button copy = new Button(this);
        copy.setText(label("copy", "Copy link"));
        copy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("url", web.getUrl() != null ? web.getUrl() : url));
            copy.setText(label("copied", "Copied"));
            log.add("copy");
        });
        LinearLayout bar = new LinearLayout(this);
        bar.addView(close);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(copy);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return follow(request.getUrl());
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        log.add("open " + url);
        if (url != null) web.loadUrl(url);
    }

    /** true when the link leaves the WebView: back to the app, or out to another app. */
    private boolean follow(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        if (scheme.equals("http") || scheme.equals("https")) {
            log.add("page " + uri);
            return false;
        }
        if (scheme.equals(getString(R.string.custom_url_scheme))) {
            done(RESULT_OK, "return " + uri);
            return true;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
            log.add("app " + uri);
        } catch (ActivityNotFoundException e) {
            log.add("noapp " + uri);
            Toast.makeText(this, label("noapp", "No app can open this payment"), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    private String label(String key, String fallback) {
        String value = getIntent().getStringExtra(key);
        return value != null ? value : fallback;
    }

    private void done(int code, String entry) {
        log.add(entry);
        setResult(code, new Intent().putStringArrayListExtra("log", log));
        finish();
    }

    @Override
    public void onBackPressed() {
        done(RESULT_CANCELED, "back");
    }
}
