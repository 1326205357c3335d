package com.valrelor.beat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelor.beat.activities.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the app as Android does: the host creates BeatApp from the manifest, then the launcher
 * activity (SplashActivity) is created, started and resumed against the API stand-in server.
 * Prints what the splash shows and where it routes; saves target/splash.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void newUserIsRoutedToTheEntrance() throws Exception {
        assertEquals(TestBeatApp.class, RuntimeEnvironment.getApplication().getClass()); // BeatApp, as tests run it
        TestApp.signOut();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestApp.nextActivity(splash, 20000);
        report(splash, next);
        assertNotNull("the splash routes nowhere", next);
        assertEquals("com.valrelor.beat.activities.EntranceActivity", next.getComponent().getClassName());
    }

    @Test
    public void signedInUserIsRoutedHome() throws Exception {
        TestApp.signIn("mina@example.com", "secret1");
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash stays 2.5 s on screen before it moves on, so the clock is run forward.
        Intent next = TestApp.waitFor(new Callable<Intent>() {
            @Override public Intent call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return shadowOf(splash).getNextStartedActivity();
            }
        }, 20000);
        report(splash, next);
        assertNotNull("the splash routes nowhere", next);
        assertEquals("com.valrelor.beat.home.HomeActivity", next.getComponent().getClassName());
        assertEquals(SplashActivity.class.getName().replace("SplashActivity", "WelcomeAdListener"), next.getStringExtra("from"));
    }

    static void report(Activity activity, Intent next) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("[start] application: " + activity.getApplication().getClass().getName());
        System.out.println("[start] screen: " + activity.getClass().getSimpleName() + ", texts: " + texts);
        System.out.println("[start] next screen: " + (next == null ? "none" : next.getComponent().getClassName()));
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/splash.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot: " + png.getAbsolutePath() + " (" + w + "x" + h + ")");
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
