package fenvotra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramevel.kumandgo.R;

/**
 * Shows the terms of use page, whose address is the terms_url setting.
 */
public class TermsOfUse_webview extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        setTitle("Terms of Use");

        webView = (WebView) findViewById(R.id.webview);
        // Links on the page open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.terms_url));
    }
}
