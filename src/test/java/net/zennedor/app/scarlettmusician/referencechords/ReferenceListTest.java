/*
 * Runs MainActivity on the reference tab under Robolectric and checks the owned-products list and
 * its saved order, opening and leaving an item, the shop of unowned products, the product dialog
 * and billing errors, purchase callbacks through LicenseManager, and adding or removing fingering
 * rows in the local database. Ownership is set up either through own, which writes encrypted
 * preference values, or through BillingProcessor.setOwnedForTest. nameLookups decides whether the
 * app's connection check can pass, and one test serves product data from a local HttpServer.
 * tearDown undoes the host file, the server, billing ownership and the activity so that later
 * tests start clean. Helpers such as page, list, rows, title and dialogs read state by walking the
 * fragment and view tree.
 */
package net.zennedor.app.scarlettmusician.referencechords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.zennedor.app.scarlettmusician.MainActivityTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.sun.net.httpserver.HttpServer;
import com.woxthebox.draglistview.DragListView;

import app.ui.dialog.ViewIds;

import net.zennedor.app.scarlettmusician.CryptoUtil;
import net.zennedor.app.scarlettmusician.LicenseManager;
import net.zennedor.app.scarlettmusician.MainActivity;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.SplashActivity;
import net.zennedor.app.scarlettmusician.metronome.MetronomeAudioService;
import net.zennedor.app.scarlettmusician.referencedatabase.DatabaseManager;
import net.zennedor.app.scarlettmusician.referencedatabase.FingeringDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The reference page as MainActivity shows it: owned list, shop, billing and product data. */
@RunWith(RobolectricTestRunner.class)
public class ReferenceListTest {
    /**
     * Preference keys and billing product ids are this prefix plus a short product name.
     */
    private static final String P = "net.zennedor.app.scarlettmusician.product.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<MainActivity> controller;
    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        nameLookups(false);
        if (server != null) server.stop(0);
        // Clears every ownership flag a test set on BillingProcessor, so none of it carries into
        // the next test.
        for (String id : ReferenceListFragment.productIds) BillingProcessor.setOwnedForTest(id, false);
        if (controller != null) controller.pause().stop().destroy();
    }

    /** This machine has no name lookups; a test that needs the app's connection check to pass gives the JVM one
     *  (the file named by -Djdk.net.hosts.file in the pom; nothing is cached). */
    private static void nameLookups(boolean on) throws Exception {
        Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
        // Turning lookups on writes one line that maps a host name to the loopback address;
        // turning them off deletes the file, so lookups fail again.
        if (on) Files.write(hosts, "127.0.0.1 google.com\n".getBytes(StandardCharsets.UTF_8));
        else Files.deleteIfExists(hosts);
    }

    private void own(String... products) throws Exception {
        SharedPreferences.Editor e = prefs.edit();
        // Each product is stored under its full key, and the same key is the first argument to
        // encrypt, alongside the value "true".
        for (String p : products) e.putString(P + p, CryptoUtil.encrypt(P + p, "true"));
        e.commit();
    }

    private MainActivity launch() {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MetronomeAudioService.class));
        // commit writes before SplashActivity starts; the tab index selects the reference page.
        prefs.edit().putInt("version_code", 58).putInt(app.getString(R.string.pref_key_current_tab), 3).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Each idle runs up to one second of main-looper time, enough for work posted during setup
        // to run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Lets the app's background tasks finish and their callbacks run. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Unlike a bare wait, this fails the test if the condition still does not hold after 500
        // rounds of a 10 ms sleep plus an idle.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ReferenceFragment page(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ReferenceFragment) return (ReferenceFragment) f;
        }
        throw new AssertionError("no reference page");
    }

    /** Robolectric's ViewAnimator shadow keeps its own shown index, so TextSwitcher.setText puts every text
     *  into the view that the real class names next: the latest title is there. */
    private static String title(MainActivity main) {
        return ((TextView) ((TextSwitcher) page(main).getView().findViewById(R.id.title)).getNextView()).getText().toString();
    }

    /** The list shown in the page's container (owned list or shop). */
    private static RecyclerView list(MainActivity main) {
        View container = page(main).getView().findViewById(R.id.container);
        // The owned list and the shop both use drag_list_view, so the same lookup serves both
        // screens.
        return ((DragListView) container.findViewById(R.id.drag_list_view)).getRecyclerView();
    }

    private static String rows(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        // Counts only child views that are laid out, so an empty string means no rows are on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append(';');
        }
        return out.toString();
    }

    private static String dialogs(MainActivity main) {
        StringBuilder out = new StringBuilder();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only dialogs that are showing count; each one's visible text is appended, followed
            // by '|'.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                out.append(text(((DialogFragment) f).getDialog().getWindow().getDecorView())).append('|');
            }
        }
        return out.toString();
    }

    private String error() {
        return app.getString(R.string.ref_billing_error_title);
    }

    private MainActivity openShop(String... owned) throws Exception {
        own(owned);
        MainActivity main = launch();
        page(main).getView().findViewById(R.id.shop_button).performClick();
        idle();
        return main;
    }

    @Test
    public void ownedProductsListedInSavedOrder() throws Exception {
        own("scales", "chords", "oboe_fingering");
        // The saved order names ids 3 and 0, which brings Oboe Fingerings and Scales first; Chords
        // is owned but not named, so it follows.
        prefs.edit().putString("pref_key_ref_list_order", "3,0").commit();
        MainActivity main = launch();

        assertEquals("Reference", title(main));
        assertEquals("Oboe Fingerings;Scales;Chords;", rows(list(main)));
        assertEquals(View.GONE, page(main).getView().findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void noneOwnedShowsEmptyText() {
        MainActivity main = launch();

        assertEquals("", rows(list(main)));
        assertEquals(View.VISIBLE, page(main).getView().findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void dragReordersAndOrderIsKept() throws Exception {
        own("scales", "chords");
        MainActivity main = launch();
        RecyclerView list = list(main);
        View listView = (View) list.getParent();
        View first = list.getChildAt(0);
        // The drag starts at the middle of the first row and ends 2.5 row heights down, past the
        // middle of the second row.
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f, end = first.getHeight() * 2.5f;

        long t = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The down event comes first so the long press has a gesture to turn into a drag.
        first.findViewById(R.id.container).performLongClick();     // a long press on the handle starts the drag
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart each cover a tenth of the distance, and an idle after each
            // lets the drag process it.
            listView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + (end - y) * i / 10, 0));
            idle();
        }
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, end, 0));
        idle();

        assertEquals("Chords;Scales;", rows(list));
        // The order is read only after pause, where "1,0" records Chords ahead of Scales.
        controller.pause();
        assertEquals("1,0", prefs.getString("pref_key_ref_list_order", ""));
    }

    @Test
    public void itemOpensItsScreenAndBackOrIconReturns() throws Exception {
        own("scales");
        MainActivity main = launch();
        list(main).getChildAt(0).performClick();
        idle();
        assertEquals("Scales", title(main));
        assertTrue(page(main).getChildFragmentManager().findFragmentById(R.id.container) instanceof ReferenceScaleFragment);

        main.onBackPressed();
        idle();
        assertEquals("Reference", title(main));
        assertEquals("Scales;", rows(list(main)));

        list(main).getChildAt(0).performClick();
        idle();
        // Inside an item the icon returns to the list, as back does; on the list itself, the
        // second click below opens the drawer.
        View icon = page(main).getView().findViewById(R.id.mute_button);
        icon.performClick();
        idle();
        assertEquals("Reference", title(main));
        assertEquals("Scales;", rows(list(main)));

        icon.performClick();
        View decor = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Drawing the decor view every 100 ms drives the drawer animation until it is fully open.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            decor.draw(canvas);      // the drawer slides as frames are drawn
        }
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer)).isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void shopListsProductsNotOwned() throws Exception {
        MainActivity main = openShop("scales", "oboe_fingering");

        assertEquals("Shop", title(main));
        assertTrue(page(main).getChildFragmentManager().findFragmentById(R.id.container) instanceof ReferenceShopFragment);
        // Scales and Oboe Fingerings are owned, so only the other products appear, in this order.
        assertEquals("Chords;Flute Fingerings;Clarinet Fingerings;Bassoon Fingerings;", rows(list(main)));
    }

    @Test
    public void holderReboundFromLockedToUnlockedItemShowsNoLock() throws Exception {
        ArrayList<ReferenceItem> items = new ArrayList<>();
        items.add(ReferenceListFragment.createItem(1, app));     // locked, as the shop makes its rows
        items.add(ReferenceListFragment.createItem(0, app));
        items.get(1).setAvailable(false);     // unlocked, as the owned list makes its rows
        // Both items go through one adapter, so the test can rebind a single holder from one item
        // to the other.
        ReferenceListAdapter adapter = new ReferenceListAdapter(items, true);
        Context themed = new ContextThemeWrapper(app, R.style.ThemeScarlett);
        ReferenceListAdapter.ReferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(themed), 0);
        adapter.onBindViewHolder(holder, 0);
        // The lock image arrives asynchronously, so the wait ensures it is set before the holder
        // is rebound.
        await(() -> holder.lockView.getDrawable() != null);

        adapter.onBindViewHolder(holder, 1);     // the same holder recycled for the unlocked row
        idle();
        // The rebinding must clear the image left over from the locked row.
        assertNull(holder.lockView.getDrawable());
    }

    @Test
    public void productTapWithoutConnectionShowsError() throws Exception {
        MainActivity main = openShop();
        // Child 1 of the shop's root view is the veil shown while a product is looked up.
        View veil = ((ViewGroup) page(main).getChildFragmentManager().findFragmentById(R.id.container).getView()).getChildAt(1);
        list(main).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, veil.getVisibility());

        // With no host file the lookup fails, and the app shows the billing error dialog and hides
        // the veil.
        await(() -> dialogs(main).contains(error()));
        assertEquals(View.GONE, veil.getVisibility());
    }

    @Test
    public void productDialogBuysAndBillingErrorsShowErrorExceptCancelledAndOwned() throws Exception {
        MainActivity main = openShop();
        nameLookups(true);
        // With nothing owned, the second shop row is Chords.
        list(main).getChildAt(1).performClick();     // Chords

        await(() -> dialogs(main).contains("Buy - 0.99 (stand-in)"));
        // The dialog title is the product title cut at its bracket, followed by a space and a
        // newline.
        assertTrue(dialogs(main).startsWith("chords \n"));     // the title up to its bracket
        assertTrue(dialogs(main).contains("Listing of chords from the billing stand-in."));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Presses OK, the buy button, on every dialog fragment that is present.
            if (f instanceof DialogFragment) ((DialogFragment) f).getDialog().findViewById(ViewIds.button_ok).performClick();
        }
        idle();
        String shown = dialogs(main);     // the stand-in's purchase ends in a billing error: one error dialog only
        assertTrue(shown.startsWith(error()) && shown.contains(app.getString(R.string.ref_billing_error_message)));
        // The only '|' is the last character, so exactly one dialog is showing.
        assertEquals(shown.length() - 1, shown.indexOf('|'));

        LicenseManager.getInstance(app).onBillingError(1, null);     // cancelled
        LicenseManager.getInstance(app).onBillingError(7, null);     // already owned
        idle();
        // Neither code adds a dialog, so the shown text is unchanged.
        assertEquals(shown, dialogs(main));
    }

    @Test
    public void purchaseReportedByBillingMarksProductOwned() throws Exception {
        nameLookups(true);
        MainActivity main = openShop();
        // Billing now reports Chords as owned before the purchase callback arrives.
        BillingProcessor.setOwnedForTest(P + "chords", true);
        PurchaseData data = new PurchaseData();
        data.purchaseState = PurchaseState.PurchasedSuccessfully;
        LicenseManager.getInstance(app).onProductPurchased(P + "chords", new TransactionDetails(new PurchaseInfo(data)));
        idle();
        // The shop drops the Chords row as soon as the callback has run.
        assertFalse(rows(list(main)).contains("Chords"));

        main.onBackPressed();
        // Back returns to the owned list, where Chords appears once its state is loaded.
        await(() -> rows(list(main)).equals("Chords;"));
    }

    private static String row(int instrument, int note, String fingering) {
        // Builds one INSERT for the fingering table, with the fingering in single quotes, basic
        // set to 1, the other flags 0, and empty slurs and trills.
        return "INSERT INTO fingering (instrument_id, note_number, fingering, basic, sharp, flat, colourful,"
                + " better_pp, better_ff, clearer, harmonic, slurs, trills) VALUES (" + instrument + ", "
                + note + ", '" + fingering + "', 1, 0, 0, 0, 0, 0, 0, 0, '', '');";
    }

    private static FingeringDao dao() {
        DatabaseManager.getInstance().init(RuntimeEnvironment.getApplication());
        return DatabaseManager.getInstance().getFingeringDao();
    }

    @Test
    public void newlyOwnedFingeringDownloadsItsRows() throws Exception {
        // Seeds instrument 73 with a note-60 row that the download must remove, which shows that
        // rows are replaced rather than merged.
        dao().deleteById(73);
        DatabaseManager.getInstance().executeSql(row(73, 60, "old"));
        CountDownLatch gate = new CountDownLatch(1);
        // The two rows are joined one per line, encrypted as a whole with the product key, and a
        // newline is added after the result.
        byte[] body = (CryptoUtil.encrypt(P + "flute_fingering", row(73, 72, "T123 R") + "\n" + row(73, 74, "T12") + "\n") + "\n")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back when the base URL is stored.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/iap_data/" + P + "flute_fingering.txt", exchange -> {
            boolean get = exchange.getRequestMethod().equals("GET");
            try {
                // A GET is held on the gate until the test has seen the loader; other requests are
                // answered at once with length −1, meaning no body.
                if (get) gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.getResponseHeaders().add("Last-Modified", "Wed, 16 Dec 2026 06:00:00 GMT");
            exchange.sendResponseHeaders(200, get ? body.length : -1);
            if (get) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        prefs.edit().putString("pref_key_ref_data_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/iap_data/").commit();
        BillingProcessor.setOwnedForTest(P + "flute_fingering", true);
        nameLookups(true);

        MainActivity main = launch();
        // The row must show its loader while the download is held; only then is the server allowed
        // to answer.
        await(() -> rows(list(main)).equals("Flute Fingerings;")
                && list(main).getChildAt(0).findViewById(R.id.loader).getVisibility() == View.VISIBLE);
        gate.countDown();

        await(() -> list(main).getChildAt(0).findViewById(R.id.loader).getVisibility() == View.GONE);
        // Note 60 is gone and notes 72 and 74 carry the downloaded fingerings.
        assertTrue(dao().findByInstrumentAndNote(73, 60).isEmpty());
        assertEquals("T123 R", dao().findByInstrumentAndNote(73, 72).get(0).getFingering());
        assertEquals("T12", dao().findByInstrumentAndNote(73, 74).get(0).getFingering());
        controller.pause();     // a failed download would have set the product back to not owned
        assertTrue(ReferenceListFragment.loadEnabledState(P + "flute_fingering", prefs));
    }

    @Test
    public void productNoLongerOwnedLosesItsRows() throws Exception {
        own("oboe_fingering");
        dao().deleteById(68);
        // Oboe is owned only in preferences, and billing does not report it after tearDown, so the
        // app must treat it as no longer owned.
        DatabaseManager.getInstance().executeSql(row(68, 60, "T1"));
        nameLookups(true);

        MainActivity main = launch();
        // The seeded row disappears, and the list ends up empty with the empty text shown.
        await(() -> dao().findByInstrumentAndNote(68, 60).isEmpty());
        assertEquals("", rows(list(main)));
        assertEquals(View.VISIBLE, page(main).getView().findViewById(R.id.empty_text).getVisibility());
    }
}
