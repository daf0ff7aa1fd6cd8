/*
 * Binds ReferenceItem rows for a draggable list, each showing a title, a scrolling summary, a
 * rounded shadowed icon, a lock icon and a loading veil. Item indices serve as the stable ids the
 * drag library uses. A click maps the holder's id back to a position, so the selected item reaches
 * the ReferenceSelectListener, if one is set.
 */
package net.zennedor.app.scarlettmusician.referencechords;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.woxthebox.draglistview.DragItemAdapter;

import lib.android.common.transform.RoundedCornersTransformation;
import lib.android.common.transform.ShadowTransformation;

import java.util.ArrayList;

import net.zennedor.app.scarlettmusician.R;

class ReferenceListAdapter extends DragItemAdapter<ReferenceItem, ReferenceListAdapter.ReferenceViewHolder> {
    private boolean longPressDrag;
    private ReferenceSelectListener listener;

    /**
     * longPressDrag is stored for the holders, which pass it to the library when each one is
     * created.
     */
    ReferenceListAdapter(ArrayList<ReferenceItem> list, boolean longPressDrag) {
        super();
        this.longPressDrag = longPressDrag;
        setItemList(list);
    }

    @Override
    public long getUniqueItemId(int index) {
        // Each item's index is its id, and the click handler finds positions by this id, so two
        // items with the same index would resolve to the same row.
        return mItemList.get(index).getIndex();
    }

    void setOnItemClickListener(ReferenceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ReferenceViewHolder holder, int position) {
        // The base call binds the row's id into the holder, where onItemClicked later reads it as
        // mItemId.
        super.onBindViewHolder(holder, position);
        Context c = holder.iconView.getContext();
        holder.titleView.setText(mItemList.get(position).getTitle());
        holder.summaryView.setText(mItemList.get(position).getSummary());
        // This is a quarter of the ui_margin pixel size, truncated: 18 px gives 4.5, which is cast
        // to 4. The corners then get twice that, 8 px, and the shadow uses it for both radius and
        // offset.
        int borderWidth = (int) (holder.iconView.getResources().getDimensionPixelSize(R.dimen.ui_margin) / 4.);
        int borderColor = Color.argb(128, 0, 0, 0);
        ShadowTransformation shadow = new ShadowTransformation(c);
        shadow.setSides(7);
        shadow.setRadius(borderWidth);
        shadow.setOffset(borderWidth);
        shadow.setColor(borderColor);
        // Glide applies the transformations in order: it crops to the view, rounds the corners,
        // then draws the shadow around the rounded result.
        Glide.with(c).load(mItemList.get(position).getIconResId())
                .transition(DrawableTransitionOptions.withCrossFade())
                .transform(new MultiTransformation<>(
                        new CenterCrop(),
                        new RoundedCornersTransformation(borderWidth * 2),
                        shadow))
                .into(holder.iconView);
        // The row view carries its item as a tag.
        holder.itemView.setTag(mItemList.get(position));
        // lock icon
        if(mItemList.get(position).isAvailable())
            Glide.with(c).load(R.drawable.ic_lock)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.lockView);
        else
            Glide.with(c).clear(holder.lockView);

        // refresh loading anim state
        if(mItemList.get(position).isDownloading()) {
            // Rows whose item is downloading are covered by the veil and spinner, and every other
            // row hides both, because a recycled holder may still show them from an earlier item.
            holder.veilView.setVisibility(View.VISIBLE);
            holder.loaderView.setVisibility(View.VISIBLE);
        } else {
            holder.veilView.setVisibility(View.GONE);
            holder.loaderView.setVisibility(View.GONE);
        }
    }

    @Override
    public ReferenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_reference_list_item, parent, false);
        return new ReferenceViewHolder(v);
    }


    // holder class
    class ReferenceViewHolder extends DragItemAdapter.ViewHolder {
        TextView titleView, summaryView;
        AppCompatImageView iconView, lockView;
        View veilView;
        ProgressBar loaderView;

        ReferenceViewHolder(final View v) {
            // R.id.container is given to the library as the drag handle, and longPressDrag decides
            // whether dragging starts on a long press.
            super(v, R.id.container, longPressDrag);

            titleView = v.findViewById(R.id.title);
            summaryView = v.findViewById(R.id.summary);
            // TextView marquee scrolling only runs while the view is selected.
            summaryView.setSelected(true);
            iconView = v.findViewById(R.id.icon);
            lockView = v.findViewById(R.id.lock);
            veilView = v.findViewById(R.id.veil);
            loaderView = v.findViewById(R.id.loader);
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning false leaves long presses unconsumed by this holder.
            return false;
        }

        @Override
        public void onItemClicked(View view) {
            // Clicks are ignored until setOnItemClickListener supplies a listener.
            if(listener == null)
                return;
            // mItemId is the item id held by the library's view holder
            listener.onReferenceSelected(ReferenceListAdapter.this.getItemList().get(ReferenceListAdapter.this.getPositionForItemId(mItemId)));
        }
    }

    // listener for reference selection
    interface ReferenceSelectListener {
        /**
         * Receives the item of the clicked row.
         */
        void onReferenceSelected(ReferenceItem item);
    }
}
