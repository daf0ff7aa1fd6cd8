/*
 * Integer view ids that the dialog builders pass to findViewById and ConstraintSet.connect. A
 * lookup finds a view only when the constant equals the id that view has in the inflated layout;
 * otherwise findViewById returns null, and the casts and calls that follow fail.
 */
package app.ui.dialog;

/**
 * Final class with only static constants.
 */
public final class ViewIds {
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
    public static final int alignBounds = 2131361889;
    public static final int alignMargins = 2131361890;
    /**
     * MessageDialogBuilder gives this view full width, 1 pixel of height and no dimension ratio
     * inside the root's ConstraintSet.
     */
    public static final int area = 2131361896;
    public static final int async = 2131361897;
    public static final int barrier = 2131361901;
    public static final int blocking = 2131361904;
    public static final int bottom = 2131361906;
    public static final int buttonPanel = 2131361908;
    /**
     * ActionDialogBuilder casts this view to AppCompatTextView, so in dialog_picker it must be
     * that type.
     */
    public static final int button_cancel = 2131361910;
    /**
     * ActionDialogBuilder casts this view to AppCompatTextView, and both ActionDialogBuilder and
     * MessageDialogBuilder anchor the content's bottom to its top.
     */
    public static final int button_ok = 2131361912;
    public static final int chains = 2131361926;
    public static final int checkbox = 2131361927;
    public static final int chronometer = 2131361934;
    public static final int content = 2131361946;
    public static final int contentPanel = 2131361947;
    public static final int custom = 2131361950;
    public static final int customPanel = 2131361951;
    public static final int decor_content_parent = 2131361954;
    public static final int default_activity_button = 2131361955;
    public static final int dimensions = 2131361965;
    public static final int direct = 2131361966;
    public static final int edit_query = 2131361975;
    public static final int end = 2131361978;
    public static final int expand_activities_button = 2131361984;
    public static final int expanded_menu = 2131361985;
    public static final int forever = 2131361996;
    public static final int glide_custom_view_target_tag = 2131362001;
    public static final int gone = 2131362002;
    public static final int group_divider = 2131362003;
    public static final int home = 2131362006;
    public static final int horizontal = 2131362008;
    public static final int icon = 2131362009;
    public static final int icon_group = 2131362011;
    public static final int image = 2131362013;
    public static final int info = 2131362015;
    public static final int invisible = 2131362022;
    public static final int italic = 2131362023;
    public static final int left = 2131362042;
    public static final int line1 = 2131362047;
    public static final int line3 = 2131362048;
    public static final int list = 2131362054;
    public static final int listMode = 2131362055;
    public static final int list_item = 2131362056;
    public static final int message = 2131362063;
    public static final int multiply = 2131362113;
    public static final int none = 2131362128;
    public static final int normal = 2131362129;
    public static final int notification_background = 2131362137;
    public static final int notification_main_column = 2131362138;
    public static final int notification_main_column_container = 2131362139;
    public static final int packed = 2131362146;
    public static final int parent = 2131362148;
    public static final int parentPanel = 2131362149;
    public static final int percent = 2131362154;
    /**
     * NumberPickerBuilder casts this view from dialog_number_picker to NumberPicker and reads the
     * selection from it.
     */
    public static final int picker = 2131362159;
    public static final int progress_circular = 2131362169;
    public static final int progress_horizontal = 2131362170;
    public static final int radio = 2131362175;
    /**
     * RadioPickerBuilder adds one radio button per item to this group and checks the selected one
     * by id.
     */
    public static final int radio_group = 2131362176;
    public static final int right = 2131362188;
    public static final int right_icon = 2131362189;
    public static final int right_side = 2131362191;
    /**
     * Cast to ConstraintLayout in ActionDialogBuilder and MessageDialogBuilder; ConstraintSet
     * clone and applyTo run on it, and the content view is added to it.
     */
    public static final int root = 2131362193;
    public static final int screen = 2131362200;
    /**
     * Cast to ScrollView in RadioPickerBuilder, which scrolls it to the selected button after the
     * first layout.
     */
    public static final int scroll = 2131362201;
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
    /**
     * Its background takes the separator color, and the content's top is anchored to its bottom.
     */
    public static final int separator = 2131362223;
    public static final int shortcut = 2131362239;
    public static final int spacer = 2131362263;
    public static final int split_action_bar = 2131362267;
    public static final int spread = 2131362268;
    public static final int spread_inside = 2131362269;
    public static final int src_atop = 2131362270;
    public static final int src_in = 2131362271;
    public static final int src_over = 2131362272;
    public static final int standard = 2131362274;
    public static final int start = 2131362275;
    public static final int submenuarrow = 2131362283;
    public static final int submit_area = 2131362284;
    public static final int tabMode = 2131362290;
    public static final int tag_transition_group = 2131362297;
    public static final int tag_unhandled_key_event_manager = 2131362298;
    public static final int tag_unhandled_key_listeners = 2131362299;
    /**
     * MessageDialogBuilder looks this up in the inflated dialog_confirm view, not in the dialog,
     * so it must exist in that layout.
     */
    public static final int text = 2131362303;
    public static final int text2 = 2131362304;
    public static final int textSpacerNoButtons = 2131362306;
    public static final int textSpacerNoTitle = 2131362307;
    public static final int time = 2131362314;
    /**
     * ActionDialogBuilder sets this view's text, typeface, color and pixel size from the builder.
     */
    public static final int title = 2131362315;
    public static final int titleDividerNoCustom = 2131362316;
    public static final int title_template = 2131362317;
    public static final int top = 2131362322;
    public static final int topPanel = 2131362323;
    public static final int uniform = 2131362339;
    /**
     * NumberPickerBuilder casts this view to TextView and shows the units label in it when one is
     * set.
     */
    public static final int units = 2131362340;
    public static final int up = 2131362342;
    public static final int vertical = 2131362345;
    public static final int wrap = 2131362352;
    public static final int wrap_content = 2131362353;
}
