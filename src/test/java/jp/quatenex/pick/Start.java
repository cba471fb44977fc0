/*
 * Decides which activity to launch: the launcher entry by default, a full class name, or a simple
 * name looked up in a fixed list of packages. The settings resource is copied to external storage
 * before the application is first touched, so the config loader can read it. Extras come from a
 * system property, and the class is checked against the manifest before Robolectric builds the
 * activity. The main looper is idled, then the visible view tree is printed with indentation and
 * the decor view is drawn to a PNG.
 */
package jp.quatenex.pick;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: run by ./start through JUnitCore (not by surefire). Launches the launcher activity,
 * or the one named by -Dstart.activity, with -Dstart.extras="k=v,k=v", prints the visible screen
 * as text and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {
    /** ./start runs this one while PickApplication is out of the build: a plain Application. */
    @Config(application = android.app.Application.class)
    public static class WithoutApplication extends Start {
    }

    @Test
    public void start() throws Exception {
        // An empty property means no activity was named, so the launcher path below is taken.
        String name = System.getProperty("start.activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (name.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // With no name given, the intent gets the LAUNCHER category and the main frame
            // activity is started.
            name = "jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity";
        } else if (!name.contains(".")) {
            // A name without a dot is taken as a simple class name and resolved by findClass.
            name = findClass(name);
        }
        // The stand-in servers' addresses are settings (src/test/resources/pick-app-config.properties),
        // put where PickAppConfigLoader reads them before the application starts.
        try (InputStream in = Start.class.getResourceAsStream("/pick-app-config.properties")) {
            // The resource is optional; if it is missing, nothing is copied and the application
            // starts with whatever file is already there.
            if (in != null) {
                Files.copy(in, new File(Environment.getExternalStorageDirectory(), "pick-app-config.properties").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String extras = System.getProperty("start.extras", "");
        // Splits "k=v,k=v" into string extras. Only the first '=' separates key from value, so
        // "a=b=c" gives key a with value "b=c". Parts with no key, such as an empty string or
        // "=x", are skipped.
        for (String kv : extras.split(",")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                intent.putExtra(kv.substring(0, i), kv.substring(i + 1));
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name, false, Start.class.getClassLoader());
        // as on a device, only an activity that the manifest declares starts
        Context app = RuntimeEnvironment.getApplication();
        // The returned info is not used; the call is there for the NameNotFoundException, which
        // ends the run before the activity is built.
        app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0);
        // setup() takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work posted to the main looper during startup, so the printout and image show its
        // effects.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        print(root, "");
        // Each size is clamped to at least 1, because createBitmap rejects a zero width or height
        // when the decor view was never laid out.
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, which must already contain
        // target/.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/start.png (" + w + "x" + h + ")");
    }

    /**
     * Tries the packages in the order listed and returns the first class found. If none has it,
     * throws ClassNotFoundException with the simple name.
     */
    private static String findClass(String simple) throws Exception {
        for (String pkg : new String[] {"jp.quatenex.pick.android.fragmentactivity", "jp.quatenex.pick.android.activity",
                "jp.quatenex.pick.android.camera.activity", "jp.quatenex.gallery.android.activity",
                "jp.quatenex.android.common.login", "jp.quatenex.common.android.login"}) {
            try {
                return Class.forName(pkg + "." + simple, false, Start.class.getClassLoader()).getName();
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new ClassNotFoundException(simple);
    }

    /**
     * Prints depth first with two more spaces per level. A view that is not VISIBLE is skipped
     * together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only positive ids are shown; ids with no resource entry make the lookup throw, and the
        // number is printed instead.
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        // Text is added only when it is non-empty.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
