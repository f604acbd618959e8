/*
 * Turns HTML snippets into Spanned text for TextViews, drawing ul and ol items as tab-indented
 * bullets or numbers. getHtmlText strips blockquote tags, swaps iframes for a link, parses with a
 * fresh handler instance, then trims trailing newlines. setHtmlText also makes links tappable. The
 * handler fields track the current list type, the next ordered number and whether the next item is
 * its list's first.
 */
package at.orf.android.util;

import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler {

    private String parent = null;
    private int index = 1;
    private boolean firstLine;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        // List state is reset on both the opening and the closing tag, because opening is not
        // checked here.
        if (tag.equals("ul")) {
            firstLine = true;
            parent = "ul";
        } else if (tag.equals("ol")) {
            parent = "ol";
            firstLine = true;
            index = 1;
        }
        if (tag.equals("li")) {
            if (parent.equals("ul")) {
                if (opening) {
                    if (!firstLine) {
                        output.append("\n");
                    }
                    output.append("\t\u2022 ");
                    firstLine = false;
                }

            } else {
                // For an ol with items a and b, the first li appends a tab and "1. ", the second
                // appends a newline, a tab and "2. ", leaving index at 3.
                if (opening) {
                    if (!firstLine) {
                        output.append("\n");
                    }
                    output.append("\t" + index + ". ");
                    firstLine = false;
                    index++;
                }
            }

        }
    }


    public void setHtmlText(TextView textView, String input) {
        textView.setClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(getHtmlText(input));
    }

    public Spanned getHtmlText(String input) {
        input = input.replace("<blockquote>", "").replace("</blockquote>", "");
        // An iframe with another attribute before src, such as width="5" src="x", becomes an
        // anchor whose href is the quoted src, labelled Link to video.
        input = input.replaceAll( "<iframe\\s+.*?\\s+src=(\".*?\").*?<\\/iframe>", "<a href=$1>Link to video</a>" );

        Spanned noTranslation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            noTranslation = Html.fromHtml(input, 0, null, new HtmlTagHandler());
        } else {
            // Before Android N, raw newlines are turned into br tags so they still break lines;
            // the N path passes them through unchanged.
            noTranslation = Html.fromHtml(input.replace("\n", "<br>"), null, new HtmlTagHandler());
        }
        return noTrailingwhiteLines(noTranslation);
    }


    // Removes the newlines at the end of the text
    private Spanned noTrailingwhiteLines(Spanned text) {
        // Html.fromHtml leaves newlines after block elements, so "a" followed by two newlines is
        // cut back to "a".
        while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            text = (Spanned) text.subSequence(0, text.length() - 1);
        }
        return text;
    }


}
