/*
 * Builds the page address from the intent extras and the adult_offer_url format string, then loads
 * it once, with JavaScript enabled, in the layout's WebView.
 */
package coupons;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramevel.kumandgo.R;

/**
 * Shows an adult channel's offers page. The address comes from the adult_offer_url setting, filled
 * with the extras couponListView passes: channelCode, udid, lat and lon.
 */
public class AdultOfferWebView extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        setTitle("Coupons");

        Intent intent = getIntent();
        String channelCode = intent.getStringExtra("channelCode");
        String udid = intent.getStringExtra("udid");
        // A missing lat or lon becomes 0, which still goes into the address, as "0.0".
        double lat = intent.getDoubleExtra("lat", 0);
        double lon = intent.getDoubleExtra("lon", 0);
        // The code and the udid are percent-encoded before they go into the format; lat and lon
        // are turned into text with String.valueOf, so 41.6 becomes "41.6".
        String url = getString(R.string.adult_offer_url, Uri.encode(channelCode), Uri.encode(udid),
                String.valueOf(lat), String.valueOf(lon));

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link taps inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
