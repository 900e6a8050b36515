/*
 * Passes the repository's storeCode LiveData through unchanged and forwards postStoreCode, so
 * observers get whatever the repository publishes.
 */
package br.com.jalletra.convenio.ui.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import br.com.jalletra.convenio.data.repo.SettingsRepository

class SettingsViewModel(private val settingsRepository: SettingsRepository) : ViewModel() {

    val storeCode: LiveData<String?> = settingsRepository.storeCode

    fun postStoreCode() {
        settingsRepository.postStoreCode()
    }
}
