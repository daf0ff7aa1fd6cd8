/*
 * Shows a shop list of only the reference products not yet owned, and lets the user open a
 * purchase dialog for one. onCreate creates the ownership map and registers for license results
 * and errors. onCreateView fills that map from the default preferences, writes it straight back in
 * encoded form, and builds the list from it. A click shows the veil, checks internet access, then
 * fetches the product's listing details and shows either a buy dialog or a coming-soon dialog. A
 * successful purchase result marks the product owned and rebuilds the list, which drops that row.
 */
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

import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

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
 * singleton in onCreate() and unregisters in onDestroy().
 */
public class ReferenceShopFragment extends Fragment implements LicenseManager.LicenseListener, LicenseManager.ErrorListener {
    /**
     * This is the same list instance as the adapter's items, and refreshProductList refills it in
     * place.
     */
    private ArrayList<ReferenceItem> products;
    /**
     * Maps each product id to an owned flag; refreshProductList needs an entry for every id in
     * ReferenceListFragment.productIds.
     */
    private HashMap<String, Boolean> ownedProducts;
    private DragListView dragListView;
    /**
     * veilView and loaderView are found in bindViews and toggled together by setLoading.
     */
    private View veilView;
    private ProgressBar loaderView;

    // cleanup
    @Override
    public void onDestroy() {
        // Removing both listeners pairs with the additions in onCreate(), so the singleton does not keep
        // calling back into this fragment after onDestroy().
        LicenseManager.getInstance(getContext()).removeLicenseListener(this);
        LicenseManager.getInstance(getContext()).removeErrorListener(this);
        super.onDestroy();
    }

    private void initDragList(View v) {
        dragListView = v.findViewById(R.id.drag_list_view);
        products = new ArrayList<>();
        dragListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // true is passed as longPressDrag, but dragging is switched off for the whole list below,
        // so rows only react to clicks.
        ReferenceListAdapter adapter = new ReferenceListAdapter(products, true);
        adapter.setOnItemClickListener(this::onReferenceClicked);
        dragListView.setAdapter(adapter, true);
        dragListView.setCanDragHorizontally(false);
        dragListView.setDragEnabled(false);
        dragListView.setLongClickable(false);

        // ownedProducts must already be loaded at this point, since the list is built from it.
        refreshProductList();
    }

    private void loadProductDetails(final String productId) {
        // make sure init
        if(!LicenseManager.getInstance(getContext()).getChecker().isInitialized()) {
            setLoading(false);
            return;
        }

        AsyncTaskBuilder loader = new AsyncTaskBuilder();
        loader.setThreadName("Product Details Retrieval Task");
        // The fetch runs as the builder's task, and its result reaches the callback as an Object,
        // hence the cast to SkuDetails below.
        loader.setTask(() -> LicenseManager.getInstance(getContext()).getChecker().getPurchaseListingDetails(productId));
        loader.setCallback(result -> {
            SkuDetails pi = (SkuDetails)result;
            if(pi == null) { setLoading(false); return; } // details could not be retrieved
            // A title like "Pack A (Store)" splits at the first "(" into "Pack A ", keeping the
            // trailing space; a title with no bracket is kept whole.
            String title = pi.title.split("\\(")[0]; // drop everything from the first bracket on
            String message = pi.description;
            // The fragment may have been detached while the fetch ran, and without a context no
            // dialog can be built.
            if(getContext() == null)
                return;

            CustomViewBuilder builder = new CustomViewBuilder(getContext());
            // Available products get a buy dialog whose OK text joins the buy label, " - " and the
            // price. Every other product gets a non-cancelable dialog with a fixed "Coming Soon!"
            // text.
            if(ReferenceListFragment.availableProducts.get(productId)) {
                builder.setViewProvider(ctx -> buildPromoView(productId, message, ctx));
                builder.setTitle(title);
                // Confirming starts a purchase only if the checker supports one-time purchases;
                // otherwise the error dialog is shown.
                builder
                        .setOkText(getString(R.string.ref_billing_buy) + " - " + pi.priceText)
                        .setCancelText(R.string.cancel)
                        .setCancelable(true)
                        .setOnConfirmListener(() -> {
                            // launch billing flow
                            if(LicenseManager.getInstance(getContext()).getChecker().isOneTimePurchaseSupported())
                                LicenseManager.getInstance(getContext()).getChecker().purchase(getActivity(), productId);
                            else
                                showPurchaseError();
                        });
            } else {
                builder.setViewProvider(ctx -> buildPromoView(productId, "Coming Soon!", ctx));
                builder.setTitle(title);
                builder
                        .setOkText(R.string.ok)
                        .setCancelable(false);
            }

            ThemeUtils.applyThemeStyle(builder, getContext());
            builder.show();
            // The spinner is hidden only after the dialog has been shown.
            setLoading(false);
        });
        loader.execute();
    }

    private void checkConnectionThenLoad(final String productId) {
        // check whether network is available
        setLoading(true);
        AsyncTaskBuilder task = new AsyncTaskBuilder();
        task.setThreadName("Internet Checker");
        // The cast picks the AsyncTaskBuilder.Task type for the method reference, and the callback
        // unboxes its result to a boolean.
        task.setTask((AsyncTaskBuilder.Task) ThemeUtils::hasInternetAccess);
        task.setCallback(result -> {
            if((boolean)result) {
                // available, load product details
                loadProductDetails(productId);
            } else {
                // no connection
                showPurchaseError();
                // This branch hides the spinner itself; on success, loadProductDetails hides it
                // when it finishes.
                setLoading(false);
            }
        });
        task.execute();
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
        // The preferences need an attached activity; when detached, the map is left as it was.
        if(getActivity() == null)
            return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // store states to hashmap
        for(String productId : ReferenceListFragment.productIds)
            ownedProducts.put(productId, ReferenceListFragment.loadEnabledState(productId, sp));
    }

    // writes the purchase states back to the default preferences
    @SuppressLint("ApplySharedPref")
    private void savePurchaseState() {
        // Each product id is stored under its own key, with its value encoded from the map by
        // ReferenceListFragment.encryptMapValue. commit writes synchronously, which is why the
        // ApplySharedPref lint warning is suppressed.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sp.edit();
        for(String productId : ReferenceListFragment.productIds)
            editor.putString(productId, ReferenceListFragment.encryptMapValue(ownedProducts, productId));
        editor.commit();
    }

    private void showPurchaseError() {
        // Returns without a dialog if the fragment is detached, since the builder needs a context.
        if(getContext() == null)
            return;

        MessageDialogBuilder errorDialog = new MessageDialogBuilder(getContext());
        errorDialog.setTitle(getContext().getString(R.string.ref_billing_error_title));
        errorDialog.setMessage(getContext().getString(R.string.ref_billing_error_message));
        errorDialog.setOkText(R.string.ok);
        ThemeUtils.applyThemeStyle(errorDialog, getContext());
        // show is posted to the UI thread so that callers on other threads can use this method;
        // without an activity no dialog appears.
        if(getActivity() != null)
            getActivity().runOnUiThread(errorDialog::show);
    }

    // rebuilds the list with the products that have not been purchased
    private void refreshProductList() {
        // Clearing and refilling in place keeps the list object the adapter holds.
        products.clear();

        // productIdByIndex maps an item index to a product id, and its inverse turns an unowned id
        // back into the index that createItem needs.
        for(String productId : ReferenceListFragment.productIds)
            if(!ownedProducts.get(productId))
                // product not previously purchased so add to list
                products.add(ReferenceListFragment.createItem(ReferenceListFragment.productIdByIndex.inverse().get(productId), getContext()));

        // The adapter must be notified after the list changes, or the rows keep showing stale
        // items.
        dragListView.getAdapter().notifyDataSetChanged();
    }

    // inflate layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reference_shop, container, false);
        // The states just read are written back under each product's key in encoded form before
        // the list is built. initDragList reads ownedProducts, so it must follow
        // loadPurchaseState.
        loadPurchaseState();
        savePurchaseState();
        MainActivity.configureBackground(view.findViewById(R.id.root)); // apply background
        initDragList(view);

        // bindViews runs after initDragList; setLoading is only used after a click, by which point
        // both views are bound.
        bindViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The map has to exist before onCreateView fills and reads it.
        ownedProducts = new HashMap<>();

        // link license checker
        LicenseManager.getInstance(getContext()).addLicenseListener(this);
        LicenseManager.getInstance(getContext()).addErrorListener(this);

        super.onCreate(savedInstanceState);
    }

    private void bindViews(View v) {
        veilView = v.findViewById(R.id.veil);
        loaderView = v.findViewById(R.id.loader);

        // veil consumes touches so they don't reach the views below
        veilView.setOnClickListener(v1 -> {

        });

        // Returning true consumes long presses as well.
        veilView.setOnLongClickListener(v1 -> {
            return true;
        });
    }

    private void onReferenceClicked(ReferenceItem item) {
        // This is the reverse of the lookup in refreshProductList: the clicked item's index gives
        // its product id.
        String productId = ReferenceListFragment.productIdByIndex.get(item.getIndex());
        checkConnectionThenLoad(productId);
    }

    private View buildPromoView(String productId, String message, Context c) {
        // The view is inflated without a parent because the dialog builder places it.
        View v = LayoutInflater.from(c).inflate(R.layout.layout_promo_dialog_content, null);
        AutoScrollImageView image = v.findViewById(R.id.image);
        TextView description = v.findViewById(R.id.text);

        // A local book drawable is set first, and Glide then loads the product's remote image,
        // named by its product id, into the same view.
        image.getImageView().setImageResource(R.drawable.ic_book);

        Glide.with(c).load("https://assets.example/iap_material/" + productId + ".png")
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(image.getImageView());
        image.setScrollDuration(20000);
        description.setText(message);

        return v;
    }

    @Override
    public void onLicenseResult(String productId, TransactionDetails response) {
        // check result
        PurchaseState resultType = response.purchaseInfo.purchaseData.purchaseState;

        // Only a successful purchase changes state; any other purchase state is ignored.
        if(resultType == PurchaseState.PurchasedSuccessfully) {
            ownedProducts.put(productId, true);
            refreshProductList(); // refresh item list so purchased item is removed
        }
    }

    @Override
    public void onError(int code, Throwable e) {
        // Every other code is logged with its number and shown to the user as the purchase error
        // dialog.
        if((code != 1) &&
           (code != 7)) {
            // codes 1 and 7 are not reported
            Log.e("Musician Shop", "Error in purchase. Code: " + code);
            showPurchaseError();
        }
    }
}
