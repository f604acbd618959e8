/*
 * Holds one push message with every field nullable; creationDate is a Joda DateTime, while
 * utcDateTimeToSend is kept as an unparsed string.
 */
package at.orf.android.push.models

import org.joda.time.DateTime

data class PushMessage(val id: String?,
                       val creationDate: DateTime?,
                       val utcDateTimeToSend: String?,
                       val title: String?,
                       val content: String?,
                       val imageUrl: String?,
                       val urlName: String?,
                       val url: String?,
                       val topicKey: String?)
