/*
 * Shows a single web page full-screen under a custom toolbar, with a back arrow that closes the
 * activity. The caller passes the page address and label as intent extras. onCreate hides the
 * WebView behind a preloader and starts the load, and MyWebViewClient swaps the two once the page
 * finishes. onResume and onPause record whether the activity is running or paused in the shared
 * Storage singleton under its guard lock, so other code can check whether this viewer is in the
 * foreground.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ixtetro.NativeMedAbbrevLib.R;

public class AdWebViewer extends AppCompatActivity {

    AdWrapper adWrapper = null;
    Toolbar toolbar;
    ImageButton btnWebViewArrowBack;
    TextView webViewLabel;
    LinearLayout llWikiPreloader;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView (R.layout.webviewer);

        Intent intent = getIntent();
        // The extras must carry URL and TOOLBAR_LABEL; IAB_ENABLED defaults to 1, which reads as
        // true.
        Bundle b = intent.getExtras();


        String sURL = b.getString("URL");
        String sAppIDAdMob = b.getString("APPID_ADMOB");
        Boolean bIAB = b.getInt("IAB_ENABLED", 1) == 1 ? true : false;

        toolbar = (Toolbar) findViewById(R.id.webViewToolbar);
        // Title and icons are cleared on both the toolbar and the action bar, so only the custom
        // label and back arrow from the layout show.
        toolbar.setTitle(null);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(null);
        actionBar.setIcon(null);

        btnWebViewArrowBack = (ImageButton) findViewById(R.id.btnWebViewArrowBack);
        btnWebViewArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webViewLabel = (TextView) findViewById(R.id.webViewlabel);
        webViewLabel.setText(b.getString("TOOLBAR_LABEL"));

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new MyWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.getSettings().setUseWideViewPort(true);
        llWikiPreloader = (LinearLayout) findViewById(R.id.llWikiPreloader);

        // The page stays hidden and the preloader visible until onPageFinished reverses both.
        webView.setVisibility(View.GONE);
        llWikiPreloader.setVisibility(View.VISIBLE);

        webView.loadUrl(sURL);
    }


    @Override
    protected void onResume() {
        // The write happens under the guard object, so readers that lock the same object see a
        // consistent status.
        synchronized (Storage.getInstance().AdWebViewerActivityStatusGuard) {
            Storage.getInstance().adWebViewerActivityStatus = StorageEnum.ACTIVITY_RUNNING;
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        synchronized (Storage.getInstance().AdWebViewerActivityStatusGuard) {
            Storage.getInstance().adWebViewerActivityStatus = StorageEnum.ACTIVITY_PAUSED;
        }
        super.onPause();
    }


    /**
     * Setting a WebViewClient also keeps followed links loading inside this WebView instead of
     * handing them to a browser.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            llWikiPreloader.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }
    }
}
