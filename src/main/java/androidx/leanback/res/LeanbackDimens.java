/*
 * Holds a flat table of int constants, one per named leanback dimension resource, with no methods
 * and no state beyond these fields. Most fields are initialized inline, which makes them
 * compile-time constants that javac copies into every class reading them. The rest are declared
 * blank and assigned in static blocks, so they are ordinary static finals read from this class at
 * run time once its initializer has run. Values rise in declaration order, almost always by one,
 * so each name maps to a distinct number.
 */
package androidx.leanback.res;

/**
 * Resource ids of the leanback dimension values.
 */
public final class LeanbackDimens {
  /**
   * Inline-initialized constant: callers compiled against it hold the literal 2131165281 rather
   * than a field read, so if this value changes every referencing class must be recompiled or it
   * keeps the old number.
   */
  public static final int lb_action_1_line_height = 2131165281;
  public static final int lb_action_2_lines_height = 2131165282;
  public static final int lb_action_button_corner_radius = 2131165283;
  public static final int lb_action_icon_margin = 2131165284;
  public static final int lb_action_padding_horizontal = 2131165285;
  public static final int lb_action_text_size = 2131165286;
  public static final int lb_action_with_icon_padding_end = 2131165287;
  public static final int lb_action_with_icon_padding_start = 2131165288;
  public static final int lb_basic_card_content_text_size = 2131165289;
  public static final int lb_basic_card_info_badge_margin = 2131165290;
  public static final int lb_basic_card_info_badge_size = 2131165291;
  public static final int lb_basic_card_info_height = 2131165292;
  public static final int lb_basic_card_info_height_no_content = 2131165293;
  public static final int lb_basic_card_info_padding_bottom = 2131165294;
  public static final int lb_basic_card_info_padding_horizontal = 2131165295;
  public static final int lb_basic_card_info_padding_top = 2131165296;
  public static final int lb_basic_card_info_text_margin = 2131165297;
  public static final int lb_basic_card_main_height = 2131165298;
  public static final int lb_basic_card_main_width = 2131165299;
  public static final int lb_basic_card_title_text_size = 2131165300;
  /**
   * Declared blank and assigned in the static block below, so this is not a constant expression:
   * it cannot serve as a switch case label or an annotation value, and readers fetch 2131165301
   * from this field at run time.
   */
  public static final int lb_browse_expanded_row_no_hovercard_bottom_padding;
  static {
    lb_browse_expanded_row_no_hovercard_bottom_padding = 2131165301;
  }
  /**
   * Java requires each blank final to be assigned exactly once, so removing this static block or
   * adding a second assignment to the field fails compilation.
   */
  public static final int lb_browse_expanded_selected_row_top_padding;
  static {
    lb_browse_expanded_selected_row_top_padding = 2131165302;
  }
  public static final int lb_browse_header_description_text_size = 2131165303;
  public static final int lb_browse_header_fading_length = 2131165304;
  public static final int lb_browse_header_height = 2131165305;
  public static final int lb_browse_header_padding_end = 2131165306;
  /**
   * Same static-block pattern; the two fields hold the consecutive values 2131165307 and
   * 2131165308, so inline and static-block fields share one ascending sequence.
   */
  public static final int lb_browse_header_select_duration;
  static {
    lb_browse_header_select_duration = 2131165307;
  }
  public static final int lb_browse_header_select_scale;
  static {
    lb_browse_header_select_scale = 2131165308;
  }
  /**
   * Back to inline constants: 2131165309 continues directly from the 2131165308 assigned in the
   * block above.
   */
  public static final int lb_browse_header_text_size = 2131165309;
  public static final int lb_browse_headers_vertical_spacing = 2131165310;
  public static final int lb_browse_headers_width = 2131165311;
  public static final int lb_browse_headers_z = 2131165312;
  public static final int lb_browse_item_horizontal_spacing = 2131165313;
  public static final int lb_browse_item_vertical_spacing = 2131165314;
  public static final int lb_browse_padding_bottom = 2131165315;
  public static final int lb_browse_padding_end = 2131165316;
  public static final int lb_browse_padding_start = 2131165317;
  public static final int lb_browse_padding_top = 2131165318;
  public static final int lb_browse_row_hovercard_description_font_size = 2131165319;
  public static final int lb_browse_row_hovercard_max_width = 2131165320;
  public static final int lb_browse_row_hovercard_title_font_size = 2131165321;
  public static final int lb_browse_rows_fading_edge = 2131165322;
  /**
   * Reading any static-block field such as this one initializes the whole class first, which runs
   * every static block in textual order before the value is returned.
   */
  public static final int lb_browse_rows_margin_start;
  static {
    lb_browse_rows_margin_start = 2131165323;
  }
  public static final int lb_browse_rows_margin_top;
  static {
    lb_browse_rows_margin_top = 2131165324;
  }
  public static final int lb_browse_section_header_text_size = 2131165325;
  /**
   * A lone static-block field between two inline ones, holding 2131165326 between 2131165325 and
   * 2131165327.
   */
  public static final int lb_browse_selected_row_top_padding;
  static {
    lb_browse_selected_row_top_padding = 2131165326;
  }
  public static final int lb_browse_title_height = 2131165327;
  public static final int lb_browse_title_icon_height = 2131165328;
  public static final int lb_browse_title_icon_max_width = 2131165329;
  public static final int lb_browse_title_text_size = 2131165330;
  public static final int lb_control_button_diameter = 2131165331;
  public static final int lb_control_button_height = 2131165332;
  public static final int lb_control_button_secondary_diameter = 2131165333;
  public static final int lb_control_button_secondary_height = 2131165334;
  public static final int lb_control_button_text_size = 2131165335;
  public static final int lb_control_icon_height = 2131165336;
  public static final int lb_control_icon_width = 2131165337;
  public static final int lb_details_cover_drawable_parallax_movement = 2131165338;
  public static final int lb_details_description_body_line_spacing = 2131165339;
  public static final int lb_details_description_body_text_size = 2131165340;
  public static final int lb_details_description_subtitle_text_size = 2131165341;
  public static final int lb_details_description_title_baseline = 2131165342;
  public static final int lb_details_description_title_line_spacing = 2131165343;
  public static final int lb_details_description_title_padding_adjust_bottom = 2131165344;
  public static final int lb_details_description_title_padding_adjust_top = 2131165345;
  public static final int lb_details_description_title_resized_text_size = 2131165346;
  public static final int lb_details_description_title_text_size = 2131165347;
  public static final int lb_details_description_under_subtitle_baseline_margin = 2131165348;
  public static final int lb_details_description_under_title_baseline_margin = 2131165349;
  public static final int lb_details_overview_action_items_spacing = 2131165350;
  public static final int lb_details_overview_action_select_duration = 2131165351;
  public static final int lb_details_overview_actions_fade_size = 2131165352;
  public static final int lb_details_overview_actions_height = 2131165353;
  public static final int lb_details_overview_actions_padding_end = 2131165354;
  public static final int lb_details_overview_actions_padding_start = 2131165355;
  public static final int lb_details_overview_description_margin_bottom = 2131165356;
  public static final int lb_details_overview_description_margin_end = 2131165357;
  public static final int lb_details_overview_description_margin_start = 2131165358;
  public static final int lb_details_overview_description_margin_top = 2131165359;
  public static final int lb_details_overview_height_large = 2131165360;
  public static final int lb_details_overview_height_small = 2131165361;
  public static final int lb_details_overview_image_margin_horizontal = 2131165362;
  public static final int lb_details_overview_image_margin_vertical = 2131165363;
  public static final int lb_details_overview_margin_bottom = 2131165364;
  public static final int lb_details_overview_margin_end = 2131165365;
  public static final int lb_details_overview_margin_start = 2131165366;
  public static final int lb_details_overview_z = 2131165367;
  public static final int lb_details_rows_align_top = 2131165368;
  /**
   * The lb_details_v2_ fields are ordinary inline constants like the lb_details_overview_ ones
   * before them, and the numbering continues without a break at 2131165369.
   */
  public static final int lb_details_v2_actions_height = 2131165369;
  public static final int lb_details_v2_align_pos_for_actions = 2131165370;
  public static final int lb_details_v2_align_pos_for_description = 2131165371;
  public static final int lb_details_v2_blank_height = 2131165372;
  public static final int lb_details_v2_card_height = 2131165373;
  public static final int lb_details_v2_description_margin_end = 2131165374;
  public static final int lb_details_v2_description_margin_start = 2131165375;
  public static final int lb_details_v2_description_margin_top = 2131165376;
  public static final int lb_details_v2_left = 2131165377;
  public static final int lb_details_v2_logo_margin_start = 2131165378;
  public static final int lb_details_v2_logo_max_height = 2131165379;
  public static final int lb_details_v2_logo_max_width = 2131165380;
  public static final int lb_error_image_max_height = 2131165381;
  public static final int lb_error_message_max_width = 2131165382;
  public static final int lb_error_message_text_size = 2131165383;
  public static final int lb_error_under_image_baseline_margin = 2131165384;
  public static final int lb_error_under_message_baseline_margin = 2131165385;
  public static final int lb_guidedactions_elevation = 2131165386;
  public static final int lb_guidedactions_item_bottom_padding = 2131165387;
  public static final int lb_guidedactions_item_checkmark_diameter = 2131165388;
  public static final int lb_guidedactions_item_delimiter_padding = 2131165389;
  public static final int lb_guidedactions_item_description_font_size = 2131165390;
  public static final int lb_guidedactions_item_disabled_chevron_alpha = 2131165391;
  public static final int lb_guidedactions_item_disabled_description_text_alpha = 2131165392;
  public static final int lb_guidedactions_item_disabled_text_alpha = 2131165393;
  public static final int lb_guidedactions_item_enabled_chevron_alpha = 2131165394;
  public static final int lb_guidedactions_item_end_padding = 2131165395;
  public static final int lb_guidedactions_item_icon_height = 2131165396;
  public static final int lb_guidedactions_item_icon_width = 2131165397;
  public static final int lb_guidedactions_item_space_between_title_and_description = 2131165398;
  public static final int lb_guidedactions_item_start_padding = 2131165399;
  public static final int lb_guidedactions_item_text_width = 2131165400;
  public static final int lb_guidedactions_item_text_width_no_icon = 2131165401;
  public static final int lb_guidedactions_item_title_font_size = 2131165402;
  public static final int lb_guidedactions_item_top_padding = 2131165403;
  public static final int lb_guidedactions_item_unselected_description_text_alpha = 2131165404;
  public static final int lb_guidedactions_item_unselected_text_alpha = 2131165405;
  public static final int lb_guidedactions_list_padding_end = 2131165406;
  public static final int lb_guidedactions_list_padding_start = 2131165407;
  public static final int lb_guidedactions_list_vertical_spacing = 2131165408;
  public static final int lb_guidedactions_section_shadow_width = 2131165409;
  public static final int lb_guidedactions_sublist_bottom_margin = 2131165410;
  public static final int lb_guidedactions_sublist_padding_bottom = 2131165411;
  public static final int lb_guidedactions_sublist_padding_top = 2131165412;
  public static final int lb_guidedactions_vertical_padding = 2131165413;
  public static final int lb_guidedactions_width_weight = 2131165414;
  public static final int lb_guidedactions_width_weight_two_panels = 2131165415;
  public static final int lb_guidedbuttonactions_width_weight = 2131165416;
  public static final int lb_guidedstep_height_weight = 2131165417;
  public static final int lb_guidedstep_height_weight_translucent = 2131165418;
  public static final int lb_guidedstep_keyline = 2131165419;
  public static final int lb_guidedstep_slide_ime_distance = 2131165420;
  public static final int lb_list_row_height = 2131165421;
  public static final int lb_material_shadow_details_z = 2131165422;
  /**
   * The focused and normal shadow z ids are static-block fields, unlike
   * lb_material_shadow_details_z just above, so only the details id is inlined into callers.
   */
  public static final int lb_material_shadow_focused_z;
  static {
    lb_material_shadow_focused_z = 2131165423;
  }
  public static final int lb_material_shadow_normal_z;
  static {
    lb_material_shadow_normal_z = 2131165424;
  }
  public static final int lb_onboarding_content_margin_bottom = 2131165425;
  public static final int lb_onboarding_content_margin_top = 2131165426;
  public static final int lb_onboarding_content_width = 2131165427;
  public static final int lb_onboarding_header_height = 2131165428;
  public static final int lb_onboarding_header_margin_top = 2131165429;
  public static final int lb_onboarding_navigation_height = 2131165430;
  public static final int lb_onboarding_start_button_height = 2131165431;
  public static final int lb_onboarding_start_button_margin_bottom = 2131165432;
  public static final int lb_onboarding_start_button_translation_offset = 2131165433;
  /**
   * All six page-indicator fields use static-block assignment and cover 2131165434 through
   * 2131165439 in order.
   */
  public static final int lb_page_indicator_arrow_gap;
  static {
    lb_page_indicator_arrow_gap = 2131165434;
  }
  public static final int lb_page_indicator_arrow_radius;
  static {
    lb_page_indicator_arrow_radius = 2131165435;
  }
  public static final int lb_page_indicator_arrow_shadow_offset;
  static {
    lb_page_indicator_arrow_shadow_offset = 2131165436;
  }
  public static final int lb_page_indicator_arrow_shadow_radius;
  static {
    lb_page_indicator_arrow_shadow_radius = 2131165437;
  }
  public static final int lb_page_indicator_dot_gap;
  static {
    lb_page_indicator_dot_gap = 2131165438;
  }
  public static final int lb_page_indicator_dot_radius;
  static {
    lb_page_indicator_dot_radius = 2131165439;
  }
  /**
   * Inline initialization resumes here; 2131165440 follows the 2131165439 of the last
   * page-indicator block.
   */
  public static final int lb_playback_controls_card_height = 2131165440;
  public static final int lb_playback_controls_child_margin_bigger = 2131165441;
  public static final int lb_playback_controls_child_margin_biggest = 2131165442;
  public static final int lb_playback_controls_child_margin_default = 2131165443;
  public static final int lb_playback_controls_margin_bottom = 2131165444;
  public static final int lb_playback_controls_margin_end = 2131165445;
  public static final int lb_playback_controls_margin_start = 2131165446;
  public static final int lb_playback_controls_padding_bottom = 2131165447;
  public static final int lb_playback_controls_time_text_size = 2131165448;
  public static final int lb_playback_controls_z = 2131165449;
  public static final int lb_playback_current_time_margin_start = 2131165450;
  public static final int lb_playback_description_margin_end = 2131165451;
  public static final int lb_playback_description_margin_start = 2131165452;
  public static final int lb_playback_description_margin_top = 2131165453;
  public static final int lb_playback_major_fade_translate_y = 2131165454;
  public static final int lb_playback_media_item_radio_icon_size = 2131165455;
  public static final int lb_playback_media_radio_width_with_padding = 2131165456;
  public static final int lb_playback_media_row_details_selector_width = 2131165457;
  public static final int lb_playback_media_row_horizontal_padding = 2131165458;
  public static final int lb_playback_media_row_radio_selector_width = 2131165459;
  public static final int lb_playback_media_row_selector_round_rect_radius = 2131165460;
  public static final int lb_playback_media_row_separator_height = 2131165461;
  public static final int lb_playback_minor_fade_translate_y = 2131165462;
  public static final int lb_playback_now_playing_bar_height = 2131165463;
  public static final int lb_playback_now_playing_bar_left_margin = 2131165464;
  public static final int lb_playback_now_playing_bar_margin = 2131165465;
  public static final int lb_playback_now_playing_bar_top_margin = 2131165466;
  public static final int lb_playback_now_playing_bar_width = 2131165467;
  public static final int lb_playback_now_playing_view_size = 2131165468;
  public static final int lb_playback_other_rows_center_to_bottom = 2131165469;
  public static final int lb_playback_play_icon_size = 2131165470;
  public static final int lb_playback_time_padding_top = 2131165471;
  public static final int lb_playback_total_time_margin_end = 2131165472;
  public static final int lb_playback_transport_control_info_margin_bottom = 2131165473;
  public static final int lb_playback_transport_control_row_padding_bottom = 2131165474;
  public static final int lb_playback_transport_controlbar_margin_start = 2131165475;
  /**
   * The hero thumbnail, progress bar and thumbnail size fields below are static-block fields;
   * giving one an inline initializer would turn it into a compile-time constant and start copying
   * its value into callers.
   */
  public static final int lb_playback_transport_hero_thumbs_height;
  static {
    lb_playback_transport_hero_thumbs_height = 2131165476;
  }
  public static final int lb_playback_transport_hero_thumbs_width;
  static {
    lb_playback_transport_hero_thumbs_width = 2131165477;
  }
  public static final int lb_playback_transport_image_height = 2131165478;
  public static final int lb_playback_transport_image_margin_end = 2131165479;
  public static final int lb_playback_transport_progressbar_active_bar_height;
  static {
    lb_playback_transport_progressbar_active_bar_height = 2131165480;
  }
  public static final int lb_playback_transport_progressbar_active_radius;
  static {
    lb_playback_transport_progressbar_active_radius = 2131165481;
  }
  public static final int lb_playback_transport_progressbar_bar_height;
  static {
    lb_playback_transport_progressbar_bar_height = 2131165482;
  }
  public static final int lb_playback_transport_progressbar_height = 2131165483;
  public static final int lb_playback_transport_thumbs_bottom_margin = 2131165484;
  public static final int lb_playback_transport_thumbs_height;
  static {
    lb_playback_transport_thumbs_height = 2131165485;
  }
  public static final int lb_playback_transport_thumbs_margin;
  static {
    lb_playback_transport_thumbs_margin = 2131165486;
  }
  public static final int lb_playback_transport_thumbs_width;
  static {
    lb_playback_transport_thumbs_width = 2131165487;
  }
  public static final int lb_playback_transport_time_margin = 2131165488;
  public static final int lb_playback_transport_time_margin_top = 2131165489;
  /**
   * Static-block field for the rounded rectangle corner radius, 2131165490, followed by the search
   * bar group.
   */
  public static final int lb_rounded_rect_corner_radius;
  static {
    lb_rounded_rect_corner_radius = 2131165490;
  }
  public static final int lb_search_bar_edit_text_margin_start = 2131165491;
  public static final int lb_search_bar_height;
  static {
    lb_search_bar_height = 2131165492;
  }
  public static final int lb_search_bar_hint_margin_start = 2131165493;
  public static final int lb_search_bar_icon_height = 2131165494;
  public static final int lb_search_bar_icon_margin_start = 2131165495;
  public static final int lb_search_bar_icon_width = 2131165496;
  public static final int lb_search_bar_inner_margin_bottom = 2131165497;
  public static final int lb_search_bar_inner_margin_top = 2131165498;
  public static final int lb_search_bar_items_height = 2131165499;
  public static final int lb_search_bar_items_layout_margin_top = 2131165500;
  public static final int lb_search_bar_items_margin_start = 2131165501;
  public static final int lb_search_bar_items_width = 2131165502;
  public static final int lb_search_bar_padding_start = 2131165503;
  public static final int lb_search_bar_padding_top = 2131165504;
  public static final int lb_search_bar_speech_orb_margin_start = 2131165505;
  public static final int lb_search_bar_speech_orb_size = 2131165506;
  public static final int lb_search_bar_text_size = 2131165507;
  public static final int lb_search_bar_unfocused_text_size = 2131165508;
  public static final int lb_search_browse_row_padding_start = 2131165509;
  public static final int lb_search_browse_rows_align_top = 2131165510;
  /**
   * The focused and unfocused search orb z fields, 2131165511 and 2131165517, are static-block
   * fields separated by five inline margin and size fields.
   */
  public static final int lb_search_orb_focused_z;
  static {
    lb_search_orb_focused_z = 2131165511;
  }
  public static final int lb_search_orb_margin_bottom = 2131165512;
  public static final int lb_search_orb_margin_end = 2131165513;
  public static final int lb_search_orb_margin_start = 2131165514;
  public static final int lb_search_orb_margin_top = 2131165515;
  public static final int lb_search_orb_size = 2131165516;
  public static final int lb_search_orb_unfocused_z;
  static {
    lb_search_orb_unfocused_z = 2131165517;
  }
  public static final int lb_vertical_grid_padding_bottom = 2131165518;
  /**
   * The sequence jumps here: 2131165534 is 16 higher than the 2131165518 of the field above, so
   * the ids in this class do not cover every number between their lowest and highest.
   */
  public static final int picker_column_horizontal_padding = 2131165534;
  public static final int picker_item_height;
  static {
    picker_item_height = 2131165535;
  }
  public static final int picker_item_spacing = 2131165536;
  public static final int picker_separator_horizontal_padding = 2131165537;
  /**
   * Last entry and largest value in the class, 2131165538.
   */
  public static final int pinpicker_text_size = 2131165538;
}
