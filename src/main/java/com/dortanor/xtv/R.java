package com.dortanor.xtv;

public final class R {
  private R() {
  }

  public static final class color {
    public static int xtv_brand_bg = 2131034130;

    public static int xtv_brand_cyan = 2131034131;

    private color() {
    }
  }

  public static final class drawable {
    public static int brand_apple_tv = 2131165185;

    public static int brand_crunchyroll = 2131165186;

    public static int brand_disney_plus = 2131165187;

    public static int brand_hulu = 2131165188;

    public static int brand_max = 2131165189;

    public static int brand_mubi = 2131165190;

    public static int brand_netflix = 2131165191;

    public static int brand_paramount_plus = 2131165192;

    public static int brand_peacock = 2131165193;

    public static int brand_prime_video = 2131165194;

    public static int brand_star_plus = 2131165195;

    public static int brand_vix = 2131165196;

    public static int platform_apple_tv = 2131165373;

    public static int platform_crunchyroll = 2131165374;

    public static int platform_max = 2131165375;

    public static int platform_netflix = 2131165376;

    public static int platform_paramount_plus = 2131165377;

    public static int platform_prime_video = 2131165378;

    public static int xtv_launch_background = 2131165379;

    public static int xtv_logo = 2131165380;

    public static int xtv_tv_banner = 2131165381;

    private drawable() {
    }
  }

  public static final class font {
    public static int xtv_display = 2131230721;

    private font() {
    }
  }

  public static final class layout {
    public static int view_player_surface = 2131427364;

    public static int view_player_texture = 2131427365;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {
    }
  }

  public static final class string {
    public static int action_browse_live_tv = 2131624099;

    public static int action_explore_catalog = 2131624100;

    public static int action_search = 2131624101;

    public static int app_name = 2131623939;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_XTV = 2131689518;

    private style() {
    }
  }

  public static final class xml {
    public static int network_security_config = 2131820544;

    public static int ota_file_paths = 2131820545;

    private xml() {
    }
  }
}
