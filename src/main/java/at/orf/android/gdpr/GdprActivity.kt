/*
 * Hosts the consent screens and decides whether they can be skipped. onCreate shows the overview
 * on first creation. On a fresh app start with saved, unexpired consent, it goes straight to
 * MainActivity. The done menu item appears only when saved data exists. startMainActivity forwards
 * the category and url extras and finishes this activity in every case.
 */
package at.orf.android.gdpr

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import at.orf.android.MainActivity
import at.orf.android.R

import org.joda.time.DateTime
import org.koin.android.ext.android.inject

class GdprActivity : AppCompatActivity() {

    private val gdprRepository: GdprRepository by inject()

    private var gdprCookies: GdprCookies? = null

    private var isFreshAppStart = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gdpr)

        // Runs only on first creation; after recreation the fragment manager restores the fragment
        // that was showing.
        if (savedInstanceState == null) {
            GdprNavigationController(this).navigateToOverview()
        }

        // The flag is true when the extra is absent.
        isFreshAppStart = intent.getBooleanExtra("fresh-app-start", true)

        val settings = gdprRepository.getSettings()
        // Skip the consent screen while the saved consent has not expired yet
        if(isFreshAppStart &&
                gdprRepository.hasData() &&
                settings.social != GdprSettings.SOCIAL_ONLY_ONCE &&
                settings.savedAt != null &&
                !(!settings.marketingCookies && settings.savedAt?.plusDays(14)?.isBefore(DateTime()) ?: false ||
                        settings.marketingCookies && settings.savedAt?.plusMonths(18)?.isBefore(DateTime()) ?: false)) {
            // Example: consent without marketing cookies saved 20 days ago is past the 14-day
            // limit, so the screen stays. With marketing cookies, the same consent stays valid for
            // 18 months and this line runs. SOCIAL_ONLY_ONCE never skips the screen.
            startMainActivity()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (gdprRepository.hasSaveData()) {
            menuInflater.inflate(R.menu.menu_gdpr, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.done) {
            // On the two overview screens, done leaves the consent flow. On any deeper screen it
            // acts like back.
            if(supportFragmentManager.findFragmentById(R.id.container) is GdprOverviewFragment ||
                    supportFragmentManager.findFragmentById(R.id.container) is GdprCookiesOverviewFragment ) {
                startMainActivity()
            } else {
                onBackPressed()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun startMainActivity() {
        val mainIntent = Intent(this@GdprActivity, MainActivity::class.java)
        val category = intent.getStringExtra("category")
        if(category != null)
            mainIntent.putExtra("category", category)
        val url = intent.getStringExtra("url")
        if(url != null)
            mainIntent.putExtra("url", url)

        // When it is not a fresh start, no new MainActivity is launched and finishing only closes
        // this screen.
        if(isFreshAppStart)
            startActivity(mainIntent)

        this@GdprActivity.finish()
    }

}
