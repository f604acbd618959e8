package at.orf.android

import android.app.Application
import at.orf.android.host.Host
import at.orf.android.host.MediaSessionHostShadows
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.backend.StubBackend

/** Runs a test in the app under Robolectric, pointed at the stand-in backend; each test gets a new BaseApplication. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [MediaSessionHostShadows.Session::class, MediaSessionHostShadows.Controller::class])
abstract class AppTest {

    val app: Application get() = RuntimeEnvironment.getApplication()
    val backend: StubBackend get() = Host.backend

    @Before
    fun pointAppAtBackend() {
        Host.backend
    }

    @After
    fun stopApp() {
        stopKoin()
    }
}
