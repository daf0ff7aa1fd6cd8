/*
 * Shows the purchased reference products as a drag-reorderable list, with a shop button and an
 * empty-state text. Product metadata sits in static tables keyed by product id or index, and a
 * row's index picks its title, summary and icon. On resume the fragment loads the order and the
 * encrypted purchase flags from shared preferences, builds the rows, then queries owned purchases
 * in the background. handlePurchaseResult updates the flags, evicts data for products no longer
 * owned, downloads data for new ones and checks for newer data. A download runs decrypted SQL
 * statements against the database, state is written back on pause, and clicks hand a product
 * fragment to the parent's navigator.
 */
package net.zennedor.app.scarlettmusician.referencechords;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.woxthebox.draglistview.DragListView;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.common.collect.HashBiMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bumptech.glide.Glide;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.zennedor.app.scarlettmusician.AsyncTaskBuilder;
import net.zennedor.app.scarlettmusician.CryptoUtil;
import net.zennedor.app.scarlettmusician.LicenseManager;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;
import net.zennedor.app.scarlettmusician.referencedatabase.DatabaseManager;

public class ReferenceListFragment extends Fragment implements LicenseManager.LicenseListener, LicenseManager.ErrorListener {
    /**
     * Position i in this list is index i in productIdByIndex, R.array.ref_titles,
     * R.array.ref_summaries and productIcons, so all of them must stay in the same order.
     */
    public static List<String> productIds = new ArrayList<>();
    private ArrayList<ReferenceItem> items;
    private DragListView dragListView;
    private Context context;

    /**
     * A bimap so that rebuildOrder can also look up an index from a product id through inverse().
     */
    public static HashBiMap<Integer, String> productIdByIndex = HashBiMap.create();
    /**
     * Products mapped to false get the coming-soon summary in createItem.
     */
    public static HashMap<String, Boolean> availableProducts = new HashMap<>();
    /**
     * A product with no entry here makes onItemClicked fail inside its try block, so its clicks do
     * nothing.
     */
    public static HashMap<String, Class> fragmentClasses = new HashMap<>();
    /**
     * Only products listed here have downloadable data. The value is passed to fingering fragments
     * and is the id whose database rows are deleted.
     */
    public static HashMap<String, Integer> productCodes = new HashMap<>();
    public static List<Integer> productIcons = new ArrayList<>();

    private FloatingActionButton shopButton;
    private AppCompatTextView emptyText;

    private DatabaseManager database;
    /**
     * rebuildOrder and the other readers unbox these values, so every product id needs an entry;
     * loadPreferences fills them all.
     */
    private HashMap<String, Boolean> purchasedProducts;
    /**
     * The Last-Modified header recorded at the last download, compared in checkForDataUpdates.
     */
    private HashMap<String, String> lastModifiedDates;
    /**
     * A comma-separated list of product indexes in display order, e.g. "2,0,1"; it is empty when
     * nothing is purchased.
     */
    private String itemOrder;
    private ContentNavigator navigator;

    /**
     * A crypto failure yields "", so the stored value becomes empty instead of throwing.
     */
    private static String encrypt(String key, String data) {
        try {
            return CryptoUtil.encrypt(key, data);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    static {
        productIds.add("net.zennedor.app.scarlettmusician.product.scales");
        productIds.add("net.zennedor.app.scarlettmusician.product.chords");
        productIds.add("net.zennedor.app.scarlettmusician.product.flute_fingering");
        productIds.add("net.zennedor.app.scarlettmusician.product.oboe_fingering");
        productIds.add("net.zennedor.app.scarlettmusician.product.clarinet_fingering");
        productIds.add("net.zennedor.app.scarlettmusician.product.bassoon_fingering");

        // Index i maps to productIds.get(i), giving indexes 0 to 5 here.
        for (int i = 0; i < productIds.size(); i++) {
            productIdByIndex.put(i, productIds.get(i));
        }

        availableProducts.put("net.zennedor.app.scarlettmusician.product.scales", true);
        availableProducts.put("net.zennedor.app.scarlettmusician.product.chords", true);
        availableProducts.put("net.zennedor.app.scarlettmusician.product.flute_fingering", true);
        availableProducts.put("net.zennedor.app.scarlettmusician.product.oboe_fingering", true);
        availableProducts.put("net.zennedor.app.scarlettmusician.product.clarinet_fingering", true);
        availableProducts.put("net.zennedor.app.scarlettmusician.product.bassoon_fingering", false);

        fragmentClasses.put("net.zennedor.app.scarlettmusician.product.scales", ReferenceScaleFragment.class);
        fragmentClasses.put("net.zennedor.app.scarlettmusician.product.chords", ReferenceChordsFragment.class);
        fragmentClasses.put("net.zennedor.app.scarlettmusician.product.flute_fingering", ReferenceFingeringFragment.class);
        fragmentClasses.put("net.zennedor.app.scarlettmusician.product.oboe_fingering", ReferenceFingeringFragment.class);
        fragmentClasses.put("net.zennedor.app.scarlettmusician.product.clarinet_fingering", ReferenceFingeringFragment.class);

        productCodes.put("net.zennedor.app.scarlettmusician.product.flute_fingering", 73);
        productCodes.put("net.zennedor.app.scarlettmusician.product.oboe_fingering", 68);
        productCodes.put("net.zennedor.app.scarlettmusician.product.clarinet_fingering", 71);
        productCodes.put("net.zennedor.app.scarlettmusician.product.bassoon_fingering", 70);

        productIcons.add(R.drawable.ic_scales);
        productIcons.add(R.drawable.ic_chords);
        productIcons.add(R.drawable.ic_instrument_flute);
        productIcons.add(R.drawable.ic_instrument_oboe);
        productIcons.add(R.drawable.ic_instrument_clarinet);
        productIcons.add(R.drawable.ic_instrument_bassoon);
    }

    private void initList(View view) {
        dragListView = view.findViewById(R.id.drag_list_view);
        items = new ArrayList<>();
        dragListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ReferenceListAdapter adapter = new ReferenceListAdapter(items, true);
        adapter.setOnItemClickListener(this::onItemClicked);
        dragListView.setAdapter(adapter, true);
        dragListView.setCanDragHorizontally(false);
        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // store the new order
                StringBuilder newOrder = new StringBuilder();
                // The order is rebuilt from the adapter's list after a move. Rows with indexes 2,
                // 0, 1 give "2,0,1,".
                for (ReferenceItem item : (List<ReferenceItem>) dragListView.getAdapter().getItemList()) {
                    newOrder.append(item.getIndex());
                    newOrder.append(",");
                }
                // A drag needs at least one row, so there is always a trailing comma to drop here.
                newOrder.deleteCharAt(newOrder.length() - 1);
                itemOrder = newOrder.toString();
            }
        });
    }

    private void initShopButton(View view) {
        shopButton = view.findViewById(R.id.shop_button);
        // Tints the icon with the theme's toolbar text colour before Glide loads it.
        ImageViewCompat.setImageTintList(shopButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourToolbarText, context)));
        Glide.with(this).load(R.drawable.ic_shop).into(shopButton);
        shopButton.setOnClickListener((View v) -> openShop());
    }

    private void evictCache(String productId) {
        // Only products with a code have database rows to delete.
        if (productCodes.containsKey(productId)) {
            database.getFingeringDao().deleteById(productCodes.get(productId));
        }
    }

    private void animateShopButton(boolean show) {
        if (show) {
            // The button reappears 800 ms after resume.
            new Handler().postDelayed(() -> shopButton.show(), 800);
        } else {
            shopButton.hide();
        }
    }

    // keeps the purchased items in their stored order and appends
    // purchased items that are not in the stored order yet.
    private void rebuildOrder() {
        // Splitting an empty order gives a single "" entry, which is why the length check below
        // comes before any parsing.
        ArrayList<String> existing = new ArrayList<>(Arrays.asList(itemOrder.split(",")));
        ThemeUtils.removeDuplicates(existing);
        StringBuilder newOrder = new StringBuilder();

        if (itemOrder.length() > 0) {
            for (int i = 0; i < existing.size(); i++) {
                // Keeps stored indexes that are still purchased, in their stored order. E.g.
                // "2,0,1" with product 0 no longer owned becomes "2,1".
                if (purchasedProducts.get(productIdByIndex.get(Integer.valueOf(existing.get(i))))) {
                    if (newOrder.length() > 0) {
                        newOrder.append(",");
                    }
                    newOrder.append(existing.get(i));
                }
            }
        }

        // Purchased products missing from the stored order are appended in productIds order. With
        // index 3 newly owned, "2,1" becomes "2,1,3".
        for (String id : productIds) {
            Integer idx = (Integer) productIdByIndex.inverse().get(id);
            // The comparison is on strings, because existing holds the split text.
            if (idx != null && !existing.contains(idx.toString())) {
                if (purchasedProducts.get(id)) {
                    if (newOrder.length() > 0) {
                        newOrder.append(",");
                    }
                    newOrder.append(idx);
                }
            }
        }

        itemOrder = newOrder.toString();
    }

    private void loadPreferences() {
        if (getActivity() == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Defaults to "", which means nothing is purchased yet.
        itemOrder = prefs.getString("pref_key_ref_list_order", "");

        for (String productId : productIds) {
            // Every product gets an entry, which is the rule purchasedProducts relies on.
            purchasedProducts.put(productId, loadEnabledState(productId, prefs));
        }

        rebuildOrder();

        String mapString = prefs.getString("pref_key_ref_list_data_date", "");
        // With no saved map, every product is mapped to "", so any real header later counts as
        // changed.
        if (mapString.isEmpty()) {
            lastModifiedDates = new HashMap<>();
            for (String productId : productIds) {
                lastModifiedDates.put(productId, "");
            }
        } else {
            lastModifiedDates = new Gson().fromJson(mapString, new TypeToken<HashMap<String, String>>() {
            }.getType());
        }
    }

    @SuppressLint("ApplySharedPref")
    private void savePreferences() {
        // commit() writes synchronously, so the state is on disk before the pause completes.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString("pref_key_ref_list_order", itemOrder);
        for (String productId : productIds) {
            // Each flag is stored under its own product id, encrypted with that id as key; a
            // missing entry is stored as "".
            editor.putString(productId, encryptMapValue(purchasedProducts, productId));
        }
        // The dates are stored as a JSON map, the form loadPreferences parses back.
        editor.putString("pref_key_ref_list_data_date", new Gson().toJson(lastModifiedDates));
        editor.commit();
    }

    private void openShop() {
        if (navigator == null) {
            return;
        }
        Fragment child = new ReferenceShopFragment();
        String title = context.getString(R.string.ref_shop_title);
        navigator.navigate(child, title);
    }

    @SuppressWarnings("unchecked")
    private void checkForDataUpdates() {
        AsyncTaskBuilder builder = new AsyncTaskBuilder();
        builder.setThreadName("Update Data Thread");
        // Runs off the main thread and returns the ids of purchased products whose header differs
        // from the recorded one; offline it returns an empty list.
        builder.setTask(() -> {
            OkHttpClient client = new OkHttpClient();
            ArrayList<String> updatedProducts = new ArrayList<>();
            if (!ThemeUtils.hasInternetAccess()) {
                return updatedProducts;
            }
            for (String id : productIds) {
                if (purchasedProducts.get(id)) {
                    String lastMod = fetchLastModified(id, client);
                    // Skips the product when the HEAD request failed or the header is missing.
                    if (lastMod != null && !lastMod.equals("null")) {
                        if (!lastMod.equals(lastModifiedDates.get(id))) {
                            updatedProducts.add(id);
                        }
                    }
                }
            }
            return updatedProducts;
        });
        // Runs with the task's list; downloadProductData itself ignores products without a code.
        builder.setCallback((data) -> {
            for (String id : (ArrayList<String>) data) {
                downloadProductData(id);
            }
        });
        builder.execute();
    }

    private void refreshList() {
        // Rebuilt before the context check, so itemOrder is up to date even when no rows can be
        // built.
        rebuildOrder();

        if (getContext() == null) {
            return;
        }

        items.clear();
        if (!itemOrder.isEmpty()) {
            String[] savedOrder = itemOrder.split(",");
            for (String index : savedOrder) {
                ReferenceItem item = createItem(Integer.parseInt(index), getContext());
                // createItem marks items available, but the rows built here are switched to
                // unavailable.
                item.setAvailable(false);
                items.add(item);
            }
        }
        dragListView.getAdapter().notifyDataSetChanged();

        // The empty text shows whenever no product is purchased.
        if (items.size() < 1) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    private void checkPurchases() {
        // Nothing is queried until the license checker is initialized.
        if (!LicenseManager.getInstance(getContext()).getChecker().isInitialized()) {
            return;
        }

        AsyncTaskBuilder builder = new AsyncTaskBuilder();
        builder.setThreadName("Purchase Update Task");
        builder.setTask(() -> {
            if (ThemeUtils.hasInternetAccess()) {
                // A null result means offline, and handlePurchaseResult treats null as a skipped
                // check.
                return LicenseManager.getInstance(getContext()).getChecker().loadOwnedPurchasesFromGoogle();
            } else {
                return null;
            }
        });

        builder.setCallback(data -> handlePurchaseResult(data));

        builder.execute();
    }

    @Override
    public void onDestroy() {
        // Matches the registrations made in onCreate.
        LicenseManager.getInstance(getContext()).removeLicenseListener(this);
        LicenseManager.getInstance(getContext()).removeErrorListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Order and flags are written before the view goes away, and onResume reads them back.
        savePreferences();
        animateShopButton(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Preferences are loaded first so that purchasedProducts is filled before refreshList
        // unboxes it, and the purchase query then runs asynchronously.
        loadPreferences();
        refreshList();
        checkPurchases();
        animateShopButton(true);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LicenseManager.getInstance(getContext()).addLicenseListener(this);
        LicenseManager.getInstance(getContext()).addErrorListener(this);
        // Created here because onCreateView's loadPreferences fills it before any read.
        this.purchasedProducts = new HashMap<>();
        database = DatabaseManager.getInstance();
        database.init(getContext());
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("unchecked")
    private void handlePurchaseResult(Object result) {
        // the task returns null when the check was skipped
        if (result == null) {
            return;
        }

        ArrayList<String> newPurchases = new ArrayList<>();

        List<String> purchaseIds = LicenseManager.getInstance(getContext()).getChecker().listOwnedProducts();
        // check all purchases against existing ones.
        for (String id : productIds) {
            // Runs for every product not owned, even one already false, so its data is evicted on
            // each check.
            if (!purchaseIds.contains(id)) {
                purchasedProducts.put(id, false);
                // not purchased anymore. evict the data
                evictCache(id);
            } else {
                // The new flag comes from isPurchased, and the id is queued for download only on a
                // false-to-owned change.
                if (purchaseIds.contains(id) && !purchasedProducts.get(id)) {
                    // new purchase detected. update.
                    Log.i("ReferenceList", "detected new purchase: " + id);
                    purchasedProducts.put(id, LicenseManager.getInstance(getContext()).getChecker().isPurchased(id));
                    newPurchases.add(id);
                }
            }
        }

        // Refreshing first builds the rows, so indexOfProduct can find them when the downloads
        // start.
        refreshList();

        // download the data of new purchases
        for (String id : newPurchases) {
            downloadProductData(id);
        }

        // if updates are available, download them also
        checkForDataUpdates();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for dataUrl and openShop, which run after this point.
        context = getContext();

        View view = inflater.inflate(R.layout.fragment_reference_list, container, false);

        // Saving right after loading writes back the rebuilt order and the default date map.
        loadPreferences();
        savePreferences();
        initList(view);
        initEmptyText(view);
        initShopButton(view);

        return view;
    }

    private void initEmptyText(View view) {
        emptyText = view.findViewById(R.id.empty_text);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * A linear search by product id that returns -1 when the product has no row.
     */
    private int indexOfProduct(String product) {
        for (ReferenceItem item : items) {
            if (item.getProductId().equals(product)) {
                return items.indexOf(item);
            }
        }
        return -1;
    }

    private void downloadProductData(String productId) {
        // only products with an instrument id have data to download
        if (!productCodes.containsKey(productId)) {
            return;
        }
        // Marks the row as downloading; onItemClicked ignores clicks on it until the callback
        // clears the flag.
        items.get(indexOfProduct(productId)).setDownloading(true);
        dragListView.getAdapter().notifyItemChanged(indexOfProduct(productId));

        AsyncTaskBuilder builder = new AsyncTaskBuilder();
        builder.setThreadName("Data Download Thread");
        builder.setTask(() -> {
            ArrayList<String> data = new ArrayList<>();
            try {
                URL url = new URL(dataUrl(productId));
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // The connect timeout is 60 s; no read timeout is set.
                con.setConnectTimeout(60000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                while (true) {
                    line = reader.readLine();
                    if (line != null) {
                        data.add(line);
                    } else {
                        break;
                    }
                }
                reader.close();
                // The date is recorded before the data is applied, so a later failure still leaves
                // this date stored.
                lastModifiedDates.put(productId, fetchLastModified(productId, new OkHttpClient()));
                // Only the first line is used, decrypted with the product id as key. The
                // lookbehind splits after each ";" and keeps it, e.g. "A;B;" gives "A;" and "B;".
                String queryStr = CryptoUtil.decrypt(productId, data.get(0));
                String[] queries = queryStr.trim().split("(?<=;)");
                // The product's old rows are deleted first, so a re-download replaces them.
                database.getFingeringDao().deleteById(productCodes.get(productId));
                for (String query : queries) {
                    database.executeSql(query);
                }
                return queries;
            } catch (Exception e) {
                Log.e("ReferenceList", e.toString());
                // go back to being unpurchased.
                purchasedProducts.put(productId, false);
                return null;
            }
        });
        // Clears the downloading flag whether the task succeeded or returned null.
        builder.setCallback((data) -> {
            int idx = indexOfProduct(productId);
            items.get(idx).setDownloading(false);
            dragListView.getAdapter().notifyItemChanged(idx);
        });
        builder.execute();
    }

    public static boolean loadEnabledState(String productId, SharedPreferences prefs) {
        boolean res;
        try {
            // A missing preference defaults to encrypted "false". A decrypt failure gives "",
            // which parses as false.
            res = Boolean.parseBoolean(decryptValue(productId, prefs.getString(productId, encrypt(productId, "false"))));
        } catch (Exception e) {
            Log.e("ReferenceListFragment", "Error parsing stored boolean");
            res = false;
        }
        return res;
    }

    /**
     * The value's toString is encrypted with the map key; a null value gives "".
     */
    public static String encryptMapValue(HashMap map, String key) {
        if (map.get(key) == null) {
            return "";
        } else {
            return encrypt(key, map.get(key).toString());
        }
    }

    private static String decryptValue(String key, String data) {
        String res;
        try {
            res = CryptoUtil.decrypt(key, data);
        } catch (GeneralSecurityException e) {
            res = "";
        }
        return res;
    }

    public static ReferenceItem createItem(int index, Context context) {
        Resources res = context.getResources();
        String title = res.getStringArray(R.array.ref_titles)[index];
        String summary;
        // A product marked false in availableProducts shows the coming-soon text instead of its
        // summary.
        if (availableProducts.get(productIdByIndex.get(Integer.valueOf(index)))) {
            summary = res.getStringArray(R.array.ref_summaries)[index];
        } else {
            summary = context.getString(R.string.ref_billing_coming_soon);
        }

        ReferenceItem item = new ReferenceItem(index, title, summary, productIcons.get(index));
        item.setProductId(productIdByIndex.get(Integer.valueOf(index)));
        item.setAvailable(true);

        return item;
    }

    @SuppressWarnings("unchecked")
    private void onItemClicked(ReferenceItem item) {
        if (navigator == null) {
            return;
        }
        if (item.isDownloading()) {
            return;
        }

        // The item's index maps back to its product id.
        String id = productIdByIndex.get(item.getIndex());
        try {
            // Uses the class's no-argument constructor. Any exception, such as no class being
            // mapped, leaves the click ignored.
            Fragment child = (Fragment) fragmentClasses.get(id).newInstance();
            if (child instanceof ReferenceFingeringFragment) {
                Bundle args = new Bundle();
                // Fingering fragments get the product code as their instrument id argument.
                args.putInt("ref_fingering_extra_instrument_id", productCodes.get(id));
                child.setArguments(args);
            }

            navigator.navigate(child, item.getTitle());

        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onLicenseResult(String productId, TransactionDetails result) {
        Log.i("ReferenceList", "Purchase callback processed.");
    }

    @Override
    public void onError(int errorCode, Throwable error) {
        Log.e("ReferenceList", "Error callback processed.");
    }

    // returns the Last-Modified header of the product data, or null on failure.
    private String fetchLastModified(String id, OkHttpClient client) {
        Request.Builder builder = new Request.Builder();
        builder.url(dataUrl(id));
        // A HEAD request fetches only the headers, not the data file.
        builder.head();
        Request request = builder.build();

        try {
            // Returns null when the header is missing as well as when the call throws.
            return client.newCall(request).execute().header("Last-Modified");
        } catch (Exception e) {
            Log.e("ReferenceList", e.toString());
            return null;
        }
    }

    // the product data address; the setting pref_key_ref_data_base_url may point it at another server
    private String dataUrl(String productId) {
        // The product id plus ".txt" is appended to the base, so a custom base must end with a
        // slash.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_ref_data_base_url", "https://data.example/iap_data/") + productId + ".txt";
    }

    /**
     * Set by the parent on each view creation; until then, clicks and the shop button do nothing.
     */
    public void setNavigator(ContentNavigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Lets the list ask its host to show a fragment under a given toolbar title.
     */
    public interface ContentNavigator {
        void navigate(Fragment fragment, String title);
    }
}
