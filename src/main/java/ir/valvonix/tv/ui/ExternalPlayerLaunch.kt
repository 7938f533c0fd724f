/*
 * Holds the context, playback selection, player package name and subtitle folder, so that a later
 * suspending call hands them unchanged to launchTvExternalPlayer.
 */
package ir.valvonix.tv.ui

import android.content.Context
import ir.valvonix.tv.data.PlaybackSelection
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class ExternalPlayerLaunch(
    private val context: Context,
    private val selection: PlaybackSelection,
    private val packageName: String,
    private val subtitleFolder: File,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        launchTvExternalPlayer(context, selection, packageName, subtitleFolder)
    }
}
