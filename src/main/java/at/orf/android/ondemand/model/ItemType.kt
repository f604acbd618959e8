/*
 * Maps each short type code found in an item's type string to a color resource.
 */
package at.orf.android.ondemand.model

import at.orf.android.R

/**
 * Ids must stay unique because itemType picks with single; colors repeat, so a color does not
 * identify a type.
 */
enum class ItemType(val id: String, val color: Int) {
    NEWS("N", R.color.itemNews),
    TRAFFIC("NV", R.color.itemNews),
    WEATHER("NW", R.color.itemNews),
    MUSIC("M", R.color.colorPrimaryLight),
    ARCHIVE("A", R.color.itemDefault),
    CONTRIBUTION("B", R.color.colorAccent),
    COMEDY("BC", R.color.itemComedy),
    BP("BP", R.color.itemDefault),
    NOISE("G", R.color.itemDefault),
    JINGLE("J", R.color.itemDefault),
    OTHER("S", R.color.itemDefault),
    AD("W", R.color.itemDefault),
    POD("POD", R.color.colorPrimaryLight),
    SPORT("NS", R.color.itemSport),
    DJ("DJ", R.color.colorAccent),
    PR("PR", R.color.colorAccent)
}
