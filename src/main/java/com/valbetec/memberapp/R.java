package com.valbetec.memberapp;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 2131034145;

    public static int dialog_bg = 2131034196;

    public static int dialog_message = 2131034197;

    public static int dialog_negative_btn = 2131034198;

    public static int dialog_positive_btn = 2131034199;

    public static int dialog_title = 2131034200;

    public static int progress_color = 2131034872;

    public static int splash_bg = 2131034879;

    public static int white = 2131034888;

    private color() {
    }
  }

  public static final class drawable {
    public static int app_icon = 2131165303;

    public static int app_logo = 2131165304;

    public static int ic_launcher_background = 2131165324;

    public static int ic_launcher_foreground = 2131165325;

    public static int logo_placeholder = 2131165334;

    private drawable() {
    }
  }

  public static final class id {
    public static int logo = 2131230958;

    public static int progressBar = 2131231072;

    public static int webView = 2131231207;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int activity_splash = 2131427357;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131689500;

    private string() {
    }
  }

  public static final class style {
    public static int NegativeButtonStyle = 2131755318;

    public static int PositiveButtonStyle = 2131755333;

    public static int Theme_ValbeTec = 2131755555;

    public static int Theme_ValbeTec_Dialog = 2131755556;

    public static int Theme_ValbeTec_Splash = 2131755557;

    private style() {
    }
  }
}
