package com.elviza.android.ads;

import util.MessageBuilder;

/**
 * Describes an ad's dimensions.
 */
public class AdSize {

  /**
   * A native ad format.
   */
  public static final AdSize NATIVE = new AdSize(0, 0);

  /**
   * Mobile Marketing Association's (MMA) mobile leaderboard format. The ad size is 320x50.
   */
  public static final AdSize BANNER_320_50 = new AdSize(320, 50);

  /**
   * IAB Medium Rectangle (300x250)
   */
  public static final AdSize MEDIUM_RECTANGLE_300_250 = new AdSize(300, 250);

  /**
   * IAB Leaderboard (728x90)
   */
  public static final AdSize LEADERBOARD_728_90 = new AdSize(728, 90);

  /**
   * A video format measuring 320x480.
   */
  public static final AdSize PREROLL_320_480 = new AdSize(320, 480);

  /**
   * A video format measuring 300x250.
   */
  public static final AdSize PREROLL_MEDIUM_RECTANGLE = new AdSize(300, 250);

  /**
   * A Thumbnail format of 180x180
   */
  public static final AdSize THUMBNAIL_180x180 = new AdSize(180, 180);

  /**
   * A video format measuring 320x480.
   */
  public static final AdSize PREROLL_320_480_A = new AdSize(320, 480);

  /**
   * A video format measuring 320x480.
   */
  public static final AdSize PREROLL_320_480_B = new AdSize(320, 480);

  private final int width;
  private final int height;
  /**
   * Sentinel values stay in width and height; these flags only record them.
   */
  private final boolean fillWidth;
  private final boolean autoHeight;

  /**
   * Creates an ad size. A width of -1 fills the width, a height of -2 means auto height.
   */
  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
    this.fillWidth = width == -1;
    this.autoHeight = height == -2;
  }

  public boolean isFillWidth() {
    return fillWidth;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AdSize adSize = (AdSize) o;

    // Equality uses only width and height. PREROLL_320_480, _A and _B are therefore equal, as are
    // MEDIUM_RECTANGLE_300_250 and PREROLL_MEDIUM_RECTANGLE.
    return width == adSize.width && height == adSize.height;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  @Override
  public int hashCode() {
    // Derived from toString, which depends only on width and height, so equal sizes hash alike.
    return this.toString().hashCode();
  }

  public boolean isAutoHeight() {
    return autoHeight;
  }

  @Override
  public String toString() {
    // A -1 x -1 size prints as "320x480" and so hashes like a 320x480 size, though the two are not
    // equal.
    if (width == -1 && height == -1) {
      return "320x480";
    }
    return MessageBuilder.begin("").append(getWidth()).append("x").append(getHeight()).toString();
  }

}
