package at.orf.android.service.media

import android.content.Context
import androidx.annotation.XmlRes
import org.xmlpull.v1.XmlPullParser

/**
 * Holds the packages allowed to browse the [MusicService], read from an xml resource of
 * <caller package="..."/> entries.
 */
class PackageValidator(context: Context, @XmlRes xmlResId: Int) {

    /**
     * The callers are read once, at construction.
     */
    private val allowedCallers: Set<String> = mutableSetOf<String>().apply {
        val parser = context.resources.getXml(xmlResId)
        try {
            // Only caller start tags count, and any other element is skipped.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "caller") {
                    // A package listed twice collapses into one entry of the set.
                    add(parser.getAttributeValue(null, "package"))
                }
            }
        } finally {
            // The parser is closed even when reading the resource throws.
            parser.close()
        }
    }
}
