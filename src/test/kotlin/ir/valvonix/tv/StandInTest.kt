package ir.valvonix.tv

import ir.valvonix.tv.standin.ApiStandIn
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A test of the app on a TV-sized screen against its own API stand-in, ended after each test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
abstract class StandInTest {
    protected val server = ApiStandIn.start()

    @After
    fun stop() {
        AppDriver.closeAll()
        server.stop()
    }
}
