/*
 * Supplies dialog content from a ViewProvider, asked for a new view on every buildContentView
 * call; without a provider the stored view field is returned.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.View;

public class CustomViewBuilder extends ContentDialogBuilder<CustomViewBuilder> {

    private View view;
    private ViewProvider viewProvider;

    public CustomViewBuilder(Context context) {
        super(context);
    }

    public CustomViewBuilder setViewProvider(ViewProvider viewProvider) {

        this.viewProvider = viewProvider;

        return this;
    }

    @Override
    public View buildContentView(Context context) {

        // A set provider takes precedence over the stored view.
        if (viewProvider != null) {
            return viewProvider.createView(context);
        }

        return view;
    }

    public interface ViewProvider {

        View createView(Context context);

    }

}
