package app.ui;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.synetia.activity.DsmActivity;

import app.text.Strings;

public class DsmChromeClient extends WebChromeClient {

    public DsmChromeClient(DsmActivity dsmActivity) {

    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Log.d("PulsarMobile", Strings.startBuilder("DsmWebView ").append(message.messageLevel()).append(": ").append(message.message()).append(" (line ").append(message.lineNumber()).append(")").toString());
        // Returning true marks the message as handled.
        return true;
    }
}
