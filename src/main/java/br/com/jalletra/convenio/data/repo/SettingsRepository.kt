/*
 * Keeps a store code in preferences and republishes it through a LiveData. saveStoreCode writes
 * the value, posts the stored value to observers and returns it read back from preferences.
 * postStoreCode can also be called alone to push the saved value to observers without writing.
 */
package br.com.jalletra.convenio.data.repo

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import br.com.jalletra.convenio.data.source.pref.AppPrefConstants
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SettingsRepository(private val appPreferences: AppPreferences) {
  private val _storeCode = MutableLiveData<String?>()

  /**
   * Emits nothing until postStoreCode first posts a value.
   */
  val storeCode: LiveData<String?> = liveData(Dispatchers.IO) {
    emitSource(_storeCode)
  }

  suspend fun saveStoreCode(storeCode: String?): String? = withContext(Dispatchers.IO) {
    appPreferences.put(AppPrefConstants.STORE_CODE, storeCode)
    postStoreCode()
    // Returns the value read back from preferences, not the argument itself.
    return@withContext getStoreCode()
  }

  fun postStoreCode() {
    _storeCode.postValue(appPreferences.getString(AppPrefConstants.STORE_CODE))
  }

  // Renamed on the JVM to avoid clashing with the storeCode property getter
  @JvmName("getStoreCode_2")
  fun getStoreCode() = appPreferences.getString(AppPrefConstants.STORE_CODE)
}
