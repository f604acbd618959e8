/*
 * Fluent builder for styled text: append adds a string and remembers it, and each styling call
 * then spans or rewrites the last recentAppendedString.length() characters of the buffer. Styling
 * therefore hits the latest append only when nothing else was added in between. For example,
 * append("ab") then appendEmptyLine() gives "ab" plus a newline, and bold() then covers "b" and
 * the newline. build returns the live buffer, not a copy, so later calls change what was returned.
 */
package at.orf.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

/**
 * Builder for easy spans
 */
public class TypoStringBuilder {

    private Context context;

    private SpannableStringBuilder stringBuilder;
    // workaround to span the last appended string
    private String recentAppendedString = "";

    public TypoStringBuilder(Context context) {
        stringBuilder = new SpannableStringBuilder();
        this.context = context;
    }

    public SpannableStringBuilder build() {
        return stringBuilder;
    }

    /****************** spans ******************/

    public TypoStringBuilder customFont(@StringRes int fontId) {
        // The string resource holds the asset path of the font file; a new Typeface is loaded on
        // every call.
        Typeface font = Typeface.createFromAsset(context.getAssets(), context.getString(fontId));
        stringBuilder.setSpan(new CustomTypefaceSpan("", font), stringBuilder.length() - recentAppendedString.length(), stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public TypoStringBuilder toUpperCase() {
        // The remembered string is not updated, and case mapping may change length: "ß"
        // upper-cases to "SS", so the buffer grows by one character.
        stringBuilder.replace(stringBuilder.length() - recentAppendedString.length(), stringBuilder.length(), recentAppendedString.toString().toUpperCase());
        return this;
    }

    public TypoStringBuilder toLowerCase() {
        stringBuilder.replace(stringBuilder.length() - recentAppendedString.length(), stringBuilder.length(), recentAppendedString.toString().toLowerCase());
        return this;
    }

    public TypoStringBuilder bold() {
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), stringBuilder.length() - recentAppendedString.length(), stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public TypoStringBuilder clickable(ClickableSpan clickableSpan) {
        stringBuilder.setSpan(clickableSpan, stringBuilder.length() - recentAppendedString.length(), stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public TypoStringBuilder backgroundColor(@ColorRes int color) {
        stringBuilder.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, color)), stringBuilder.length() - recentAppendedString.length(), stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public TypoStringBuilder underline() {
        stringBuilder.setSpan(new UnderlineSpan(), stringBuilder.length() - recentAppendedString.length(), stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public TypoStringBuilder noUnderline() {
        stringBuilder.setSpan(new NoUnderlineSpan(), stringBuilder.length() - recentAppendedString.length(), stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public TypoStringBuilder fontSize(@DimenRes int size) {
        // getDimensionPixelSize resolves the dimension to whole pixels, and dip=false makes the
        // span read that value as pixels.
        stringBuilder.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(size), false), stringBuilder.length() - recentAppendedString.length(), stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public TypoStringBuilder color(@ColorRes int color) {
        stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)), stringBuilder.length() - recentAppendedString.length(), stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /****************** appending ******************/

    public TypoStringBuilder appendEmptyLine() {
        stringBuilder.append("\n");
        return this;
    }

    public TypoStringBuilder appendEmptyLine(boolean setting) {
        if (setting) {
            // Adds two newlines, one blank line, only when setting is true; otherwise the call
            // does nothing.
            stringBuilder.append("\n\n");
        }
        return this;
    }

    public TypoStringBuilder append(String string) {
        recentAppendedString = string;
        stringBuilder.append(recentAppendedString);
        return this;
    }

    public TypoStringBuilder appendInvisibleNumber() {
        // Remembering "0" means a style called next applies only to this zero.
        recentAppendedString = "0";
        stringBuilder.append(recentAppendedString);
        // Colour 0 is fully transparent ARGB, so the zero takes up a digit's width but is not
        // visible.
        stringBuilder.setSpan(new ForegroundColorSpan(0), stringBuilder.length() - 1, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     * Appends a transparent "0" when the given string is shorter than two characters.
     */
    public TypoStringBuilder appendInvisibleNumberIfNeeded(String string) {
        // Measures the string without appending it: "7" adds a hidden zero, "12" adds nothing, so
        // callers place this call on the side they want padded.
        if (string.length() < 2) {
            appendInvisibleNumber();
        }
        return this;
    }
}
