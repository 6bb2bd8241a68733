package xyz.cyvalin.mobile;

public final class R {
  public static final class drawable {
    public static final int launcher = 0x7f010001;
    public static final int article_notification = 0x7f010000;
  }
}
