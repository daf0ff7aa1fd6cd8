/*
 * Holds view ids as public static final int constants, one per name, in a class with no other
 * members. Each initializer is a constant expression, so the Java compiler copies the value into
 * every class that reads it; a changed value reaches those callers only after they are recompiled
 * too. Values rise strictly from the first entry to the last, so no two are equal, but the
 * sequence has gaps.
 */
package net.zennedor.android.widget;

/*
 *  Resource ids of views.
 */
public final class ViewIds {
    /**
     * Each value is an int, the type that View.setId and View.findViewById take. Names are sorted
     * in character-code order, where uppercase letters and digits come before the underscore and
     * the underscore comes before lowercase letters. So action0 comes before action_bar, listMode
     * before list_item, and parentPanel before parent_matrix. The values rise in that same order,
     * so an entry placed by name also falls into value order.
     */
    public static final int action0 = 0x7f0a004a;
    public static final int action_bar = 0x7f0a004b;
    public static final int action_bar_activity_content = 0x7f0a004c;
    public static final int action_bar_container = 0x7f0a004d;
    public static final int action_bar_root = 0x7f0a004e;
    public static final int action_bar_spinner = 0x7f0a004f;
    public static final int action_bar_subtitle = 0x7f0a0050;
    public static final int action_bar_title = 0x7f0a0051;
    public static final int action_container = 0x7f0a0052;
    public static final int action_context_bar = 0x7f0a0053;
    public static final int action_divider = 0x7f0a0054;
    public static final int action_image = 0x7f0a0055;
    public static final int action_menu_divider = 0x7f0a0056;
    public static final int action_menu_presenter = 0x7f0a0057;
    public static final int action_mode_bar = 0x7f0a0058;
    public static final int action_mode_bar_stub = 0x7f0a0059;
    public static final int action_mode_close_button = 0x7f0a005a;
    public static final int action_text = 0x7f0a005b;
    public static final int actions = 0x7f0a005c;
    public static final int activity_chooser_view_content = 0x7f0a005d;
    public static final int add = 0x7f0a005e;
    /**
     * The value directly before this one is skipped, so the position of an entry in the list
     * cannot be turned into its value by counting from the first.
     */
    public static final int alertTitle = 0x7f0a0060;
    public static final int anti_clockwise = 0x7f0a0065;
    public static final int async = 0x7f0a0069;
    public static final int auto = 0x7f0a006a;
    public static final int blocking = 0x7f0a0070;
    public static final int bottom = 0x7f0a0072;
    public static final int buttonPanel = 0x7f0a0074;
    public static final int cancel_action = 0x7f0a007e;
    public static final int center = 0x7f0a0081;
    public static final int checkbox = 0x7f0a0087;
    public static final int chronometer = 0x7f0a008e;
    public static final int clockwise = 0x7f0a0094;
    public static final int collapsing = 0x7f0a0097;
    public static final int container = 0x7f0a0099;
    public static final int content = 0x7f0a009a;
    public static final int contentPanel = 0x7f0a009b;
    public static final int coordinator = 0x7f0a009d;
    public static final int custom = 0x7f0a009e;
    public static final int customPanel = 0x7f0a009f;
    public static final int decor_content_parent = 0x7f0a00a2;
    public static final int default_activity_button = 0x7f0a00a3;
    public static final int design_bottom_sheet = 0x7f0a00a6;
    public static final int design_menu_item_action_area = 0x7f0a00a7;
    public static final int design_menu_item_action_area_stub = 0x7f0a00a8;
    public static final int design_menu_item_text = 0x7f0a00a9;
    public static final int design_navigation_view = 0x7f0a00aa;
    public static final int edit_query = 0x7f0a00b7;
    public static final int end = 0x7f0a00ba;
    public static final int end_padder = 0x7f0a00bb;
    public static final int expand_activities_button = 0x7f0a00c0;
    public static final int expanded_menu = 0x7f0a00c1;
    public static final int fill = 0x7f0a00c4;
    public static final int filled = 0x7f0a00c7;
    public static final int fixed = 0x7f0a00ca;
    public static final int forever = 0x7f0a00cc;
    public static final int ghost_view = 0x7f0a00cf;
    public static final int group_divider = 0x7f0a00d3;
    public static final int home = 0x7f0a00d6;
    public static final int icon = 0x7f0a00d9;
    public static final int icon_group = 0x7f0a00db;
    public static final int image = 0x7f0a00dd;
    public static final int info = 0x7f0a00df;
    public static final int italic = 0x7f0a00e7;
    public static final int item_touch_helper_previous_elevation = 0x7f0a00e8;
    public static final int labeled = 0x7f0a00f8;
    public static final int largeLabel = 0x7f0a00f9;
    public static final int left = 0x7f0a00fa;
    public static final int line1 = 0x7f0a00ff;
    public static final int line3 = 0x7f0a0100;
    public static final int listMode = 0x7f0a0107;
    public static final int list_item = 0x7f0a0108;
    public static final int masked = 0x7f0a010d;
    public static final int media_actions = 0x7f0a010e;
    public static final int message = 0x7f0a010f;
    public static final int mini = 0x7f0a0125;
    public static final int mtrl_child_content_container = 0x7f0a0136;
    public static final int mtrl_internal_children_alpha_tag = 0x7f0a0137;
    public static final int multiply = 0x7f0a0141;
    public static final int navigation_header_container = 0x7f0a0145;
    /**
     * These entries start with the widget package name, its dots written as underscores, followed
     * by cardloader, flextextview or netpicview as they stand. This keeps their names apart from
     * the short unprefixed ones around them.
     */
    public static final int net_zennedor_android_widget_cardloader_loader = 0x7f0a0146;
    public static final int net_zennedor_android_widget_cardloader_loader_container = 0x7f0a0147;
    public static final int net_zennedor_android_widget_cardloader_padding = 0x7f0a0148;
    public static final int net_zennedor_android_widget_cardloader_root = 0x7f0a0149;
    public static final int net_zennedor_android_widget_flextextview_button = 0x7f0a014a;
    public static final int net_zennedor_android_widget_flextextview_scroll = 0x7f0a014b;
    public static final int net_zennedor_android_widget_netpicview_loader = 0x7f0a014c;
    public static final int net_zennedor_android_widget_netpicview_progress = 0x7f0a014d;
    /**
     * A gap follows the last prefixed entry, so none comes after it rather than directly after it
     * in value.
     */
    public static final int none = 0x7f0a0150;
    public static final int normal = 0x7f0a0151;
    public static final int notification_background = 0x7f0a0159;
    public static final int notification_main_column = 0x7f0a015a;
    public static final int notification_main_column_container = 0x7f0a015b;
    public static final int outline = 0x7f0a0161;
    public static final int parallax = 0x7f0a0163;
    public static final int parentPanel = 0x7f0a0165;
    public static final int parent_matrix = 0x7f0a0166;
    public static final int pin = 0x7f0a0177;
    public static final int progress_circular = 0x7f0a0179;
    public static final int progress_horizontal = 0x7f0a017a;
    public static final int radio = 0x7f0a017f;
    public static final int right = 0x7f0a018c;
    public static final int right_icon = 0x7f0a018d;
    public static final int right_side = 0x7f0a018f;
    public static final int save_non_transition_alpha = 0x7f0a0194;
    public static final int screen = 0x7f0a0198;
    public static final int scrollIndicatorDown = 0x7f0a019a;
    public static final int scrollIndicatorUp = 0x7f0a019b;
    public static final int scrollView = 0x7f0a019c;
    public static final int scrollable = 0x7f0a019e;
    public static final int scrolling = 0x7f0a019f;
    public static final int search_badge = 0x7f0a01a0;
    public static final int search_bar = 0x7f0a01a1;
    public static final int search_button = 0x7f0a01a2;
    public static final int search_close_btn = 0x7f0a01a3;
    public static final int search_edit_frame = 0x7f0a01a4;
    public static final int search_go_btn = 0x7f0a01a5;
    public static final int search_mag_icon = 0x7f0a01a6;
    public static final int search_plate = 0x7f0a01a7;
    public static final int search_src_text = 0x7f0a01a8;
    public static final int search_voice_btn = 0x7f0a01a9;
    public static final int select_dialog_listview = 0x7f0a01ac;
    public static final int selected = 0x7f0a01ad;
    public static final int shortcut = 0x7f0a01bf;
    public static final int smallLabel = 0x7f0a01ce;
    public static final int snackbar_action = 0x7f0a01cf;
    public static final int snackbar_text = 0x7f0a01d0;
    public static final int spacer = 0x7f0a01d7;
    public static final int split_action_bar = 0x7f0a01db;
    public static final int src_atop = 0x7f0a01de;
    public static final int src_in = 0x7f0a01df;
    public static final int src_over = 0x7f0a01e0;
    public static final int start = 0x7f0a01e3;
    public static final int status_bar_latest_event_content = 0x7f0a01e5;
    public static final int stretch = 0x7f0a01e7;
    public static final int submenuarrow = 0x7f0a01eb;
    public static final int submit_area = 0x7f0a01ec;
    public static final int tabMode = 0x7f0a01f2;
    public static final int tag_transition_group = 0x7f0a01f9;
    public static final int tag_unhandled_key_event_manager = 0x7f0a01fa;
    public static final int tag_unhandled_key_listeners = 0x7f0a01fb;
    public static final int text = 0x7f0a01ff;
    public static final int text2 = 0x7f0a0200;
    public static final int textSpacerNoButtons = 0x7f0a0202;
    public static final int textSpacerNoTitle = 0x7f0a0203;
    public static final int textinput_counter = 0x7f0a0207;
    public static final int textinput_error = 0x7f0a0208;
    public static final int textinput_helper_text = 0x7f0a0209;
    public static final int time = 0x7f0a020a;
    public static final int title = 0x7f0a020b;
    public static final int titleDividerNoCustom = 0x7f0a020c;
    public static final int title_template = 0x7f0a020d;
    public static final int top = 0x7f0a0212;
    public static final int topPanel = 0x7f0a0213;
    public static final int touch_outside = 0x7f0a0216;
    public static final int transition_current_scene = 0x7f0a0217;
    public static final int transition_layout_save = 0x7f0a0218;
    public static final int transition_position = 0x7f0a0219;
    public static final int transition_scene_layoutid_cache = 0x7f0a021a;
    public static final int transition_transform = 0x7f0a021b;
    public static final int uniform = 0x7f0a0223;
    public static final int unlabeled = 0x7f0a0225;
    public static final int up = 0x7f0a0226;
    public static final int view_offset_helper = 0x7f0a022b;
    public static final int visible = 0x7f0a022c;
    /**
     * This is the last and highest value, so an id whose name sorts after wrap_content keeps both
     * orders only if its value is also above this one.
     */
    public static final int wrap_content = 0x7f0a0231;

}
