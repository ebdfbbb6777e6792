/*
 * Loads font files from the app's assets and applies them to TextViews, or as a span over a whole
 * SpannableString. Each typeface is cached in a static field the first time any method needs it,
 * so setters and span methods that use the same file share one Typeface. Fonts are always loaded
 * through Utils.getContext() rather than through a caller's context. getInst hands out one lazily
 * created instance.
 */
package com.syrelia.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.TextView;

public class FontUtils {

  /**
   * Created on the first getInst call; the check and assignment are not synchronized.
   */
  private static FontUtils fontUtils = null;

  /**
   * Each cache stays null until its font is first requested and is then reused for the life of the
   * process.
   */
  private static Typeface brandonBold = null;
  private static Typeface brandonMed = null;
  private static Typeface droidSerifBold = null;
  private static Typeface droidSerif = null;
  private static Typeface droidSerifItalic = null;
  private static Typeface brandonRegular = null;

  public static FontUtils getInst() {
    if (fontUtils == null) {
      fontUtils = new FontUtils();
    }
    return fontUtils;
  }

  public void setBrandonBold(TextView element) {
    // The font is loaded before the null check, so a call with a null view still fills the cache.
    if (brandonBold == null)
      brandonBold = Typeface.createFromAsset(Utils.getContext().getAssets(),
          "fonts/Brandon_bld.otf");
    if (element == null)
      return;
    element.setTypeface(brandonBold);

  }

  public void setBrandonMed(TextView element) {
    if (brandonMed == null)
      brandonMed = Typeface.createFromAsset(Utils.getContext().getAssets(),
          "fonts/Brandon_med.otf");
    if (element == null)
      return;
    element.setTypeface(brandonMed);

  }

  public void setDroidSerifBold(TextView element) {
    if (droidSerifBold == null)
      droidSerifBold = Typeface.createFromAsset(Utils.getContext().getAssets(),
          "fonts/DroidSerif-Bold.ttf");
    if (element == null)
      return;
    element.setTypeface(droidSerifBold);

  }

  public void setDroidSerif(TextView element) {
    if (droidSerif == null)
      droidSerif = Typeface.createFromAsset(Utils.getContext().getAssets(),
          "fonts/DroidSerif.ttf");
    if (element == null)
      return;
    element.setTypeface(droidSerif);

  }

  public void setDroidSerifItalic(TextView element) {
    if (droidSerifItalic == null)
      droidSerifItalic = Typeface.createFromAsset(Utils.getContext().getAssets(),
          "fonts/DroidSerif-Italic.ttf");
    if (element == null)
      return;
    element.setTypeface(droidSerifItalic);

  }

  public void setBrandonReg(TextView element) {
    if (brandonRegular == null)
      brandonRegular = Typeface.createFromAsset(Utils.getContext().getAssets(),
          "fonts/Brandon_reg.otf");
    if (element == null)
      return;
    element.setTypeface(brandonRegular);

  }

  /**
   * The passed context only goes into TypefaceSpan, while the font itself comes from
   * Utils.getContext(). An empty string gets a zero-length span from 0 to 0.
   */
  public void setSpanDroidSerifBold(Context context, SpannableString text) {
    if (droidSerifBold == null)
      droidSerifBold = Typeface.createFromAsset(Utils.getContext().getAssets(),
          "fonts/DroidSerif-Bold.ttf");
    if (text == null)
      return;
    text.setSpan(new TypefaceSpan(context, droidSerifBold), 0,
        text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

  }

  public void setSpanBrandonRegular(Context context, SpannableString text) {
    if (brandonRegular == null)
      brandonRegular = Typeface.createFromAsset(Utils.getContext().getAssets(),
          "fonts/Brandon_reg.otf");
    if (text == null)
      return;
    text.setSpan(new TypefaceSpan(context, brandonRegular), 0,
        text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

  }

  public void setSpanBrandonBold(Context context, SpannableString text) {
    if (brandonBold == null)
      brandonBold = Typeface.createFromAsset(Utils.getContext().getAssets(),
          "fonts/Brandon_bld.otf");
    if (text == null)
      return;
    text.setSpan(new TypefaceSpan(context, brandonBold), 0,
        text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

  }

}
