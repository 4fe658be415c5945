package eu.sollatix.sdk.content;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eu.sollatix.sdk.data.LimeRule;

/**
 * Shows the website of a rule, whose payload is the page's URL.
 */
public class LimeBrowserActivity extends BaseLimeActivity {

    @Override
    protected void onRuleAvailable(Bundle savedInstanceState, LimeRule rule) {
        setTitle(rule.getContent().getName());

        WebView webView = new WebView(this);
        // Links open inside this screen instead of leaving for a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(rule.getContent().getPayload());
    }
}
