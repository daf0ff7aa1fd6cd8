package net.zennedor.android.staffview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.alnorex.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StaffViewTest {

    /** 360 px high: a staff space is 20 px and a note radius 10 px. */
    private static final int HEIGHT = 360;

    private StaffView hostStaff() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(net.zennedor.app.scarlettmusician.R.style.ThemeScarlett);
        controller.setup();
        StaffView staff = new StaffView(controller.get());
        controller.get().setContentView(staff, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, HEIGHT));
        idle();
        return staff;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<Note> notes(Note... notes) {
        return new ArrayList<>(Arrays.asList(notes));
    }

    /**
     * Draws the note group at position into a canvas that keeps the note heads, each as
     * "staff position@x", where x is the head's distance from the view's left edge.
     */
    private static List<String> drawnHeads(StaffView staff, int position) {
        RecyclerView list = staff.findViewById(R.id.notes_list);
        StaffNoteView noteView = (StaffNoteView) list.getLayoutManager().findViewByPosition(position);
        List<String> heads = new ArrayList<>();
        noteView.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                heads.add(Math.round((HEIGHT - cy) / radius - 1) + "@" + Math.round(cx));
            }
        });
        return heads;
    }

    @Test
    public void addedNotesSitOnTheirStaffPositionsWithChangedAccidentalsOnly() {
        StaffView staff = hostStaff();

        staff.showNotes(notes(new Note("C", 4), new Note("F#", 4)), 0);
        staff.showNotes(notes(new Note("F#", 4), new Note("A", 5)), 0);
        staff.addNote(new Note("F", 4));
        idle();

        assertEquals(3, staff.getNoteCount());
        // C4 is on the first ledger line below (position 11), F4 in the first space (14). The
        // ledger line moves the heads 5 px right, the sharp another 15 px.
        assertEquals(List.of("11@30", "14@30"), drawnHeads(staff, 0));
        // The F sharp repeats, so no accidental room; A5 (23) needs a ledger line above.
        assertEquals(List.of("14@15", "23@15"), drawnHeads(staff, 1));
        // F natural differs from the last F sharp, so it gets its accidental again.
        assertEquals(List.of("14@25"), drawnHeads(staff, 2));
    }

    @Test
    public void debouncedNotesWithinTheWindowJoinOneChordAndMarkAccidentalsAgainstEarlierChords() {
        StaffView staff = hostStaff();

        staff.showNotesDebounced(notes(new Note("F#", 4)), 0, 1000);
        staff.showNotesDebounced(notes(new Note("F#", 4), new Note("A", 4)), 0, 1050);
        idle();

        assertEquals(1, staff.getNoteCount());
        assertEquals(List.of("14@25", "16@25"), drawnHeads(staff, 0));

        staff.showNotesDebounced(notes(new Note("F#", 4), new Note("A", 4), new Note("C", 5)), 0, 1200);
        staff.showNotesDebounced(notes(new Note("F#", 4), new Note("A", 4), new Note("C", 5), new Note("E", 5)), 0, 1250);
        idle();
        assertEquals(2, staff.getNoteCount());
        // The replaced chord is marked against the first one, whose F sharp needs no repeating.
        assertEquals(List.of("14@10", "16@10", "18@10", "20@10"), drawnHeads(staff, 1));
    }

    @Test
    public void rootChangedDuringTheListLayoutIsShownAfterIt() {
        StaffView staff = hostStaff();
        staff.setRootColour(Color.RED);
        staff.showNotes(notes(new Note("C", 5)), -1);
        RecyclerView list = staff.findViewById(R.id.notes_list);
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Runs inside the list's layout pass.
                list.removeOnChildAttachStateChangeListener(this);
                staff.changeRootIndex(0, 0);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        idle();

        List<Integer> colours = new ArrayList<>();
        list.getLayoutManager().findViewByPosition(0).draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        assertEquals(List.of(Color.RED), colours);
    }

    @Test
    public void noteViewTakesAnEmptyGroup() {
        StaffNoteView noteView = new StaffNoteView(hostStaff().getContext());
        noteView.setNotes(new ArrayList<>());
        noteView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        // One staff space wide: no room for ledger lines, accidentals or displaced notes.
        assertEquals(20, noteView.getMeasuredWidth());
    }

    @Test
    public void offStaffGroupIsNotRememberedForTheNextDebouncedGroup() {
        StaffView staff = hostStaff();

        // C2 (MIDI 36) is below the staff's range and is not shown.
        staff.showNotesDebounced(notes(new Note("C", 2)), 0, 1000);
        staff.showNotesDebounced(notes(new Note("C", 2), new Note("E", 4)), 0, 1050);

        assertEquals(1, staff.getNoteCount());
    }
}
