/*
 * Checks that the generated R id for app_name has the asserted value and resolves to the app's
 * name under Robolectric.
 */
package ir.valvonix.tv

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appNameResolvesThroughTheIdThatRJavaGives() {
        val context = ApplicationProvider.getApplicationContext<ValvoNixApplication>()
        assertEquals(0x7f0c0003, R.string.app_name)
        assertEquals("ValvoNix TV", context.getString(R.string.app_name))
    }
}
