package jp.quatenex.pick;

public final class R {

    public static final class color {

        public static final int report_button_text = 2131165270;

        public static final int report_button_text_disable = 2131165271;

        public static final int profile_text_color = 2131165257;

        public static final int profile_url_text_color = 2131165258;

        public static final int profile_description_text_color = 2131165259;

        public static final int profile_description_blind_text_color = 2131165260;

        public static final int white_with_alpha = 2131165212;

        public static final int setting_desc_text_color = 2131165253;

        public static final int setting_item_text_color = 2131165254;

        public static final int feedback_item_pressed = 2131165251;

        public static final int camera_tab_text_color_pressed = 2131165218;

        public static final int component_tab_pressed = 2131165249;

        public static final int list_bg_hilight = 2131165209;

        public static final int list_bg_pressed = 2131165210;

        public static final int favorite_empty_star_color = 2131165261;

        public static final int shop_bg1 = 2131165197;

        public static final int shop_bg2 = 2131165198;

        public static final int list_normal_brt = 2131165208;

        public static final int shop_bg_pressed = 2131165199;

        public static final int shop_bg_for_bright = 2131165200;

        public static final int border_bg_color = 2131165201;

        public static final int camera_image_deco_bottom_bg_color = 2131165202;

        public static final int network_test_status_ng = 2131165266;

        public static final int network_test_status_ok = 2131165265;

        public static final int network_test_status_unknown = 2131165267;

        public static final int selector_social_invite_text = 2131165278;

        public static final int social_friend_invite_me = 2131165264;

        public static final int selector_history_send_text = 2131165276;

        public static final int ok_btn_disabled_color = 2131165203;

        public static final int feedback_decomment_bg = 2131165252;

        public static final int selector_gnb_deco_btn_text_color = 2131165275;

        public static final int gray = 2131165213;

        public static final int camera_tab_text_color_normal = 2131165217;

        public static final int cover_message_list_background = 2131165268;

        public static final int camera_crop_rectangle_line_color = 2131165226;

        public static final int component_button_text_color = 2131165245;

        public static final int write_counter = 2131165216;

        public static final int transparent = 2131165214;

        public static final int taghome_item_pressed = 2131165250;

        public static final int tag_rank_my = 2131165269;

        public static final int tag_search_text_color_normal = 2131165224;

        public static final int tag_search_text_color_highlight = 2131165225;

        public static final int tag_suggestion_empty_bg = 2131165219;

        public static final int tag_suggestion_freq_bg = 2131165220;

        public static final int tag_suggestion_pressed_bg = 2131165221;

        public static final int tag_suggestion_text_color_normal = 2131165222;

        public static final int tag_suggestion_text_color_highlight = 2131165223;

        public static final int setting_info_text_color = 2131165255;

        public static final int black = 2131165211;

        public static final int white = 2131165195;

        public static final int camera_photo_bg_color = 2131165196;

        public static final int camera_selector_tab_text_color = 2131165272;

        public static final int common_bg = 2131165204;

        public static final int postcommit_bg = 2131165206;

        public static final int setting_bg = 2131165205;

        public static final int pulldown_scroller_divider_color = 2131165228;

        public static final int pulldown_scroller_text_color = 2131165227;

        public static final int default_list_image_bg = 2131165229;

        public static final int dark_bg = 2131165207;

        public static final int default_list_line_color = 2131165230;

        public static final int default_user_name_color = 2131165231;

        public static final int default_list_pressed_bg = 2131165237;

        public static final int defualt_info_color = 2131165232;

        public static final int default_comment_color = 2131165233;

        public static final int default_list_info_text_color = 2131165238;

        public static final int com_facebook_blue = 2131165186;

        public static final int com_facebook_picker_search_bar_background = 2131165184;

        public static final int com_facebook_picker_search_bar_text = 2131165185;

        public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131165188;

        public static final int com_facebook_usersettingsfragment_connected_text_color = 2131165187;

        public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131165189;

        public static final int com_facebook_loginview_text_color = 2131165190;

        public static final int com_facebook_likeview_text_color = 2131165191;

        public static final int com_facebook_likebutton_text_color = 2131165192;

        public static final int com_facebook_likeboxcountview_border_color = 2131165193;

        public static final int com_facebook_likeboxcountview_text_color = 2131165194;

        public static final int post_end_list_image_bg = 2131165240;

        public static final int post_posting_pressed_bg = 2131165256;

        public static final int post_list_image_bg = 2131165239;

        public static final int post_list_content_info_text_color = 2131165241;

        public static final int post_list_split_line_bg = 2131165242;

        public static final int post_list_default_bg = 2131165243;

        public static final int post_list_picker_count = 2131165244;

        public static final int exception_text_color = 2131165262;

        public static final int component_tab = 2131165248;

        public static final int follow_first_list_bg = 2131165215;

        public static final int default_profile_text_shadow_color = 2131165236;

        public static final int default_reply_selected_bg = 2131165235;

        public static final int default_list_new_row_bg = 2131165234;

        public static final int mytab01_text_shadow = 2131165263;

        public static final int selector_follow_text = 2131165274;

        public static final int selector_mytab01_text = 2131165277;

        public static final int selector_tab_menu_text = 2131165279;

        public static final int selector_find_follow_text = 2131165273;

        public static final int component_imageview_deleted = 2131165246;

        public static final int component_pressed_bg = 2131165247;

    }

    public static final class attr {

        public static final int show_pictures = 2130771968;

        public static final int extra_fields = 2130771969;

        public static final int show_title_bar = 2130771970;

        public static final int title_text = 2130771971;

        public static final int done_button_text = 2130771972;

        public static final int title_bar_background = 2130771973;

        public static final int done_button_background = 2130771974;

        public static final int multi_select = 2130771975;

        public static final int radius_in_meters = 2130771976;

        public static final int results_limit = 2130771977;

        public static final int search_text = 2130771978;

        public static final int show_search_box = 2130771979;

        public static final int confirm_logout = 2130771980;

        public static final int fetch_user_info = 2130771981;

        public static final int login_text = 2130771982;

        public static final int logout_text = 2130771983;

        public static final int preset_size = 2130771984;

        public static final int is_cropped = 2130771985;

        public static final int foreground_color = 2130771986;

        public static final int object_id = 2130771987;

        public static final int style = 2130771988;

        public static final int auxiliary_view_position = 2130771989;

        public static final int horizontal_alignment = 2130771990;

        public static final int label = 2130771991;

        public static final int text = 2130771992;

        public static final int inputType = 2130771993;

        public static final int textColor = 2130771994;

        public static final int enableStaticLabel = 2130771995;

        public static final int labelTextColor = 2130771996;

        public static final int selectable = 2130771997;

        public static final int expand = 2130771998;

        public static final int animation_fadein = 2130771999;

        public static final int round_corner = 2130772000;

        public static final int round_corner_size = 2130772001;

        public static final int round_corner_type = 2130772002;

        public static final int background_color = 2130772003;

        public static final int overlapped_drawable = 2130772004;

        public static final int overlapped_position = 2130772005;

        public static final int overlapped_padding = 2130772006;

        public static final int skin_color = 2130772007;

        public static final int collapsed_height = 2130772008;

        public static final int drag_scroll_start = 2130772009;

        public static final int max_drag_scroll_speed = 2130772010;

        public static final int float_background_color = 2130772011;

        public static final int remove_mode = 2130772012;

        public static final int track_drag_sort = 2130772013;

        public static final int float_alpha = 2130772014;

        public static final int slide_shuffle_speed = 2130772015;

        public static final int remove_animation_duration = 2130772016;

        public static final int drop_animation_duration = 2130772017;

        public static final int drag_enabled = 2130772018;

        public static final int sort_enabled = 2130772019;

        public static final int remove_enabled = 2130772020;

        public static final int drag_start_mode = 2130772021;

        public static final int drag_handle_id = 2130772022;

        public static final int fling_handle_id = 2130772023;

        public static final int click_remove_id = 2130772024;

        public static final int use_default_controller = 2130772025;

    }

    public static final class anim {

        public static final int alpha_scale_in = 2130968576;

        public static final int alpha_scale_out = 2130968577;

        public static final int end_slide_btn_gone = 2130968579;

        public static final int end_slide_btn_visible = 2130968580;

        public static final int favorite_down = 2130968581;

        public static final int favorite_up = 2130968582;

        public static final int follow_down = 2130968583;

        public static final int follow_up = 2130968584;

        public static final int follow_up_bg = 2130968585;

        public static final int main_post_button_visible = 2130968586;

        public static final int message_item_delete = 2130968587;

        public static final int message_item_insert = 2130968588;

        public static final int none_animation = 2130968589;

        public static final int pick_down = 2130968590;

        public static final int pick_up = 2130968591;

        public static final int slide_immediately_in = 2130968602;

        public static final int slide_immediately_out = 2130968603;

        public static final int reply_mode_visible = 2130968597;

        public static final int sample_image_enter_fade_in = 2130968598;

        public static final int sample_image_enter_fade_out = 2130968599;

        public static final int sample_image_exit_fade_in = 2130968600;

        public static final int sample_image_exit_fade_out = 2130968601;

        public static final int bottom_toolbar_visible = 2130968578;

        public static final int reply_mode_gone = 2130968596;

        public static final int toolbar_layer_gone = 2130968609;

        public static final int toolbar_layer_visible = 2130968610;

        public static final int postend_image_enter_fade_in = 2130968592;

        public static final int postend_image_enter_fade_out = 2130968593;

        public static final int postend_image_exit_fade_in = 2130968594;

        public static final int postend_image_exit_fade_out = 2130968595;

        public static final int slide_left_in = 2130968604;

        public static final int slide_left_out = 2130968605;

        public static final int slide_right_in = 2130968606;

        public static final int slide_right_out = 2130968607;

        public static final int slide_up_in = 2130968608;
    }

    public static final class array {

        public static final int setting_cover_edit_with_delete = 2131361792;

        public static final int setting_cover_edit = 2131361793;

        public static final int setting_introduction_photo = 2131361794;

        public static final int setting_introduction_photo_support_delete = 2131361795;

        public static final int setting_introduction_gender = 2131361796;

        public static final int setting_introduction_blood = 2131361797;

        public static final int setting_introduction_language = 2131361798;

        public static final int sprite_img_follow_duration = 2131361799;

        public static final int sprite_img_unfollow_duration = 2131361800;

        public static final int sprite_img_favorite_duration = 2131361801;

        public static final int setting_introduction_residence_key = 2131361802;

        public static final int setting_introduction_country_key = 2131361803;

        public static final int setting_introduction_language_key = 2131361804;

    }

}
