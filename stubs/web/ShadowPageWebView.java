// Stand-in for the WebView, which renders nothing under Robolectric: a shadow that loads the page
// at a URL (through jsoup), tells the WebViewClient (onPageStarted and onPageFinished, or
// onReceivedError), gives the page's title and URL, and answers a
// "javascript:window.NAME.METHOD(document.documentElement.outerHTML)" URL by calling METHOD of the
// JavaScript interface registered as NAME with the page's HTML. It runs no script.
package web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private static final Pattern CALL = Pattern.compile("javascript:window\\.(\\w+)\\.(\\w+)\\(document\\.documentElement\\.outerHTML\\);?");
    @RealObject
    private WebView view;
    private String url;
    private String title;
    private String html;

    @Implementation
    protected void loadUrl(String target) {
        Matcher call = CALL.matcher(target);
        if (call.matches()) {
            Object bridge = getJavascriptInterface(call.group(1));
            try {
                bridge.getClass().getMethod(call.group(2), String.class).invoke(bridge, html);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        try {
            Document doc = Jsoup.connect(target).get();
            url = doc.location();
            title = doc.title();
            html = doc.child(0).outerHtml();
            main.post(() -> { if (client() != null) client().onPageStarted(view, url, null); });
            main.post(() -> { if (client() != null) client().onPageFinished(view, url); });
        } catch (Exception e) {
            main.post(() -> { if (client() != null) client().onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), target); });
        }
    }

    private WebViewClient client() {
        return getWebViewClient();
    }

    @Implementation
    protected String getUrl() {
        return url;
    }

    @Implementation
    protected String getTitle() {
        return title;
    }
}
