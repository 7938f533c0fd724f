/*
 * Click action for a downloaded item: plays it through onPlay when canPlay returns true, otherwise
 * writes a Persian notice about periodic offline subscription checks into localMessage.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import ir.valvonix.tv.data.OfflineDownload

internal class DownloadRowClickAction(
    private val canPlay: () -> Boolean,
    private val onPlay: (OfflineDownload) -> Unit,
    private val item: OfflineDownload,
    private val localMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // canPlay is evaluated on each click, so the outcome reflects state at click time, not
        // when the action was built.
        if (canPlay()) {
            onPlay(item)
        } else {
            localMessage.value = "برای پخش آفلاین، اتصال اشتراک باید حداقل هر ۷ روز بررسی شود."
        }
    }
}
