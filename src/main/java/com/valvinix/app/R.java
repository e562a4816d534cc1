package com.valvinix.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int splash = 0x7f070089;
    private drawable() {}
    public static int ic_launcher = 0x7f070075;
    public static int ic_launcher_background = 0x7f070076;
    public static int ic_launcher_foreground = 0x7f070077;
    public static int ic_launcher_foreground_full = 0x7f070078;
    public static int ic_launcher_full = 0x7f070079;

    public static int splash_logo = 0x7f07008a;

    public static int ic_stat_notify = 0x7f07007a;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class xml {
    public static int config = 0x7f100000;

    private xml() {}
    public static int file_paths = 0x7f100001;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d001d;
    public static int app_url = 0x7f0d001e;
    public static int title_activity_main = 0x7f0d0049;

    public static int package_name = 0x7f0d003c;

    public static int app_lock = 0x7f0d001c;

    public static int custom_url_scheme = 0x7f0d0038;

    public static int deep_link_scheme = 0x7f0d0039;

    public static int permission_continue = 0x7f0d003f;

    public static int permission_not_now = 0x7f0d0046;

    public static int permission_camera_message = 0x7f0d003d;

    public static int permission_camera_title = 0x7f0d003e;

    public static int permission_location_message = 0x7f0d0040;

    public static int permission_location_title = 0x7f0d0041;

    public static int permission_media_message = 0x7f0d0042;

    public static int permission_media_title = 0x7f0d0043;

    public static int permission_mic_message = 0x7f0d0044;

    public static int file_chooser_title = 0x7f0d003a;

    public static int permission_mic_title = 0x7f0d0045;
  }

  public static final class color {
    private color() {}
    public static int colorAccent = 0x7f05002b;
    public static int colorPrimary = 0x7f05002c;
    public static int colorPrimaryDark = 0x7f05002d;
    public static int ic_launcher_background = 0x7f050043;
    public static int splash_background = 0x7f050060;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0e0005;

    public static int AppTheme_NoActionBar = 0x7f0e0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
  }
}
