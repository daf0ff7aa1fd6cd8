/*
 * Wraps RecyclerView so callers add plain objects tagged with a view type. The inner Adapter looks
 * up the ViewTypeHandler registered for that type, which creates the view and binds each item into
 * it. items and itemViewTypes are parallel lists kept the same length by every mutator, each of
 * which updates both before notifying the adapter. DirectionItemAnimator reads the direction and
 * interpolator fields at animation time, so a change applies to the next add or remove.
 */
package net.zennedor.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A RecyclerView with its own adapter: items go in with a view type, and each view type has a
 * handler that creates and binds its views.
 */
public class EasyRecyclerView extends RecyclerView {

    /*
        Creates and binds the views of one view type
     */
    public interface ViewTypeHandler
    {
        /**
         * Called once for each new view holder, so it must return a fresh view every time.
         */
        View createView();

        /*
            childViewsById holds every descendant of itemView that has an id
         */
        void bindView(View itemView, SparseArray<View> childViewsById, Object item);
    }

    private Adapter adapter;
    /**
     * A handler must be registered for a view type before the first item of that type is shown;
     * the adapter looks it up with no fallback.
     */
    private SparseArray<ViewTypeHandler> viewTypeHandlers = new SparseArray<>();
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<Integer> itemViewTypes = new ArrayList<>();

    /*
        Direction items come in from and leave to, in steps of 45 degrees counter-clockwise from
        the right (0 right, 2 up, 4 left, 6 down); -1 keeps the default fade
     */
    private int itemAddDirection = -1;
    private int itemRemoveDirection = -1;
    private Interpolator itemAddInterpolator;
    private Interpolator itemRemoveInterpolator;

    public EasyRecyclerView(Context context)
    {
        super(context);
        initialise();
    }

    public EasyRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialise();
    }

    public EasyRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialise();
    }

    /*
        Sets a fresh, empty adapter and the item animator
     */
    public void initialise()
    {
        // Clears the lists before the new adapter is set, so the fresh adapter starts empty and
        // the two lists stay aligned.
        items.clear();
        itemViewTypes.clear();
        adapter = new Adapter();
        setAdapter(adapter);
        setItemAnimator(new DirectionItemAnimator());
    }

    /*
        A span count of 1 gives a linear list, more gives a grid
     */
    public void configureLayout(int spanCount, int orientation, boolean reverseLayout, boolean stackFromEnd)
    {
        LinearLayoutManager layoutManager = spanCount > 1
                ? new GridLayoutManager(getContext(), spanCount, orientation, reverseLayout)
                : new ScarlettLayoutManager(getContext(), orientation, reverseLayout);
        layoutManager.setStackFromEnd(stackFromEnd);
        setLayoutManager(layoutManager);
    }

    public void addViewType(int viewType, ViewTypeHandler handler)
    {
        viewTypeHandlers.put(viewType, handler);
    }

    public void setItemAddDirection(int direction)
    {
        // Example: direction 1 is 45 degrees, so an added item starts about 0.71 of its width to
        // the right of its place and 0.71 of its height above it.
        itemAddDirection = direction;
    }

    public void setItemRemoveDirection(int direction)
    {
        itemRemoveDirection = direction;
    }

    public void setItemAddInterpolator(Interpolator interpolator)
    {
        itemAddInterpolator = interpolator;
    }

    public void setItemRemoveInterpolator(Interpolator interpolator)
    {
        itemRemoveInterpolator = interpolator;
    }

    public int getItemCount()
    {
        return items.size();
    }

    /*
        Null for a position out of range
     */
    public Object getItem(int position)
    {
        if (position < 0 || position >= items.size())
            return null;
        return items.get(position);
    }

    /*
        Appends the item
     */
    public void addItem(Object item, int viewType)
    {
        items.add(item);
        itemViewTypes.add(viewType);
        // Notifies only after both lists have grown, so the adapter reads a matching type for the
        // new position.
        adapter.notifyItemInserted(items.size() - 1);
    }

    public void setItem(Object item, int position, int viewType)
    {
        items.set(position, item);
        itemViewTypes.set(position, viewType);
        adapter.notifyItemChanged(position);
    }

    public void removeItem(int position)
    {
        items.remove(position);
        // position is an int, so ArrayList.remove(int) removes by index rather than searching for
        // an equal Integer.
        itemViewTypes.remove(position);
        adapter.notifyItemRemoved(position);
    }

    public void clearItems()
    {
        // Taken before clearing, so the removed range covers every item that was shown.
        int count = items.size();
        items.clear();
        itemViewTypes.clear();
        adapter.notifyItemRangeRemoved(0, count);
    }

    private static class Holder extends RecyclerView.ViewHolder
    {
        final SparseArray<View> childViewsById = new SparseArray<>();

        Holder(View itemView)
        {
            super(itemView);
            // The map is filled once, when the holder is created; descendants added to the item
            // view later are not in it, and of two views sharing an id the one visited last wins.
            findChildViews(itemView);
        }

        private void findChildViews(View view)
        {
            if (view.getId() != View.NO_ID)
                childViewsById.put(view.getId(), view);
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    findChildViews(((ViewGroup) view).getChildAt(i));
        }
    }

    private class Adapter extends RecyclerView.Adapter<Holder>
    {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // viewType comes from getItemViewType, so the handler is the one registered for the
            // bound item's type.
            return new Holder(viewTypeHandlers.get(viewType).createView());
        }

        @Override
        public void onBindViewHolder(Holder holder, int position)
        {
            viewTypeHandlers.get(itemViewTypes.get(position)).bindView(holder.itemView, holder.childViewsById, items.get(position));
        }

        @Override
        public int getItemViewType(int position)
        {
            return itemViewTypes.get(position);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }
    }

    /*
        Slides added items in from, and removed items out to, the set directions
     */
    private class DirectionItemAnimator extends DefaultItemAnimator
    {
        @Override
        public boolean animateAdd(RecyclerView.ViewHolder holder)
        {
            if (itemAddDirection < 0)
                return super.animateAdd(holder);
            View view = holder.itemView;
            // Puts the view at the offset first, then slides it back to its place.
            view.setTranslationX(offsetX(view, itemAddDirection));
            view.setTranslationY(offsetY(view, itemAddDirection));
            slide(holder, 0, 0, itemAddInterpolator, true);
            // The slide has already started, so false tells RecyclerView there is no pending
            // animation to run later.
            return false;
        }

        @Override
        public boolean animateRemove(RecyclerView.ViewHolder holder)
        {
            if (itemRemoveDirection < 0)
                return super.animateRemove(holder);
            View view = holder.itemView;
            slide(holder, offsetX(view, itemRemoveDirection), offsetY(view, itemRemoveDirection), itemRemoveInterpolator, false);
            return false;
        }

        private float offsetX(View view, int direction)
        {
            // Direction 0 gives +width (right) and 4 gives -width (left); 2 and 6 give 0.
            return (float) Math.cos(Math.toRadians(direction * 45)) * view.getWidth();
        }

        private float offsetY(View view, int direction)
        {
            // Negated because screen y grows downward: direction 2 gives -height, above the item,
            // and 6 gives +height.
            return (float) -Math.sin(Math.toRadians(direction * 45)) * view.getHeight();
        }

        private void slide(RecyclerView.ViewHolder holder, float toX, float toY, Interpolator interpolator, boolean add)
        {
            View view = holder.itemView;
            if (add)
                dispatchAddStarting(holder);
            else
                dispatchRemoveStarting(holder);
            view.animate().translationX(toX).translationY(toY).setInterpolator(interpolator)
                    .setDuration(add ? getAddDuration() : getRemoveDuration())
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // Clearing the listener keeps this callback from firing again when the
                            // view's single animator is reused for a later animation, such as
                            // after recycling.
                            view.animate().setListener(null);
                            // Resets the translation so a holder recycled after sliding out shows
                            // in place.
                            view.setTranslationX(0);
                            view.setTranslationY(0);
                            // The finished call pairs with the starting call made above and tells
                            // RecyclerView this holder's add or remove is done.
                            if (add)
                                dispatchAddFinished(holder);
                            else
                                dispatchRemoveFinished(holder);
                        }
                    }).start();
        }
    }
}
