package com.welmetro;

/** @noinspection all*/
public final class R {
  private R() {}

  public static final class color {

    public static final int ic_IMG_background = 0x7f060070;

    public static final int ic_img2_background = 0x7f060071;

    private color() {}
  }

  public static final class drawable {

    public static final int kodi2 = 0x7f0800d3;

    public static final int round = 0x7f08017b;

    private drawable() {}
  }

  public static final class id {

    public static final int player_fragment_container = 0x7f0b0229;

    public static final int playerview = 0x7f0b022a;

    public static final int webView = 0x7f0b02ce;

    private id() {}
  }

  public static final class layout {

    public static final int activity_main = 0x7f0e001c;

    public static final int fragment_player = 0x7f0e0037;

    private layout() {}
  }

  public static final class mipmap {

    public static final int ic_launcher = 0x7f0f0000;

    public static final int ic_slika = 0x7f0f0001;

    private mipmap() {}
  }

  public static final class string {

    public static final int app_name = 0x7f12001c;

    public static final int hello_blank_fragment = 0x7f120081;

    private string() {}
  }

  public static final class style {

    public static final int Theme_NOVIPROJEKAT = 0x7f1302a5;

    private style() {}
  }

  public static final class xml {

    public static final int file_paths = 0x7f160001;

    public static final int network_security_config = 0x7f160002;

    private xml() {}
  }
}
