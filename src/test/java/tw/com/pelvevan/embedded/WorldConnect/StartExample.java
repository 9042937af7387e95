package tw.com.pelvevan.embedded.WorldConnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host here: launches MainActivity as Android would, writes the window to
 * target/screenshots/NAME.png and prints which screen is shown. Run it with
 * mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false -Dtest.output.toFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartExample {

    @Test
    public void firstRun() throws Exception {
        show(start(), "first-run");
    }

    /** Logs in as the first-run screens hand the CPMS reply on, then starts the app again. */
    @Test
    public void loggedIn() throws Exception {
        AppHost host = new AppHost();
        host.signIn(host.launch());
        show(start(), "logged-in");
    }

    static MainActivity start() {
        return new AppHost().launch();
    }

    static void show(MainActivity activity, String name) throws Exception {
        // the button bar fades in after its animations
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Fragment screen = activity.getFragmentManager().findFragmentById(R.id.fragmentframe2);
        System.out.println(name + ": " + screen.getClass().getSimpleName() + " -> " + file);
    }
}
