package net.zennedor.app.scarlettmusician.referencechords;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragListView;

import e.b.a.a.a.f_2;
import e.b.a.a.a.h_2;
import e.b.a.a.a.i_2;

import app.ui.dialog.CustomViewBuilder;
import app.ui.dialog.MessageDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import net.zennedor.app.scarlettmusician.AsyncTaskBuilder;
import net.zennedor.app.scarlettmusician.AutoScrollImageView;
import net.zennedor.app.scarlettmusician.LicenseManager;
import net.zennedor.app.scarlettmusician.MainActivity;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;

/**
 * Shop screen that lists only the products not yet owned. It registers with the LicenseManager
 * singleton in c() and unregisters in T().
 */
public class ReferenceShopFragment extends Fragment implements LicenseManager.LicenseListener, LicenseManager.ErrorListener {
    private ArrayList<ReferenceItem> products;
    private HashMap<String, Boolean> ownedProducts;
    private DragListView dragListView;
    private View veilView;
    private ProgressBar loaderView;

    // cleanup
    @Override
    public void T() {
        // Removing both listeners pairs with the additions in c(), so the singleton does not keep
        // calling back into this fragment after T().
        LicenseManager.getInstance(p()).removeLicenseListener(this);
        LicenseManager.getInstance(p()).removeErrorListener(this);
        super.T();
    }

    private void initDragList(View v) {
        dragListView = v.findViewById(R.id.drag_list_view);
        products = new ArrayList<>();
        dragListView.setLayoutManager(new LinearLayoutManager(i()));
        ReferenceListAdapter adapter = new ReferenceListAdapter(products, true);
        adapter.setOnItemClickListener(this::onReferenceClicked);
        dragListView.a(adapter, true);
        dragListView.setCanDragHorizontally(false);
        // Dragging and long clicks are disabled, so the list only responds to taps.
        dragListView.setDragEnabled(false);
        dragListView.setLongClickable(false);

        refreshProductList();
    }

    private void loadProductDetails(final String productId) {
        // make sure init
        if(!LicenseManager.getInstance(p()).getChecker().d()) {
            // Clears the veil that checkConnectionThenLoad showed before returning early.
            setLoading(false);
            return;
        }

        AsyncTaskBuilder loader = new AsyncTaskBuilder();
        loader.setThreadName("Product Details Retrieval Task");
        loader.setTask(() -> LicenseManager.getInstance(p()).getChecker().a(productId));
        loader.setCallback(result -> {
            h_2 pi = (h_2)result;
            if(pi == null) { setLoading(false); return; } // details could not be retrieved
            // For example, "Chord Pack (App)" becomes "Chord Pack ", with the trailing space kept.
            // A title with no bracket is kept whole.
            String title = pi.c.split("\\(")[0]; // drop everything from the first bracket on
            String message = pi.d;
            // The fragment may have been detached while the task ran. No dialog can be built
            // without a context.
            if(p() == null)
                return;

            CustomViewBuilder builder = new CustomViewBuilder(p());
            // productId must be a key in availableProducts, because a missing key unboxes null and
            // throws.
            if(ReferenceListFragment.availableProducts.get(productId)) {
                builder.setViewProvider(ctx -> buildPromoView(productId, message, ctx));
                builder.setTitle(title);
                builder
                        .setPositiveText(a(R.string.ref_billing_buy) + " - " + pi.p)
                        .setNegativeTextRes(R.string.cancel)
                        .setCancelable(true)
                        .setOnPositiveClick(() -> {
                            // launch billing flow
                            if(LicenseManager.getInstance(p()).getChecker().e())
                                LicenseManager.getInstance(p()).getChecker().a(i(), productId);
                            else
                                showPurchaseError();
                        });
            } else {
                // Unavailable products get a fixed message and a dialog with only an OK button
                // that cannot be cancelled.
                builder.setViewProvider(ctx -> buildPromoView(productId, "Coming Soon!", ctx));
                builder.setTitle(title);
                builder
                        .setPositiveTextRes(R.string.ok)
                        .setCancelable(false);
            }

            ThemeUtils.applyTheme(builder, p());
            builder.show();
            // The veil is cleared only after the dialog is shown, so the list cannot be tapped
            // again in between.
            setLoading(false);
        });
        loader.execute2();
    }

    private void checkConnectionThenLoad(final String productId) {
        // check whether network is available
        setLoading(true);
        AsyncTaskBuilder task = new AsyncTaskBuilder();
        task.setThreadName("Internet Checker");
        task.setTask((AsyncTaskBuilder.Task) ThemeUtils::isInternetAvailable);
        task.setCallback(result -> {
            if((boolean)result) {
                // available, load product details
                loadProductDetails(productId);
            } else {
                // no connection
                showPurchaseError();
                setLoading(false);
            }
        });
        task.execute2();
    }

    private void setLoading(boolean loading) {
        if(loading) {
            veilView.setVisibility(View.VISIBLE);
            loaderView.setVisibility(View.VISIBLE);
        } else {
            veilView.setVisibility(View.GONE);
            loaderView.setVisibility(View.GONE);
        }
    }

    private void loadPurchaseState() {
        if(i() == null)
            return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(i().getApplicationContext());
        // store states to hashmap
        for(String productId : ReferenceListFragment.productIds)
            ownedProducts.put(productId, ReferenceListFragment.loadEnabledState(productId, sp));
    }

    // writes the purchase states back to the default preferences
    @SuppressLint("ApplySharedPref")
    private void savePurchaseState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(p());
        SharedPreferences.Editor editor = sp.edit();
        for(String productId : ReferenceListFragment.productIds)
            editor.putString(productId, ReferenceListFragment.decryptMapValue(ownedProducts, productId));
        // commit() writes synchronously and returns only once the values are stored, which is why
        // the ApplySharedPref lint check is suppressed.
        editor.commit();
    }

    private void showPurchaseError() {
        if(p() == null)
            return;

        MessageDialogBuilder errorDialog = new MessageDialogBuilder(p());
        errorDialog.setTitle(p().getString(R.string.ref_billing_error_title));
        errorDialog.setMessage(p().getString(R.string.ref_billing_error_message));
        errorDialog.setPositiveTextRes(R.string.ok);
        ThemeUtils.applyTheme(errorDialog, p());
        if(i() != null)
            i().runOnUiThread(errorDialog::show);
    }

    // rebuilds the list with the products that have not been purchased
    private void refreshProductList() {
        products.clear();

        // Every id in productIds needs an entry in ownedProducts, because a missing entry unboxes
        // null and throws.
        for(String productId : ReferenceListFragment.productIds)
            if(!ownedProducts.get(productId))
                // product not previously purchased so add to list
                products.add(ReferenceListFragment.createItem(ReferenceListFragment.productIdByIndex.c().get(productId), p()));

        dragListView.getAdapter().d();
    }

    // inflate layout
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reference_shop, container, false);
        // The purchase states must be loaded before initDragList, which calls refreshProductList
        // and reads ownedProducts.
        loadPurchaseState();
        savePurchaseState();
        MainActivity.configureBackground(view.findViewById(R.id.root)); // apply background
        initDragList(view);

        // veilView and loaderView stay null until this call, so setLoading must not be reached
        // earlier.
        bindViews(view);
        return view;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        // The map must exist before loadPurchaseState fills it.
        ownedProducts = new HashMap<>();

        // link license checker
        LicenseManager.getInstance(p()).addLicenseListener(this);
        LicenseManager.getInstance(p()).addErrorListener(this);

        super.c(savedInstanceState);
    }

    private void bindViews(View v) {
        veilView = v.findViewById(R.id.veil);
        loaderView = v.findViewById(R.id.loader);

        // veil consumes touches so they don't reach the views below
        veilView.setOnClickListener(v1 -> {

        });

        // Returning true consumes the long click so it does not reach the list under the veil.
        veilView.setOnLongClickListener(v1 -> {
            return true;
        });
    }

    private void onReferenceClicked(ReferenceItem item) {
        String productId = ReferenceListFragment.productIdByIndex.get(item.getId());
        checkConnectionThenLoad(productId);
    }

    private View buildPromoView(String productId, String message, Context c) {
        // Inflated with no parent, because the dialog builder provides the container.
        View v = LayoutInflater.from(c).inflate(R.layout.layout_promo_dialog_content, null);
        AutoScrollImageView image = (AutoScrollImageView)v.findViewById(R.id.image);
        TextView description = v.findViewById(R.id.text);

        image.getImageView().setImageResource(R.drawable.ic_book);

        // Each product's promo image file is named after its product id.
        e.c.a.c_2.e(c).a("https://assets.example/iap_material/" + productId + ".png")
                .a(com.bumptech.glide.load.q.e.c_2.c())
                .a(image.getImageView());
        // 20000 ms, so one scroll pass over the image takes 20 seconds.
        image.setScrollDuration(20000);
        description.setText(message);

        return v;
    }

    @Override
    public void onLicenseResult(String productId, i_2 response) {
        // check result
        f_2 resultType = response.f.d.f;

        if(resultType == f_2.PurchasedSuccessfully) {
            // This updates the in-memory state only, since savePurchaseState is not called here.
            ownedProducts.put(productId, true);
            refreshProductList(); // refresh item list so purchased item is removed
        }
    }

    @Override
    public void onError(int code, Throwable e) {
        if((code != 1) &&
           (code != 7)) {
            // codes 1 and 7 are not reported
            Log.e("Musician Shop", "Error in purchase. Code: " + code);
            showPurchaseError();
        }
    }
}
