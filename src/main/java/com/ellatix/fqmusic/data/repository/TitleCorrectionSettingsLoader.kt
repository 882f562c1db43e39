/*
 * Reads the title-correction enabled flag and the mode, taking the first value from each settings
 * flow, paired in that order.
 */
package com.ellatix.fqmusic.data.repository

import kotlinx.coroutines.flow.first

internal class TitleCorrectionSettingsLoader(
    private val settingsRepo: SettingsRepository
) {
    suspend operator fun invoke(): Pair<Boolean, Boolean> =
        settingsRepo.isTitleCorrectionEnabled.first() to settingsRepo.titleCorrectionMode.first()
}
