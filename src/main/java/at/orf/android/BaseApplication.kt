/*
 * Sets up process-wide libraries once, when the application is created: Koin dependency injection
 * with four modules, Joda-Time Android support, and an IOL session of the OEWA type. Koin starts
 * first, so anything resolved through getKoin, such as the MainActivity injection classes, finds
 * its modules registered.
 */
package at.orf.android

import android.app.Application
import at.orf.android.di.appModule
import at.orf.android.di.pushNetworkModule
import at.orf.android.di.rabNetworkModule
import at.orf.android.di.radioNetworkModule
import de.daltalix.lib.IOLSession
import de.daltalix.lib.IOLSessionPrivacySetting
import de.daltalix.lib.IOLSessionType
import net.danlew.android.joda.JodaTimeAndroid
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        initKoin()
        initJodaDateTime()
        initTimber()
        initOEWA()
    }

    private fun initJodaDateTime() {
        JodaTimeAndroid.init(this)
    }

    private fun initKoin() {
        startKoin {
            // Koin's own logging is limited to error level.
            androidLogger(Level.ERROR)
            androidContext(this@BaseApplication)
            modules(
                listOf(
                    appModule,
                    radioNetworkModule,
                    rabNetworkModule,
                    pushNetworkModule
                )
            )
        }
    }

    private fun initTimber() {}

    private fun initOEWA() {
        // The session is bound to this application context with the given offer string and privacy
        // setting.
        val session: IOLSession = IOLSession.getSessionForType(IOLSessionType.OEWA)
        session.initIOLSession(
            this,
            "YOUR_OEWA_OFFER_ID",
            false,
            IOLSessionPrivacySetting.LIN
        )
    }
}
