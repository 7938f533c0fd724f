/*
 * Gives tests the running ValvoNixApplication's repository, to call the API directly.
 */
package ir.valvonix.tv

import androidx.test.core.app.ApplicationProvider

object ApiClientAccess {
    fun repository() = ApplicationProvider.getApplicationContext<ValvoNixApplication>().repository
}
