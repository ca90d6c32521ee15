/*
 * Runs one screen under Robolectric and reports what it renders. The stub server and Host start
 * first, and the screen class is resolved from its simple name inside this package. Started
 * services are then run and the host is given time to settle. Finally the window's decor view tree
 * is walked for visible texts and web page URLs, then drawn into an ARGB bitmap that is saved as a
 * PNG.
 */
package com.mivorio.dev128364.app180894;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start: Robolectric is the host. Starts the stub server, opens the screen named by -Dscreen (the home screen
 * by default), prints the texts it shows and writes its picture to -Dpng (target/screen.png).
 * Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class Start {

    @Test
    public void show() throws Exception {
        stub.StubServer.start();
        Host.install();
        String screen = System.getProperty("screen", "Activity000");
        // The property holds a simple class name. An unknown name ends the run with
        // ClassNotFoundException, and a class that is not an Activity ends it with
        // ClassCastException from asSubclass.
        Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screenClass, new Intent()).setup().get();
        Host.runStartedServices();
        // The condition is never true, so this call only returns once waitFor gives up, which
        // leaves background work time to reach the screen.
        Host.waitFor(() -> false);

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen + " shows:");
        printTexts(root);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }

        // The width and height come from the layout done during setup under the qualifiers in
        // Config. A zero size would make createBitmap throw IllegalArgumentException.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String png = System.getProperty("png", "target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png);
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped along with its whole
     * subtree, so a hidden parent also hides its children's texts.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView is itself a ViewGroup, so after its URL is printed its children are still walked
        // below.
        if (view instanceof WebView) {
            System.out.println("[web page] " + ((WebView) view).getUrl());
        }
        // Buttons and edit fields are TextViews too, so their labels print as well. Empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
