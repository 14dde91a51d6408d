/*
 * A launcher run as a JUnit test. It starts the account server, may seed a logged-in account, and
 * builds the chosen activity with extras taken from system properties. It then lets the main
 * looper and background threads run for about two seconds before printing visible texts and
 * rendering the window. NATIVE graphics mode is what gives the drawn bitmap real pixels.
 */
package com.alterio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valraren.gamesdk.core.SessionStore;
import com.valraren.gamesdk.models.ScoinSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.AccountServer;

/**
 * Starts the program under Robolectric: -Dactivity=class name (the game activity by default),
 * -Dextras=key=value,key=value, with the stand-in account server running; -Daccount={json} adds
 * that account to it, logged in. Prints the screen's texts and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AccountServer server = AccountServer.start();
        if (System.getProperty("account") != null) {
            JSONObject account = new JSONObject(System.getProperty("account"));
            // The account JSON needs a username key, which becomes its key on the server;
            // getString throws if it is missing.
            server.accounts.put(account.getString("username"), account);
            // Saves a session parsed from the server's own reply for a new session, so the app
            // finds itself logged in from the start.
            new SessionStore(RuntimeEnvironment.getApplication()).saveSession(ScoinSession.fromJson(AccountServer.ok(server.newSession(account))));
        }
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(),
                System.getProperty("activity", "com.alterio.activity.MainActivity"));
        // Each pair is split at its first =, so a=b=c gives key a and value b=c. Entries without
        // =, including the single empty entry that splitting "" yields, are skipped.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // The named class must be on the test classpath and extend Activity; asSubclass throws
        // ClassCastException otherwise.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Each of the 20 rounds advances the looper clock by 100 ms and gives real threads 100 ms,
        // so both timed messages and network replies get about two seconds.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // Lays the window out at a fixed 720×1280 before drawing, whatever the emulated screen
        // size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, and the file is overwritten on each run.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree, so hidden texts
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView counts, including buttons and edit fields, but empty ones are left out.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("Screen text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
