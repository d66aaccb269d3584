package com.obrafen.android;

public final class R {
    public static final class array {
        public static final int font_size_selection = 2131034116;
        public static final int font_size_selection_values = 2131034117;
        public static final int ordering_names = 2131034118;
        public static final int theme_selection = 2131034112;
        public static final int theme_selection_values = 2131034113;
        public static final int typeface_selection = 2131034114;
        public static final int typeface_selection_values = 2131034115;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int black = 2131099649;
        public static final int grey = 2131099650;
        public static final int light_color_0 = 2131099651;
        public static final int light_color_1 = 2131099652;
        public static final int light_color_2 = 2131099653;
        public static final int light_color_3 = 2131099654;
        public static final int light_color_4 = 2131099655;
        public static final int light_color_5 = 2131099656;
        public static final int light_color_6 = 2131099657;
        public static final int light_color_7 = 2131099658;
        public static final int white = 2131099648;
    }

    public static final class drawable {
        public static final int color_0_press_black_selector = 2130837504;
        public static final int color_0_press_text_selector = 2130837505;
        public static final int color_0_press_white_selector = 2130837506;
        public static final int color_1_press_black_selector = 2130837507;
        public static final int color_1_press_text_selector = 2130837508;
        public static final int color_1_press_white_selector = 2130837509;
        public static final int color_2_press_black_selector = 2130837510;
        public static final int color_2_press_text_selector = 2130837511;
        public static final int color_2_press_white_selector = 2130837512;
        public static final int color_3_press_black_selector = 2130837513;
        public static final int color_3_press_text_selector = 2130837514;
        public static final int color_3_press_white_selector = 2130837515;
        public static final int color_4_press_black_selector = 2130837516;
        public static final int color_4_press_text_selector = 2130837517;
        public static final int color_4_press_white_selector = 2130837518;
        public static final int color_5_press_black_selector = 2130837519;
        public static final int color_5_press_text_selector = 2130837520;
        public static final int color_5_press_white_selector = 2130837521;
        public static final int color_6_press_black_selector = 2130837522;
        public static final int color_6_press_text_selector = 2130837523;
        public static final int color_6_press_white_selector = 2130837524;
        public static final int color_7_press_black_selector = 2130837525;
        public static final int color_7_press_text_selector = 2130837526;
        public static final int color_7_press_white_selector = 2130837527;
        public static final int ic_action_icon_065 = 2130837528;
        public static final int ic_action_icon_091 = 2130837529;
        public static final int ic_action_icon_166 = 2130837530;
        public static final int ic_action_icon_181 = 2130837531;
        public static final int ic_action_icon_182 = 2130837532;
        public static final int ic_action_icon_183 = 2130837533;
        public static final int ic_action_icon_186 = 2130837534;
        public static final int ic_action_icon_189 = 2130837535;
        public static final int ic_action_icon_228 = 2130837536;
        public static final int ic_action_icon_233 = 2130837537;
        public static final int ic_action_icon_254 = 2130837538;
        public static final int ic_action_icon_257 = 2130837539;
        public static final int ic_launcher = 2130837540;
        public static final int ic_navigation_drawer = 2130837541;
        public static final int icon_049 = 2130837542;
        public static final int icon_054s = 2130837543;
        public static final int icon_056s = 2130837544;
        public static final int icon_065 = 2130837545;
        public static final int icon_067 = 2130837546;
        public static final int icon_091 = 2130837547;
        public static final int icon_120 = 2130837548;
        public static final int icon_166 = 2130837549;
        public static final int icon_181 = 2130837550;
        public static final int icon_182 = 2130837551;
        public static final int icon_183 = 2130837552;
        public static final int icon_186 = 2130837553;
        public static final int icon_189 = 2130837554;
        public static final int icon_211 = 2130837555;
        public static final int icon_228 = 2130837556;
        public static final int icon_233 = 2130837557;
        public static final int icon_254 = 2130837558;
        public static final int icon_257 = 2130837559;
    }

    public static final class id {
        public static final int action_add_share = 2131361873;
        public static final int action_alarm_item = 2131361876;
        public static final int action_categorise_item = 2131361875;
        public static final int action_delete_item = 2131361879;
        public static final int action_discard_item = 2131361865;
        public static final int action_edit_item = 2131361874;
        public static final int action_forgot_password = 2131361867;
        public static final int action_new_note = 2131361868;
        public static final int action_new_todo = 2131361869;
        public static final int action_save_item = 2131361866;
        public static final int action_search = 2131361870;
        public static final int action_send_item = 2131361878;
        public static final int action_settings = 2131361871;
        public static final int action_share_item = 2131361877;
        public static final int action_user_agreement = 2131361872;
        public static final int background_linear_layout = 2131361792;
        public static final int checkBox = 2131361864;
        public static final int clear_button = 2131361798;
        public static final int create_account_button = 2131361823;
        public static final int current_alarm_text_view = 2131361796;
        public static final int current_alarm_text_view2 = 2131361797;
        public static final int date_button = 2131361801;
        public static final int drawer_layout = 2131361824;
        public static final int drawer_sort_image = 2131361849;
        public static final int drawer_sort_name = 2131361850;
        public static final int edit_content = 2131361815;
        public static final int edit_content_wrapper = 2131361814;
        public static final int edit_title = 2131361813;
        public static final int edit_title_wrapper = 2131361812;
        public static final int email = 2131361819;
        public static final int item_big_share_button = 2131361844;
        public static final int item_big_share_text = 2131361843;
        public static final int item_big_share_view = 2131361842;
        public static final int item_category = 2131361838;
        public static final int item_content_note = 2131361846;
        public static final int item_content_note_layout = 2131361845;
        public static final int item_content_todo_layout = 2131361847;
        public static final int item_header_view = 2131361793;
        public static final int item_row_border = 2131361795;
        public static final int item_row_border2 = 2131361799;
        public static final int item_small_share_button = 2131361841;
        public static final int item_small_share_text = 2131361840;
        public static final int item_small_share_view = 2131361839;
        public static final int item_title = 2131361794;
        public static final int item_title_2 = 2131361835;
        public static final int item_title_3 = 2131361836;
        public static final int item_title_4 = 2131361837;
        public static final int item_titles = 2131361834;
        public static final int left_drawer = 2131361825;
        public static final int login = 2131361821;
        public static final int login_form = 2131361818;
        public static final int login_status = 2131361816;
        public static final int login_status_message = 2131361817;
        public static final int name = 2131361829;
        public static final int new_alarm_text_view = 2131361800;
        public static final int note_row_border = 2131361861;
        public static final int note_row_category = 2131361852;
        public static final int note_row_image_alarm = 2131361859;
        public static final int note_row_image_note = 2131361857;
        public static final int note_row_image_share = 2131361860;
        public static final int note_row_image_todo = 2131361858;
        public static final int note_row_images = 2131361856;
        public static final int note_row_subtitle = 2131361855;
        public static final int note_row_title = 2131361854;
        public static final int note_row_titles = 2131361853;
        public static final int note_row_view = 2131361851;
        public static final int password = 2131361820;
        public static final int password2 = 2131361830;
        public static final int register_button = 2131361831;
        public static final int register_form = 2131361828;
        public static final int register_status = 2131361826;
        public static final int register_status_message = 2131361827;
        public static final int row1 = 2131361862;
        public static final int row2 = 2131361863;
        public static final int set_button = 2131361803;
        public static final int share_listview = 2131361833;
        public static final int shared_by_text_view = 2131361832;
        public static final int sign_in_button = 2131361822;
        public static final int time_button = 2131361802;
        public static final int todo_listview = 2131361848;
        public static final int view_color_block_0 = 2131361804;
        public static final int view_color_block_1 = 2131361805;
        public static final int view_color_block_2 = 2131361806;
        public static final int view_color_block_3 = 2131361807;
        public static final int view_color_block_4 = 2131361808;
        public static final int view_color_block_5 = 2131361809;
        public static final int view_color_block_6 = 2131361810;
        public static final int view_color_block_7 = 2131361811;
    }

    public static final class layout {
        public static final int activity_alarm = 2130903040;
        public static final int activity_edit = 2130903041;
        public static final int activity_login = 2130903042;
        public static final int activity_main = 2130903043;
        public static final int activity_register = 2130903044;
        public static final int activity_share = 2130903045;
        public static final int activity_view = 2130903046;
        public static final int drawer_listview_item = 2130903047;
        public static final int note_list_item = 2130903048;
        public static final int share_list_item = 2130903049;
        public static final int todo_list_item = 2130903050;
    }

    public static final class menu {
        public static final int edit_item = 2131296256;
        public static final int login = 2131296257;
        public static final int main = 2131296258;
        public static final int register = 2131296259;
        public static final int share_item = 2131296260;
        public static final int view_item = 2131296261;
    }

    public static final class string {
        public static final int action_add_share = 2131165210;
        public static final int action_alarm_item = 2131165243;
        public static final int action_cancel = 2131165192;
        public static final int action_categorise_item = 2131165242;
        public static final int action_create_an_account = 2131165223;
        public static final int action_delete_finished_todo = 2131165248;
        public static final int action_delete_item = 2131165246;
        public static final int action_delete_todo_item = 2131165247;
        public static final int action_discard_item = 2131165193;
        public static final int action_edit_item = 2131165241;
        public static final int action_forgot_password = 2131165225;
        public static final int action_new_note = 2131165237;
        public static final int action_new_todo = 2131165238;
        public static final int action_ok = 2131165190;
        public static final int action_register = 2131165224;
        public static final int action_save = 2131165191;
        public static final int action_search = 2131165239;
        public static final int action_send_item = 2131165245;
        public static final int action_settings = 2131165240;
        public static final int action_share_item = 2131165244;
        public static final int action_sign_in = 2131165222;
        public static final int action_stop_share = 2131165211;
        public static final int action_user_agreement = 2131165226;
        public static final int alarm_cancelled = 2131165207;
        public static final int alarm_colon = 2131165253;
        public static final int alarm_sheduled_for = 2131165208;
        public static final int api_key_error = 2131165281;
        public static final int app_name = 2131165184;
        public static final int category_name = 2131165249;
        public static final int clear_alarm = 2131165204;
        public static final int created_colon = 2131165252;
        public static final int current_alarm = 2131165202;
        public static final int drawer_close = 2131165195;
        public static final int drawer_open = 2131165194;
        public static final int email_address = 2131165216;
        public static final int error_connection_fail = 2131165234;
        public static final int error_email_used = 2131165235;
        public static final int error_field_required = 2131165233;
        public static final int error_incorrect_password = 2131165231;
        public static final int error_invalid_email = 2131165229;
        public static final int error_invalid_password = 2131165230;
        public static final int error_invalid_password2 = 2131165232;
        public static final int login_first = 2131165213;
        public static final int login_progress_signing_in = 2131165227;
        public static final int new_alarm = 2131165205;
        public static final int not_set = 2131165203;
        public static final int not_synced_try_later = 2131165214;
        public static final int not_valid_email_address = 2131165215;
        public static final int note_hint = 2131165199;
        public static final int note_title = 2131165198;
        public static final int nothing_to_save = 2131165200;
        public static final int pref_about_app = 2131165278;
        public static final int pref_accept_alarms = 2131165271;
        public static final int pref_accept_alarms_summary = 2131165272;
        public static final int pref_accept_notes = 2131165269;
        public static final int pref_accept_notes_summary = 2131165270;
        public static final int pref_account_settings = 2131165266;
        public static final int pref_backup = 2131165274;
        public static final int pref_backup_restore_settings = 2131165273;
        public static final int pref_backup_summary = 2131165275;
        public static final int pref_contact_developer = 2131165279;
        public static final int pref_display_settings = 2131165257;
        public static final int pref_login_register = 2131165267;
        public static final int pref_login_register_summary = 2131165268;
        public static final int pref_restore = 2131165276;
        public static final int pref_restore_summary = 2131165277;
        public static final int pref_select_font_size = 2131165262;
        public static final int pref_select_font_size_summary = 2131165263;
        public static final int pref_select_theme = 2131165258;
        public static final int pref_select_theme_summary = 2131165259;
        public static final int pref_select_todo_reorder = 2131165264;
        public static final int pref_select_todo_reorder_summary = 2131165265;
        public static final int pref_select_typeface = 2131165260;
        public static final int pref_select_typeface_summary = 2131165261;
        public static final int pref_write_review = 2131165280;
        public static final int prompt_email = 2131165218;
        public static final int prompt_name = 2131165219;
        public static final int prompt_password = 2131165220;
        public static final int prompt_password2 = 2131165221;
        public static final int register_progress_registering = 2131165228;
        public static final int set_alarm = 2131165206;
        public static final int shared_by = 2131165209;
        public static final int shared_list_creator = 2131165212;
        public static final int shared_list_modified = 2131165255;
        public static final int shared_list_not_read = 2131165254;
        public static final int shared_list_read = 2131165256;
        public static final int sort_list_by = 2131165236;
        public static final int sure_about_discard_change = 2131165201;
        public static final int sure_to_delete = 2131165250;
        public static final int title_activity_alarm = 2131165185;
        public static final int title_activity_login = 2131165188;
        public static final int title_activity_register = 2131165189;
        public static final int title_activity_settings = 2131165187;
        public static final int title_activity_share = 2131165186;
        public static final int todo_hint = 2131165197;
        public static final int todo_title = 2131165196;
        public static final int updated_colon = 2131165251;
        public static final int user_email_want_share_with = 2131165217;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int LoginFormContainer = 2131230722;
    }

    public static final class xml {
        public static final int preferences = 2130968576;
    }
}
