/*
 * Holds fixed int view identifiers that code passes to findViewById to reach widgets in inflated
 * layouts; UnbAdsSingleActivity looks up btn01 this way to get its ad button. The values rise
 * strictly in the order the names are listed, with gaps between many neighbours, so none repeats.
 * As compile-time constants they are copied into calling classes, so a changed value needs those
 * callers rebuilt. Each value must also equal the id the layout gives its view, or findViewById
 * returns null.
 */
package jp.co.daldaro.android.unbads;

/**
 * Only static constants, read as IdIds.name; the class keeps no state.
 */
public final class IdIds {
    /**
     * The first 21 entries, action0 through add, run by one from 2131230729 to 2131230749. After
     * that values skip, e.g. from add at 2131230749 to alertTitle at 2131230752.
     */
    public static final int action0 = 2131230729;
    public static final int action_bar = 2131230730;
    public static final int action_bar_activity_content = 2131230731;
    public static final int action_bar_container = 2131230732;
    public static final int action_bar_root = 2131230733;
    public static final int action_bar_spinner = 2131230734;
    public static final int action_bar_subtitle = 2131230735;
    public static final int action_bar_title = 2131230736;
    public static final int action_container = 2131230737;
    public static final int action_context_bar = 2131230738;
    public static final int action_divider = 2131230739;
    public static final int action_image = 2131230740;
    public static final int action_menu_divider = 2131230741;
    public static final int action_menu_presenter = 2131230742;
    public static final int action_mode_bar = 2131230743;
    public static final int action_mode_bar_stub = 2131230744;
    public static final int action_mode_close_button = 2131230745;
    public static final int action_text = 2131230746;
    public static final int actions = 2131230747;
    public static final int activity_chooser_view_content = 2131230748;
    public static final int add = 2131230749;
    public static final int alertTitle = 2131230752;
    public static final int async = 2131230755;
    public static final int blocking = 2131230759;
    public static final int bottom = 2131230760;
    /**
     * onCreate in UnbAdsSingleActivity binds the single ad slot to the view with this id. That
     * view must be an ImageButton inside a RelativeLayout, because the slot casts both the view
     * and its layout params to those types.
     */
    public static final int btn01 = 2131230766;
    public static final int btnClose = 2131230767;
    public static final int btnNext = 2131230768;
    public static final int btnShowAll = 2131230769;
    public static final int buttonPanel = 2131230770;
    public static final int cancel_action = 2131230782;
    public static final int checkbox = 2131230787;
    public static final int chronometer = 2131230788;
    public static final int content = 2131230793;
    public static final int contentPanel = 2131230794;
    public static final int custom = 2131230795;
    public static final int customPanel = 2131230796;
    public static final int decor_content_parent = 2131230798;
    public static final int default_activity_button = 2131230799;
    public static final int edit_query = 2131230808;
    public static final int end = 2131230809;
    public static final int end_padder = 2131230810;
    public static final int expand_activities_button = 2131230811;
    public static final int expanded_menu = 2131230812;
    public static final int forever = 2131230816;
    public static final int group_divider = 2131230819;
    public static final int headView = 2131230838;
    public static final int home = 2131230839;
    public static final int icon = 2131230842;
    public static final int icon_frame = 2131230843;
    public static final int icon_group = 2131230844;
    public static final int image = 2131230847;
    public static final int info = 2131230853;
    public static final int italic = 2131230856;
    public static final int item_touch_helper_previous_elevation = 2131230857;
    public static final int left = 2131230858;
    public static final int line1 = 2131230860;
    public static final int line3 = 2131230861;
    public static final int listMode = 2131230870;
    public static final int list_item = 2131230874;
    public static final int media_actions = 2131230876;
    public static final int message = 2131230885;
    public static final int multiply = 2131230888;
    /**
     * none follows multiply with the widest jump in the list, from 2131230888 to 2131230922. No
     * value in such gaps is declared here, so a lookup with one of them matches no constant of
     * this class.
     */
    public static final int none = 2131230922;
    public static final int normal = 2131230923;
    public static final int notification_background = 2131230924;
    public static final int notification_main_column = 2131230925;
    public static final int notification_main_column_container = 2131230926;
    public static final int parentPanel = 2131230929;
    public static final int progress_circular = 2131230931;
    public static final int progress_horizontal = 2131230932;
    public static final int radio = 2131230933;
    public static final int recycler_view = 2131230939;
    public static final int right = 2131230940;
    public static final int right_icon = 2131230941;
    public static final int right_side = 2131230942;
    public static final int screen = 2131230944;
    public static final int scrollIndicatorDown = 2131230945;
    public static final int scrollIndicatorUp = 2131230946;
    public static final int scrollView = 2131230947;
    public static final int search_badge = 2131230949;
    public static final int search_bar = 2131230950;
    public static final int search_button = 2131230951;
    public static final int search_close_btn = 2131230952;
    public static final int search_edit_frame = 2131230953;
    public static final int search_go_btn = 2131230954;
    public static final int search_mag_icon = 2131230955;
    public static final int search_plate = 2131230956;
    public static final int search_src_text = 2131230957;
    public static final int search_voice_btn = 2131230958;
    public static final int seekbar = 2131230960;
    public static final int seekbar_value = 2131230961;
    public static final int select_dialog_listview = 2131230962;
    public static final int shortcut = 2131230963;
    public static final int spacer = 2131230968;
    public static final int spinner = 2131230969;
    public static final int split_action_bar = 2131230974;
    public static final int src_atop = 2131230977;
    public static final int src_in = 2131230978;
    public static final int src_over = 2131230979;
    public static final int start = 2131230981;
    public static final int status_bar_latest_event_content = 2131230982;
    public static final int submenuarrow = 2131230983;
    public static final int submit_area = 2131230984;
    public static final int switchWidget = 2131230985;
    public static final int tabMode = 2131230986;
    public static final int tag_transition_group = 2131230987;
    public static final int tag_unhandled_key_event_manager = 2131230988;
    public static final int tag_unhandled_key_listeners = 2131230989;
    public static final int text = 2131230990;
    public static final int text2 = 2131230991;
    public static final int textSpacerNoButtons = 2131230992;
    public static final int textSpacerNoTitle = 2131230993;
    public static final int time = 2131231011;
    public static final int title = 2131231012;
    public static final int titleDividerNoCustom = 2131231013;
    public static final int title_template = 2131231015;
    public static final int top = 2131231016;
    public static final int topPanel = 2131231017;
    public static final int uniform = 2131231018;
    public static final int up = 2131231019;
    /**
     * view01 to view09 take the consecutive values 2131231022 to 2131231030, so their numeric
     * order matches the numbers in their names.
     */
    public static final int view01 = 2131231022;
    public static final int view02 = 2131231023;
    public static final int view03 = 2131231024;
    public static final int view04 = 2131231025;
    public static final int view05 = 2131231026;
    public static final int view06 = 2131231027;
    public static final int view07 = 2131231028;
    public static final int view08 = 2131231029;
    public static final int view09 = 2131231030;
    /**
     * Despite the name, this is a view id and not ViewGroup.LayoutParams.WRAP_CONTENT, which is
     * -2. Passed as a width or height it would be read as a pixel size, not as a request to wrap.
     */
    public static final int wrap_content = 2131231037;
}
