/*
 * An UnderlineSpan whose draw step switches underlining off, so it hides underlines on text such
 * as links; the Parcel constructor ignores its source.
 */
package at.orf.android.util;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;

public class NoUnderlineSpan extends UnderlineSpan {

    public NoUnderlineSpan() {
        super();
    }

    public NoUnderlineSpan(Parcel src) {
        super();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }

}
