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
    private boolean resumed = false;
    private boolean attached = false;

    private AppCompatImageView navIcon;
    private TextSwitcher titleSwitcher;
    private String pendingTitle = "";

    private void setupNavIcon(View view) {
        navIcon = view.findViewById(R.id.mute_button);
        navIcon.setOnClickListener(v -> onNavClick());
        if (o().b() > 1) {
            navIcon.setImageResource(R.drawable.ic_drawer_arrow);
        } else {
            navIcon.setImageResource(R.drawable.ic_hamburger_menu);
        }
    }

    private void setupTitle(View view) {
        titleSwitcher = view.findViewById(R.id.title);
        if (pendingTitle.isEmpty()) {
            titleSwitcher.setText(a(R.string.text_tab_reference));
        } else {
            titleSwitcher.setText(pendingTitle);
        }
        titleSwitcher.setInAnimation(p(), android.R.anim.fade_in);
        titleSwitcher.setOutAnimation(p(), android.R.anim.fade_out);
    }

    private void addBackStackListener() {
        o().a(() -> {
            if (o().b() == 1) {
                titleSwitcher.setText(a(R.string.text_tab_reference));
            }
        });
    }

    private void onNavClick() {
        int stackSize = o().b();
        if (stackSize > 1) {
            o().e();
            if (stackSize == 2) {
                navIcon.setImageResource(R.drawable.anim_back_to_burger);
                Animatable anim = (Animatable) navIcon.getDrawable();
                anim.start();
            }
        } else {
            if (i() != null) {
                ((MainActivity) i()).openDrawer();
            }
        }
    }

    @Override
    public void W() {
        attached = false;
        super.W();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reference, container, false);

        Fragment child = o().a("reference_list_child_fragment");
        if (child == null) {
            child = new ReferenceListFragment();
            FragmentTransaction transaction = o().a();
            transaction.a(R.id.container, child, "reference_list_child_fragment");
            transaction.a("reference_list_child_fragment");
            transaction.a();
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("bundle_key_toolbar_title")) {
                pendingTitle = savedInstanceState.getCharSequence("bundle_key_toolbar_title").toString();
            }
        }

        ((ReferenceListFragment) child).setNavigator((fragment, title) -> showFragment(fragment, title));

        addBackStackListener();
        setupNavIcon(view);
        setupTitle(view);

        return view;
    }

    @Override
    public void e(Bundle outState) {
        // save toolbar text
        if (titleSwitcher != null) {
            outState.putCharSequence("bundle_key_toolbar_title", ((AppCompatTextView) titleSwitcher.getCurrentView()).getText());
        }

        super.e(outState);
    }

    public boolean onBackPressed() {
        int stackSize = o().b();
        if (stackSize > 1) {
            o().e();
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
        FragmentManager manager = u();
        if (manager == null) {
            return;
        }
        FragmentTransaction transaction = manager.a();
        transaction.b(this);
        transaction.a(this);
        transaction.a();
    }

    @Override
    public void onResumed() {
        if (resumed) return;
        resumed = true;
        if (!attached) return;
        // forward to the child fragments that implement the interface
        for (Fragment fragment : o().d()) {
            if (fragment instanceof PlaybackControl) {
                ((PlaybackControl) fragment).onResumed();
            }
        }
    }

    @Override
    public void onPaused() {
        if (!resumed) return;
        resumed = false;
        if (!attached) return;
        // forward to the child fragments that implement the interface
        for (Fragment fragment : o().d()) {
            if (fragment instanceof PlaybackControl) {
                ((PlaybackControl) fragment).onPaused();
            }
        }
    }

    @Override
    public void a(Context context) {
        attached = true;
        super.a(context);
    }

    // replace the current fragment with the given fragment.
    private void showFragment(Fragment fragment, String title) {
        if (fragment == null)
            return;
        FragmentTransaction transaction = o().a();
        transaction.a(R.anim.slide_in_right, R.anim.stay, R.anim.stay, R.anim.slide_out_right);
        transaction.a(R.id.container, fragment);
        transaction.a(fragment.getClass().getName());
        transaction.a();

        titleSwitcher.setText(title);
        navIcon.setImageResource(R.drawable.anim_burger_to_back);
        Animatable anim = (Animatable) navIcon.getDrawable();
        anim.start();
    }
}
