package app.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ScrollView;

import androidx.gridlayout.widget.GridLayout;

import java.util.ArrayList;

/**
 * Builds a dialog that lets the user pick one of several items laid out in a grid. Each cell is
 * made by the item view factory; the tapped cell is marked with the highlight colour and its index
 * is passed to the selection listener on OK.
 */
public class GridPickerBuilder extends ActionDialogBuilder<GridPickerBuilder> {

    private CharSequence[] items;
    private int columnCount = 1;
    /**
     * -1 when nothing is selected.
     */
    private int selectedIndex = -1;
    private int highlightColour = Color.BLACK;
    private ItemViewFactory itemViewFactory;
    private ArrayList<View> itemViews;

    public GridPickerBuilder(Context context) {
        super(context);
    }

    public GridPickerBuilder setColumnCount(int columnCount) {

        this.columnCount = columnCount;

        return this;
    }

    public GridPickerBuilder setItems(CharSequence[] items) {

        this.items = items;

        return this;
    }

    public GridPickerBuilder setSelectedIndex(int selectedIndex) {

        this.selectedIndex = selectedIndex;

        return this;
    }

    public GridPickerBuilder setHighlightColour(int highlightColour) {

        this.highlightColour = highlightColour;

        return this;
    }

    public GridPickerBuilder setItemViewFactory(ItemViewFactory itemViewFactory) {

        this.itemViewFactory = itemViewFactory;

        return this;
    }

    @Override
    public int getSelectedValue() {
        return selectedIndex;
    }

    @Override
    public View createContentView(Context context) {

        ScrollView scrollView = new ScrollView(context);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(columnCount);

        itemViews = new ArrayList<>();

        for (CharSequence item : items) {

            View itemView = itemViewFactory.create(item.toString());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = itemViews.indexOf(v);
                    markSelection();
                }
            });

            grid.addView(itemView);

            itemViews.add(itemView);
        }

        markSelection();

        scrollView.addView(grid);

        return scrollView;
    }

    private void markSelection() {
        for (int i = 0; i < itemViews.size(); i++) {
            // A translucent wash of the highlight colour, so a label in the same colour stays readable.
            itemViews.get(i).setBackgroundColor(i == selectedIndex ? (highlightColour & 0x00FFFFFF) | 0x40000000 : Color.TRANSPARENT);
        }
    }

    public interface ItemViewFactory {

        View create(String item);

    }

}
