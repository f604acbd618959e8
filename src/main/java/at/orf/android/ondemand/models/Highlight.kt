/*
 * Models one featured on-demand item from the radio API; every field except id may be null.
 */
package at.orf.android.ondemand.models

import at.orf.android.models.Image
import org.joda.time.DateTime

data class Highlight(
    val entity: String?,
    val id: Int,
    val title: String?,
    val text: String?,
    val programKey: String?,
    val broadcastDay: Int?,
    val target: String?,
    val expiryISO: DateTime?,
    val images: List<Image>?
)
