package host;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: an installed WebView package, and a WebView
 * that hands every script the bridge evaluates to whoever plays the web page.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    public static Consumer<String> page = script -> {};

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "120.0.0.0";
        return info;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Each script goes to page, whose default drops it; no JavaScript runs as it would in a
        // real WebView.
        page.accept(script);
    }
}
