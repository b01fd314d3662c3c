package com.melletia.crcw.resources;

public final class R {
  public static final class string {
    public static final int app_name=0x7f06012a;
  }
  public static final class mipmap {
    public static final int melletia_notification_small_icon=0x7f030000;
  }
}
