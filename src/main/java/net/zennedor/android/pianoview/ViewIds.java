/*
 * Holds the integer ids the piano views pass to findViewById: PianoView finds its twelve key views
 * with key_1 to key_12, and PianoKeyView finds three sub-keys with sub_key_1 to sub_key_3. Those
 * fifteen fields are assigned in the static initializer, while every other field has an
 * initializer and is a compile-time constant. A lookup only succeeds when the value here equals
 * the id given to a view in the inflated layout.
 */
package net.zennedor.android.pianoview;

/**
 * Only static fields, none of which can change after class initialization.
 */
public final class ViewIds
{
    /**
     * Declared without a value so the static block sets them; unlike the constants further down,
     * these are not constant expressions, so they cannot serve as switch case labels and readers
     * fetch them at run time. PianoView.initView adds key_1 to key_12 in that order, so list index
     * 0 is key_1 and index 11 is key_12; that index is the semitone added to the MIDI note, e.g.
     * key_2 at index 1, octave offset 0 and lowestOctave 4 gives 12 + 4 * 12 + 1 = 61.
     */
    public static final int key_1;
    public static final int key_2;
    public static final int key_3;
    public static final int key_4;
    public static final int key_5;
    public static final int key_6;
    public static final int key_7;
    public static final int key_8;
    public static final int key_9;
    public static final int key_10;
    public static final int key_11;
    public static final int key_12;

    /**
     * setLayoutResource looks these up in order, giving sub-key indices 0, 1 and 2; PianoKeyView
     * passes that index to KeyListener and PianoView treats it as the octave offset, so with a
     * non-zero octaveDirection index 0 becomes 2 - 0 = 2 octaves above lowestOctave.
     */
    public static final int sub_key_1;
    public static final int sub_key_2;
    public static final int sub_key_3;

    /**
     * From here on each field is a compile-time constant, so a class that reads one keeps the
     * copied value until that class is recompiled; changing a value here alone does not update
     * such readers.
     */
    public static final int top = 2131362322;

    public static final int right_space = 2131362192;

    public static final int left_space = 2131362043;

    public static final int mid_space = 2131362083;

    public static final int spread = 2131362268;

    public static final int spread_inside = 2131362269;

    public static final int packed = 2131362146;

    public static final int parent = 2131362148;

    public static final int percent = 2131362154;

    public static final int space_1 = 2131362260;

    public static final int space_2 = 2131362261;

    public static final int space_3 = 2131362262;

    public static final int wrap = 2131362352;

    public static final int accessibility_custom_action_0 = 2131361833;

    public static final int accessibility_custom_action_1 = 2131361834;

    public static final int accessibility_custom_action_10 = 2131361835;

    public static final int accessibility_custom_action_11 = 2131361836;

    public static final int accessibility_custom_action_12 = 2131361837;

    public static final int accessibility_custom_action_13 = 2131361838;

    public static final int accessibility_custom_action_14 = 2131361839;

    public static final int accessibility_custom_action_15 = 2131361840;

    public static final int accessibility_custom_action_16 = 2131361841;

    public static final int accessibility_custom_action_17 = 2131361842;

    public static final int accessibility_custom_action_18 = 2131361843;

    public static final int accessibility_custom_action_19 = 2131361844;

    public static final int accessibility_custom_action_2 = 2131361845;

    public static final int accessibility_custom_action_20 = 2131361846;

    public static final int accessibility_custom_action_21 = 2131361847;

    public static final int accessibility_custom_action_22 = 2131361848;

    public static final int accessibility_custom_action_23 = 2131361849;

    public static final int accessibility_custom_action_24 = 2131361850;

    public static final int accessibility_custom_action_25 = 2131361851;

    public static final int accessibility_custom_action_26 = 2131361852;

    public static final int accessibility_custom_action_27 = 2131361853;

    public static final int accessibility_custom_action_28 = 2131361854;

    public static final int accessibility_custom_action_29 = 2131361855;

    public static final int accessibility_custom_action_3 = 2131361856;

    public static final int accessibility_custom_action_30 = 2131361857;

    public static final int accessibility_custom_action_31 = 2131361858;

    public static final int accessibility_custom_action_4 = 2131361859;

    public static final int accessibility_custom_action_5 = 2131361860;

    public static final int accessibility_custom_action_6 = 2131361861;

    public static final int accessibility_custom_action_7 = 2131361862;

    public static final int accessibility_custom_action_8 = 2131361863;

    public static final int accessibility_custom_action_9 = 2131361864;

    public static final int accessibility_action_clickable_span = 2131361832;

    public static final int action_bar = 2131361867;

    public static final int action_bar_activity_content = 2131361868;

    public static final int action_bar_container = 2131361869;

    public static final int action_bar_root = 2131361870;

    public static final int action_bar_spinner = 2131361871;

    public static final int action_bar_subtitle = 2131361872;

    public static final int action_bar_title = 2131361873;

    public static final int action_container = 2131361874;

    public static final int action_context_bar = 2131361875;

    public static final int action_divider = 2131361876;

    public static final int action_image = 2131361877;

    public static final int action_menu_divider = 2131361878;

    public static final int action_menu_presenter = 2131361879;

    public static final int action_mode_bar = 2131361880;

    public static final int action_mode_bar_stub = 2131361881;

    public static final int action_mode_close_button = 2131361882;

    public static final int action_text = 2131361883;

    public static final int actions = 2131361884;

    public static final int activity_chooser_view_content = 2131361885;

    public static final int add = 2131361886;

    public static final int alertTitle = 2131361888;

    public static final int async = 2131361897;

    public static final int blocking = 2131361904;

    public static final int bottom = 2131361906;

    public static final int buttonPanel = 2131361908;

    public static final int checkbox = 2131361927;

    public static final int checked = 2131361928;

    public static final int chronometer = 2131361934;

    public static final int content = 2131361946;

    public static final int contentPanel = 2131361947;

    public static final int custom = 2131361950;

    public static final int customPanel = 2131361951;

    public static final int decor_content_parent = 2131361954;

    public static final int default_activity_button = 2131361955;

    public static final int dialog_button = 2131361964;

    public static final int edit_query = 2131361975;

    public static final int end = 2131361978;

    public static final int expand_activities_button = 2131361984;

    public static final int expanded_menu = 2131361985;

    public static final int forever = 2131361996;

    public static final int gone = 2131362002;

    public static final int group_divider = 2131362003;

    public static final int home = 2131362006;

    public static final int icon = 2131362009;

    public static final int icon_group = 2131362011;

    public static final int image = 2131362013;

    public static final int info = 2131362015;

    public static final int invisible = 2131362022;

    public static final int italic = 2131362023;

    public static final int left = 2131362042;

    public static final int line1 = 2131362047;

    public static final int line3 = 2131362048;

    public static final int listMode = 2131362055;

    public static final int list_item = 2131362056;

    public static final int message = 2131362063;

    public static final int multiply = 2131362113;

    public static final int none = 2131362128;

    public static final int normal = 2131362129;

    public static final int notification_background = 2131362137;

    public static final int notification_main_column = 2131362138;

    public static final int notification_main_column_container = 2131362139;

    public static final int off = 2131362143;

    public static final int on = 2131362144;

    public static final int parentPanel = 2131362149;

    public static final int progress_circular = 2131362169;

    public static final int progress_horizontal = 2131362170;

    public static final int radio = 2131362175;

    public static final int right = 2131362188;

    public static final int right_icon = 2131362189;

    public static final int right_side = 2131362191;

    public static final int screen = 2131362200;

    public static final int scrollIndicatorDown = 2131362202;

    public static final int scrollIndicatorUp = 2131362203;

    public static final int scrollView = 2131362204;

    public static final int search_badge = 2131362208;

    public static final int search_bar = 2131362209;

    public static final int search_button = 2131362210;

    public static final int search_close_btn = 2131362211;

    public static final int search_edit_frame = 2131362212;

    public static final int search_go_btn = 2131362213;

    public static final int search_mag_icon = 2131362214;

    public static final int search_plate = 2131362215;

    public static final int search_src_text = 2131362216;

    public static final int search_voice_btn = 2131362217;

    public static final int select_dialog_listview = 2131362220;

    public static final int shortcut = 2131362239;

    public static final int spacer = 2131362263;

    public static final int split_action_bar = 2131362267;

    public static final int src_atop = 2131362270;

    public static final int src_in = 2131362271;

    public static final int src_over = 2131362272;

    public static final int start = 2131362275;

    public static final int submenuarrow = 2131362283;

    public static final int submit_area = 2131362284;

    public static final int tabMode = 2131362290;

    public static final int tag_accessibility_actions = 2131362292;

    public static final int tag_accessibility_clickable_spans = 2131362293;

    public static final int tag_accessibility_heading = 2131362294;

    public static final int tag_accessibility_pane_title = 2131362295;

    public static final int tag_screen_reader_focusable = 2131362296;

    public static final int tag_transition_group = 2131362297;

    public static final int tag_unhandled_key_event_manager = 2131362298;

    public static final int tag_unhandled_key_listeners = 2131362299;

    public static final int text = 2131362303;

    public static final int text2 = 2131362304;

    public static final int textSpacerNoButtons = 2131362306;

    public static final int textSpacerNoTitle = 2131362307;

    public static final int time = 2131362314;

    public static final int title = 2131362315;

    public static final int titleDividerNoCustom = 2131362316;

    public static final int title_template = 2131362317;

    public static final int topPanel = 2131362323;

    public static final int unchecked = 2131362338;

    public static final int uniform = 2131362339;

    public static final int up = 2131362342;

    public static final int wrap_content = 2131362353;

    public static final int view_area = 2131362346;

    /**
     * Runs once when ViewIds is first initialized, before any reader sees key_1 to key_12 or
     * sub_key_1 to sub_key_3; as blank finals each must be assigned exactly once here or the class
     * does not compile.
     */
    static
    {
        // The assignments run in name order, not number order, so key_10 to key_12 take the values
        // between key_1 and key_2; code must not assume key_2 equals key_1 plus one.
        key_1 = 2131362025;
        key_10 = 2131362026;
        key_11 = 2131362027;
        key_12 = 2131362028;
        key_2 = 2131362029;
        key_3 = 2131362030;
        key_4 = 2131362031;
        key_5 = 2131362032;
        key_6 = 2131362033;
        key_7 = 2131362034;
        key_8 = 2131362035;
        key_9 = 2131362036;
        // The three sub-key values are consecutive, but the shown lookups name each field directly
        // and do not rely on that.
        sub_key_1 = 2131362280;
        sub_key_2 = 2131362281;
        sub_key_3 = 2131362282;
    }
}
