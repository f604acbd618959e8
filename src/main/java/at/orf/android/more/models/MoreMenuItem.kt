package at.orf.android.more.models

import androidx.annotation.DrawableRes

data class MoreMenuItem(
    val fullRow: Boolean,
    val type: String,
    val title: String,
    @DrawableRes val iconResId: Int?
)
