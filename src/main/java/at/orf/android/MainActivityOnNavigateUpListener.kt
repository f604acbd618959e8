/*
 * Wraps a Boolean lambda as an up-navigation listener; onNavigateUp returns whatever the lambda
 * returns.
 */
package at.orf.android

import androidx.navigation.ui.AppBarConfiguration

class MainActivityOnNavigateUpListener(private val function: () -> Boolean) : AppBarConfiguration.OnNavigateUpListener {

    override fun onNavigateUp(): Boolean {
        return function()
    }
}
