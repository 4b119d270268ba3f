package com.pelvania;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131427328;
    private string() {}
  }

  public static final class drawable {
    public static int app_banner = 2131034112;
    public static int app_icon = 2131034113;
    public static int focus_bg = 2131034195;
    public static int ic_notification = 2131034196;
    private drawable() {}
  }

  public static final class style {
    public static int AppTheme = 2131492864;
    private style() {}
  }
}
