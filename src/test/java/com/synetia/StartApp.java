package com.synetia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.synetia.service.CardBridgeService;

import stubs.pulsar.PulsarServer;
import stubs.relay.RelayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric the way a card terminal does: the Positive payment app
 * stand-in installed, PulsarApp, the CardBridgeService it starts (connected to the relay
 * stand-in), then the manifest's launcher activity, with the Pulsar server stand-in saved as its
 * server. Prints the first screen's texts and draws it to target/start-screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PositiveDevice.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the system property pulsar.port, so -Dpulsar.port=8080 fixes
        // the port; with no property, or one that is not a number, it gives 0 and a free port is
        // taken.
        PulsarServer server = new PulsarServer(Integer.getInteger("pulsar.port", 0));
        // NanoHTTPD reports the real port only once started (-1 before), so start must come before
        // the preference and log lines that read it.
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address is stored before the launcher activity is
        // built below; the imei is a new random UUID on every run.
        app.getSharedPreferences("pulsarmobileConfiguration", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1").putString("port", String.valueOf(server.getListeningPort()))
                .putString("imei", java.util.UUID.randomUUID().toString()).commit();
        System.out.println("Pulsar server stand-in on 127.0.0.1:" + server.getListeningPort());
        RelayServer relay = new RelayServer();
        ServiceController<CardBridgeService> bridge = PositiveDevice.startBridge(relay);
        System.out.println("Relay stand-in on " + relay.url() + ", terminal " + PositiveDevice.SERIAL + " registered");

        // The launcher class comes from the manifest rather than being named here; with no
        // launcher activity this gives null and the next line throws NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> first = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(first, launch).setup().get();
        // setup() has taken the activity through create, start, resume and visible; idling the
        // main looper then runs the work those callbacks posted.
        shadowOf(Looper.getMainLooper()).idle();
        // on to the screens it opens: with Positive the pinpad screen, then pairing while no till is paired
        while (shadowOf(activity).peekNextStartedActivity() != null) activity = TestSupport.next(activity);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        // setup() has laid the decor view out, so its size is not zero, which createBitmap would
        // reject; GraphicsMode NATIVE makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist,
        // as it does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/start-screen.png");
        PositiveDevice.stopBridge(bridge, relay);
        server.stop();
    }

    /**
     * Walks the tree depth first, and a view that is INVISIBLE or GONE hides its whole subtree.
     * Every TextView subclass, such as Button or EditText, is printed. Empty text shows the hint
     * in brackets, so an empty field with hint Password prints "  EditText: [Password]" and one
     * with no hint prints [null].
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
