/*
 * Logs page loads and load errors of the activity's WebView, and recovers when its renderer
 * process dies by dropping the dead view.
 */
package app.ui;

import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synetia.activity.DsmActivity;

import app.text.Strings;

public class DsmWebViewClient extends WebViewClient {

    public final DsmActivity activity;

    public DsmWebViewClient(DsmActivity dsmActivity) {
        this.activity = dsmActivity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("PulsarMobile", "DsmWebView: onPageFinished url=" + url + " title=" + view.getTitle()
                + " progress=" + view.getProgress());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Called for each failing request, including subresources such as images, not just the
        // main page.
        Log.e("PulsarMobile", Strings.startBuilder("DsmWebView: error loading ").append(request.getUrl()).append(" - ").append(error.getDescription()).toString());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.e("PulsarMobile", "DsmWebView: renderer gone");
        // Handled means the dead WebView is removed and destroyed here, so nothing uses it again
        if (activity.webView == view) {
            // Detaching the view and clearing the field keep the activity from touching a
            // destroyed WebView; a view that is not the current one is only destroyed.
            activity.container.removeView(view);
            activity.webView = null;
        }
        view.destroy();
        // Returning false instead would let the system kill the app process.
        return true;
    }
}
