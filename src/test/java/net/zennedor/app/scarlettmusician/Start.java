/*
 * A command-line entry point that reports the app's first screen from inside a Robolectric test.
 * main runs the nested Run class through JUnitCore and turns its result into the process exit
 * status. Run lets the looper and the drawing settle over twenty frames before reading the pager,
 * tabs, drawer and dialogs. It then draws the window once more, with the latest showing dialog
 * dimmed and centred over it, before writing the PNG.
 */
package net.zennedor.app.scarlettmusician;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import net.zennedor.android.widget.EasyViewPager;
import net.zennedor.app.scarlettmusician.metronome.MetronomeAudioService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a start: runs the launcher activity under Robolectric, follows the intent it
 * starts into MainActivity, prints what the screen shows and saves target/screen.png.
 */
public class Start {

    public static void main(String[] args) {
        // Robolectric reads this system property when it loads Android's classes; false makes it
        // instrument them itself, so it must be set before the runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when every test passed and 1 otherwise, so a calling script can
        // check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            // Android connects a binding made without BIND_AUTO_CREATE only once the service
            // runs; Robolectric would connect at once with no binder, so such a binding fails here.
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                    new ComponentName(RuntimeEnvironment.getApplication(), MetronomeAudioService.class));
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Robolectric records the activity the splash starts without launching it; that intent
            // is read back and used to build MainActivity with the same extras.
            Intent next = shadowOf(splash).getNextStartedActivity();
            // Extras keys go into a TreeSet so they print in sorted order; an intent without
            // extras prints [].
            System.out.println("SplashActivity started " + next.getComponent().getClassName()
                    + " with extras " + (next.getExtras() == null ? "[]" : new java.util.TreeSet<>(next.getExtras().keySet())));

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Lets Glide's loads finish and the drawer's animation settle; the drawer moves when it
            // is drawn, as the host draws frames.
            View decor = main.getWindow().getDecorView();
            // The bitmap takes the decor view's size after setup's layout, and the same canvas
            // serves the settle frames and the final picture.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // 20 rounds of 100 ms on the looper's clock give 2 s of simulated time, each followed
            // by a draw; the 50 ms real sleep gives work on other threads wall-clock time, which
            // the looper's clock does not advance.
            for (int i = 0; i < 20; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                decor.draw(canvas);
                Thread.sleep(50);
            }

            EasyViewPager pager = main.findViewById(R.id.main_pager);
            TabLayout tabs = main.findViewById(R.id.main_tab_layout);
            DrawerLayout drawer = main.findViewById(R.id.drawer);
            // getItem is asked for the current index, so the printed name is the class of the page
            // being shown.
            System.out.println("Page " + pager.getCurrentItem() + ": "
                    + pager.getItem(pager.getCurrentItem()).getClass().getSimpleName());
            StringBuilder tabText = new StringBuilder();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // Prints each tab index with the selected one in brackets, for example "Tabs: 0
                // [1] 2" when tab 1 of three is selected.
                tabText.append(i == tabs.getSelectedTabPosition() ? " [" + i + "]" : " " + i);
            }
            System.out.println("Tabs:" + tabText + " (selected in brackets)");
            System.out.println("Drawer " + (drawer.isDrawerVisible(Gravity.LEFT) ? "open" : "closed"));
            // Every DialogFragment in the activity's fragment manager is listed, whether or not
            // its window shows; the next check looks at the latest dialog window itself.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment) {
                    System.out.println("Dialog shown: " + f.getClass().getSimpleName());
                }
            }
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                System.out.println("Dialog window showing");
            }

            // Clears to transparent before the final draw, so nothing from the settle frames stays
            // in the saved picture.
            bitmap.eraseColor(0);
            decor.draw(canvas);
            // A dialog has a window of its own: it is drawn centred over the activity, as on screen.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View dialogDecor = dialog.getWindow().getDecorView();
                // Dims the activity with translucent black, alpha 0x99, as a dialog's backdrop
                // would, before the dialog is drawn over it.
                canvas.drawColor(0x99000000);
                // The offset is half the spare space on each axis: a 1080 px bitmap and a 900 px
                // wide dialog give x = 90. save and restore stop the translation outliving the
                // dialog's draw.
                canvas.save();
                canvas.translate((bitmap.getWidth() - dialogDecor.getWidth()) / 2f,
                        (bitmap.getHeight() - dialogDecor.getHeight()) / 2f);
                dialogDecor.draw(canvas);
                canvas.restore();
            }
            File file = new File("target/screen.png");
            // Creates target if needed; the path is relative to the working directory.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }
    }
}
