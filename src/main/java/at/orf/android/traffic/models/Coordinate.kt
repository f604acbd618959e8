/*
 * A map point as longitude and latitude, each defaulting to 0.0.
 */
package at.orf.android.traffic.models

data class Coordinate(
        val longitude: Double = 0.0,
        val latitude: Double = 0.0
)
