/*
 * Maps drawable resource names to int ids held as public static finals, with no methods and no
 * state beyond these constants. The values run from 2131230912 to 2131230961, one per field in
 * declaration order. Inline initializers, which callers copy at compile time, are mixed with blank
 * finals set in static blocks and read at run time.
 */
package androidx.leanback.res;

public final class LeanbackDrawables {
  public static final int lb_action_bg = 2131230912;
  public static final int lb_action_bg_focused = 2131230913;
  public static final int lb_background = 2131230914;
  public static final int lb_card_foreground = 2131230915;
  public static final int lb_card_shadow_focused = 2131230916;
  public static final int lb_card_shadow_normal = 2131230917;
  public static final int lb_control_button_primary = 2131230918;
  public static final int lb_control_button_secondary = 2131230919;
  public static final int lb_headers_right_fading = 2131230920;
  public static final int lb_ic_actions_right_arrow = 2131230921;
  public static final int lb_ic_cc = 2131230922;
  public static final int lb_ic_fast_forward = 2131230923;
  public static final int lb_ic_fast_rewind = 2131230924;
  public static final int lb_ic_guidedactions_item_chevron = 2131230925;
  public static final int lb_ic_hq = 2131230926;
  /**
   * Set in the static block below, so it is not a constant expression, and reading it initializes
   * this class first.
   */
  public static final int lb_ic_in_app_search;

  static {
    lb_ic_in_app_search = 2131230927;
  }
  public static final int lb_ic_loop = 2131230928;
  public static final int lb_ic_loop_one = 2131230929;
  public static final int lb_ic_more = 2131230930;
  public static final int lb_ic_nav_arrow;

  static {
    lb_ic_nav_arrow = 2131230931;
  }
  public static final int lb_ic_pause = 2131230932;
  public static final int lb_ic_pip = 2131230933;
  public static final int lb_ic_play = 2131230934;
  public static final int lb_ic_play_fit = 2131230935;
  public static final int lb_ic_playback_loop = 2131230936;
  public static final int lb_ic_replay = 2131230937;
  public static final int lb_ic_sad_cloud = 2131230938;
  /**
   * The two search mic ids, 2131230939 and 2131230940, are both static-block fields, so neither
   * can appear as a switch case label.
   */
  public static final int lb_ic_search_mic;

  static {
    lb_ic_search_mic = 2131230939;
  }
  public static final int lb_ic_search_mic_out;

  static {
    lb_ic_search_mic_out = 2131230940;
  }
  public static final int lb_ic_shuffle = 2131230941;
  public static final int lb_ic_skip_next = 2131230942;
  public static final int lb_ic_skip_previous = 2131230943;
  public static final int lb_ic_stop = 2131230944;
  public static final int lb_ic_thumb_down = 2131230945;
  public static final int lb_ic_thumb_down_outline = 2131230946;
  public static final int lb_ic_thumb_up = 2131230947;
  public static final int lb_ic_thumb_up_outline = 2131230948;
  public static final int lb_in_app_search_bg = 2131230949;
  public static final int lb_in_app_search_shadow_focused = 2131230950;
  public static final int lb_in_app_search_shadow_normal = 2131230951;
  public static final int lb_onboarding_start_button_background = 2131230952;
  public static final int lb_playback_now_playing_bar = 2131230953;
  public static final int lb_playback_progress_bar = 2131230954;
  public static final int lb_search_orb = 2131230955;
  public static final int lb_selectable_item_rounded_rect = 2131230956;
  public static final int lb_speech_orb = 2131230957;
  /**
   * lb_text_dot_one and lb_text_dot_two use static blocks while their _small counterparts are
   * inline, so only the _small ids are copied into callers at compile time.
   */
  public static final int lb_text_dot_one;

  static {
    lb_text_dot_one = 2131230958;
  }
  public static final int lb_text_dot_one_small = 2131230959;
  public static final int lb_text_dot_two;

  static {
    lb_text_dot_two = 2131230960;
  }
  public static final int lb_text_dot_two_small = 2131230961;
}
