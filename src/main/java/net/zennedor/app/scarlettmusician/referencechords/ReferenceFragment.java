/*
 * Hosts a child back stack for the reference section, with the list fragment as its bottom entry
 * and detail fragments pushed above it. The list calls showFragment through its navigator, and
 * each push sets the toolbar title and turns the nav icon from burger to back arrow. Back presses
 * and nav-icon clicks pop one entry at a time. When a pop leaves only the list, the icon animates
 * back and a back-stack listener restores the default title. The shown title survives recreation
 * through the saved state and pendingTitle, and page show/hide calls are forwarded to
 * PlaybackControl children only while attached.
 */
package net.zennedor.app.scarlettmusician.referencechords;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.zennedor.app.scarlettmusician.MainActivity;
import net.zennedor.app.scarlettmusician.PlaybackControl;
import net.zennedor.app.scarlettmusician.R;

public class ReferenceFragment extends Fragment implements PlaybackControl {
    /**
     * Changes only on a real transition, so repeated show or hide calls forward nothing.
     */
    private boolean shown = false;
    /**
     * Set in onAttach and cleared in onDetach; while false, shown still flips but nothing is
     * forwarded to children.
     */
    private boolean attached = false;

    private AppCompatImageView navIcon;
    private TextSwitcher titleSwitcher;
    /**
     * An empty value means no title was restored, and setupTitle then shows the default tab title.
     */
    private String pendingTitle = "";
    private FragmentManager.OnBackStackChangedListener backStackListener;

    private void setupNavIcon(View view) {
        navIcon = view.findViewById(R.id.mute_button);
        navIcon.setOnClickListener(v -> onNavClick());
        // A count above 1 means a detail sits above the list, e.g. after the view is recreated, so
        // the icon starts as the back arrow.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            navIcon.setImageResource(R.drawable.ic_drawer_arrow);
        } else {
            navIcon.setImageResource(R.drawable.ic_hamburger_menu);
        }
    }

    private void setupTitle(View view) {
        titleSwitcher = view.findViewById(R.id.title);
        if (pendingTitle.isEmpty()) {
            titleSwitcher.setText(getString(R.string.text_tab_reference));
        } else {
            titleSwitcher.setText(pendingTitle);
        }
        titleSwitcher.setInAnimation(getContext(), android.R.anim.fade_in);
        titleSwitcher.setOutAnimation(getContext(), android.R.anim.fade_out);
    }

    private void addBackStackListener() {
        // A count of 1 means only the list entry remains. This also fires for the list's own first
        // add, which sets the same default title.
        backStackListener = () -> {
            if (getChildFragmentManager().getBackStackEntryCount() == 1) {
                titleSwitcher.setText(getString(R.string.text_tab_reference));
            }
        };
        getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    private void onNavClick() {
        int stackSize = getChildFragmentManager().getBackStackEntryCount();
        // The count is read before the asynchronous pop, so 2 means the pop leaves only the list
        // and the icon must turn back into the burger.
        if (stackSize > 1) {
            getChildFragmentManager().popBackStack();
            if (stackSize == 2) {
                navIcon.setImageResource(R.drawable.anim_back_to_burger);
                // The cast expects the animated drawable just set to implement Animatable.
                Animatable anim = (Animatable) navIcon.getDrawable();
                anim.start();
            }
        } else {
            // At the list level the click opens the drawer instead; the cast expects the host
            // activity to be MainActivity.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).openDrawer();
            }
        }
    }

    // each view adds its own listener, so it is removed with the view
    @Override
    public void onDestroyView() {
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        attached = false;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reference, container, false);

        // The child manager keeps its fragments across view recreation, so the tag lookup stops a
        // second list from being added.
        Fragment child = getChildFragmentManager().findFragmentByTag("reference_list_child_fragment");
        if (child == null) {
            child = new ReferenceListFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.container, child, "reference_list_child_fragment");
            // Putting the list on the back stack makes count 1 mean list only. The pops here run
            // only above 1, so the list is never popped.
            transaction.addToBackStack("reference_list_child_fragment");
            transaction.commit();
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("bundle_key_toolbar_title")) {
                // Restores the toolbar text written by onSaveInstanceState, which setupTitle reads
                // below.
                pendingTitle = savedInstanceState.getCharSequence("bundle_key_toolbar_title").toString();
            }
        }

        ((ReferenceListFragment) child).setNavigator((fragment, title) -> showFragment(fragment, title));

        // The navigator is rebound above on every view creation, because a reused child still
        // holds a lambda from the previous view.
        addBackStackListener();
        setupNavIcon(view);
        setupTitle(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save toolbar text
        if (titleSwitcher != null) {
            // The text is read from the switcher's currently displayed child, so mid-animation it
            // is the newest title set.
            outState.putCharSequence("bundle_key_toolbar_title", ((AppCompatTextView) titleSwitcher.getCurrentView()).getText());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when one entry was popped, and false at the list level so the caller handles
     * back itself.
     */
    public boolean onBackPressed() {
        int stackSize = getChildFragmentManager().getBackStackEntryCount();
        if (stackSize > 1) {
            getChildFragmentManager().popBackStack();
            if (stackSize == 2) {
                navIcon.setImageResource(R.drawable.anim_back_to_burger);
                Animatable anim = (Animatable) navIcon.getDrawable();
                anim.start();
            }
            return true;
        }
        return false;
    }

    // detaches and re-attaches this fragment so that its view is recreated
    public void reattach() {
        // There is no manager while the fragment is not added, and then nothing is done.
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.detach(this);
        // commitNow makes the detach finish before the attach transaction is built; the attach
        // itself commits asynchronously.
        transaction.commitNow();
        transaction = manager.beginTransaction();
        transaction.attach(this);
        transaction.commit();
    }

    @Override
    public void onPageShown() {
        // Ignores a repeat show; the flag is set even when not attached, so a later hide still
        // pairs with it.
        if (shown) return;
        shown = true;
        if (!attached) return;
        // forward to the child fragments that implement the interface
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof PlaybackControl) {
                ((PlaybackControl) fragment).onPageShown();
            }
        }
    }

    @Override
    public void onPageHidden() {
        // Ignores a hide with no prior show, which keeps forwarded calls paired.
        if (!shown) return;
        shown = false;
        if (!attached) return;
        // forward to the child fragments that implement the interface
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof PlaybackControl) {
                ((PlaybackControl) fragment).onPageHidden();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        attached = true;
        super.onAttach(context);
    }

    // replace the current fragment with the given fragment.
    private void showFragment(Fragment fragment, String title) {
        // A null fragment is ignored, leaving the stack, title and icon unchanged.
        if (fragment == null)
            return;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Pushes slide in from the right, and pops slide the detail out to the right while the
        // list underneath stays put.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.stay, R.anim.stay, R.anim.slide_out_right);
        transaction.replace(R.id.container, fragment);
        // Each detail becomes its own entry, named by class, so the nav click and back press can
        // pop it.
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();

        // The title is set right away, even though the transaction commits later.
        titleSwitcher.setText(title);
        navIcon.setImageResource(R.drawable.anim_burger_to_back);
        Animatable anim = (Animatable) navIcon.getDrawable();
        anim.start();
    }
}
