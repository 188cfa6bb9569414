/*
 * Lists ten int resource ids, 2131296256 through 2131296265 in declaration order, each a blank
 * final assigned in its own static block. Because none is a compile-time constant, callers read
 * them from this class at run time, and the first such read runs all ten blocks in order.
 */
package androidx.leanback.res;

public final class LeanbackIntegers {
  public static final int lb_browse_header_unselect_alpha;

  static {
    lb_browse_header_unselect_alpha = 2131296256;
  }
  public static final int lb_browse_rows_scale;

  static {
    lb_browse_rows_scale = 2131296257;
  }
  public static final int lb_focus_zoom_factor_large;

  static {
    lb_focus_zoom_factor_large = 2131296258;
  }
  public static final int lb_focus_zoom_factor_medium;

  static {
    lb_focus_zoom_factor_medium = 2131296259;
  }
  public static final int lb_focus_zoom_factor_small;

  static {
    lb_focus_zoom_factor_small = 2131296260;
  }
  public static final int lb_focus_zoom_factor_xsmall;

  static {
    lb_focus_zoom_factor_xsmall = 2131296261;
  }
  public static final int lb_search_bar_speech_orb_max_level_zoom;

  static {
    lb_search_bar_speech_orb_max_level_zoom = 2131296262;
  }
  public static final int lb_search_orb_focused_zoom;

  static {
    lb_search_orb_focused_zoom = 2131296263;
  }
  public static final int lb_view_active_level;

  static {
    lb_view_active_level = 2131296264;
  }
  /**
   * Last of the ten ids; like every field here it is assigned in a static block, so it cannot be
   * used as a switch case label.
   */
  public static final int lb_view_dimmed_level;

  static {
    lb_view_dimmed_level = 2131296265;
  }
}
