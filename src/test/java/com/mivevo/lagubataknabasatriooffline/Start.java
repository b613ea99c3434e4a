/*
 * Each launcher activity of the app's package is started, one at a time, through its Robolectric
 * lifecycle. Its window's decor view is then walked by printText and drawn by save. The activity
 * is torn down before the next one starts, and host.settle is called after every setup and every
 * teardown.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The start: opens each launcher activity of the manifest as the launcher would, prints the
 * screen's visible text and saves a screenshot as screens/<activity>.png in the build directory
 * (target/ by default).
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Binds.class, qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The build directory, where the build's test config puts the linked resources.
        Properties config = new Properties();
        // If the properties resource is missing, getResourceAsStream returns null and
        // Properties.load throws NullPointerException.
        config.load(Start.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
        // An absent android_resource_apk key gives null here, and new File(null) throws.
        File screens = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "screens");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());

        // Only this package's MAIN/LAUNCHER activities match. An empty result lets the test pass
        // without opening anything.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Copying launcher keeps its action, category and package, and setClassName then aims
            // it at one activity.
            Intent intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setup() runs create, start, postCreate, resume and visible. A class that is not an
            // Activity fails in asSubclass with ClassCastException.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
            host.settle();

            View root = controller.get().getWindow().getDecorView();
            System.out.println("== " + info.activityInfo.name);
            printText(root);
            // The last dot segment names the file, so "a.b.MainActivity" becomes MainActivity.png.
            // Equal simple names from different packages overwrite each other.
            save(root, new File(screens, info.activityInfo.name
                    .substring(info.activityInfo.name.lastIndexOf('.') + 1) + ".png"));

            // Tearing down here means only one activity is alive at a time.
            controller.pause().stop().destroy();
            host.settle();
        }
    }

    private static void printText(View view) {
        // A view that is hidden itself or under a hidden ancestor is skipped with its whole
        // subtree.
        if (!view.isShown())
            return;

        if ((view instanceof TextView) && (((TextView)view).getText().length() > 0))
            System.out.println(((TextView)view).getText());

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                printText(((ViewGroup)view).getChildAt(i));
        }
    }

    private static void save(View view, File file) throws IOException {
        // A zero width or height, as on a view never laid out, makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot " + file + ")");
    }
}
