/*
 * Launches the activity that the package manager names as the app's launcher, lets the main looper
 * run once, prints each visible non-empty text in its view tree and saves a PNG render of the
 * whole window to target/start.png. The inherited fresh-install setup has already started the
 * in-process server before the screen opens.
 */
package me.weiwei;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start in its host (the README's start command, `mvn -q test -Pstart`): with the
 * server stand-in running, it launches the manifest's launcher screen, prints the texts on it and
 * writes a picture of it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // Resolving the launcher through the package manager means no screen class is hard-coded;
        // the cast below is unchecked because the name comes from the manifest at run time.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Activity screen = open((Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher);
        // The condition is true at once, so this only idles the main looper a single time to let
        // the screen's posted work run before it is read.
        waitFor("the first screen", 2_000, () -> true);
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen " + screen.getClass().getName() + ":");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; native graphics mode makes the draw
        // produce real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    static void printTexts(View view) {
        // A hidden or gone view returns here, so none of its children are printed either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
