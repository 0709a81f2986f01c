package com.syvora.game;

public final class R {
  private R() {}

  public static final class string {
    public static int godot_project_name_string = 2131624024;

    private string() {}
  }

  public static final class style {
    public static int GodotAppMainTheme = 2131689655;
    public static int GodotAppSplashTheme = 2131689656;
    public static int PrivacyConsentTheme = 2131689672;

    private style() {}
  }

  public static final class drawable {
    public static int privacy_exit_button = 2131165702;
    public static int privacy_panel_background = 2131165703;
    public static int privacy_primary_button = 2131165704;
    public static int privacy_secondary_button = 2131165705;

    private drawable() {}
  }

  public static final class mipmap {
    public static int icon = 2131492866;
    public static int icon_background = 2131492867;
    public static int icon_foreground = 2131492868;
    public static int icon_monochrome = 2131492869;

    private mipmap() {}
  }

  public static final class id {
    public static int privacy_accept_button = 2131297222;
    public static int privacy_dialog_card = 2131297223;
    public static int privacy_exit_button = 2131297224;
    public static int privacy_policy_link = 2131297225;
    public static int privacy_root = 2131297226;
    public static int privacy_scroll = 2131297227;
    public static int user_agreement_link = 2131297650;

    private id() {}
  }

  public static final class layout {
    public static int activity_privacy_consent = 2131427356;

    private layout() {}
  }
}
