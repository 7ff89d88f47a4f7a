package com.raldera.nearby;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 2130968591;

    public static int window_background_light = 2130968596;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131099675;

    public static int ic_quick_settings_offgrid = 2131099676;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;

    public static int ic_launcher_round = 2131361793;
  }

  public static final class raw {
    private raw() {}

    public static int range_test_loop = 2131427329;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492867;

    public static int gcm_defaultSenderId = 2131492902;

    public static int google_api_key = 2131492903;

    public static int google_app_id = 2131492904;

    public static int google_crash_reporting_api_key = 2131492905;

    public static int google_storage_bucket = 2131492906;

    public static int project_id = 2131492978;

    public static int quick_settings_tile_active = 2131492979;

    public static int quick_settings_tile_content_description = 2131492980;

    public static int quick_settings_tile_label = 2131492981;

    public static int quick_settings_tile_not_running = 2131492982;

    public static int quick_settings_tile_setup = 2131492983;

    public static int quick_settings_tile_stopped = 2131492984;
  }

  public static final class style {
    private style() {}

    public static int Theme_Offgrid = 2131558409;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131689472;

    public static int data_extraction_rules = 2131689473;

    public static int diagnostics_paths = 2131689474;
  }
}
