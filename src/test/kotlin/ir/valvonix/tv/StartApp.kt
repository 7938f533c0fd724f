package ir.valvonix.tv

import android.media.tv.TvContract
import ir.valvonix.tv.standin.ApiStandIn
import ir.valvonix.tv.standin.TvProviderStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not part of the test run: starts the API stand-in, launches the app
 * as Android does (ValvoNixApplication from the manifest, then MainActivity) on a TV-sized screen,
 * enters the stand-in's domain in the server-domain field, and writes a PNG of the pairing screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = ApiStandIn.start()
        Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
        val driver = AppDriver()
        driver.useServer(server)
        driver.waitUntil("a pairing code") { driver.viewModel.state.value.pairing != null }
        driver.waitFor(driver.viewModel.state.value.pairing!!.userCode)
        val file = File("target/start-screen.png").absoluteFile
        driver.screenshot(file)
        println("Screen: $file")
        println("Texts: ${driver.texts()}")
        AppDriver.closeAll()
        server.stop()
    }
}
