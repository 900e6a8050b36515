/*
 * Fetches report entries over the XML client and renders them into a receipt file, sharing one
 * loading flag between both jobs. fetchReport builds a request for a date and passes it to
 * handleResponse. handleResponse converts the XML reply to a JSON object, parses its "Lanctos"
 * node with Gson and returns a pair of entries and failure. drawSaleReport turns entries into a
 * file and returns toFile's result, or null if anything throws. Each job posts true to _isLoading
 * when it starts and false on each branch it returns through.
 */
package br.com.jalletra.convenio.data.repo

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import br.com.jalletra.convenio.data.model.DefaultFailure
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import br.com.jalletra.convenio.data.source.retrofit.HttpResult
import br.com.jalletra.convenio.data.source.retrofit.client.XMLAPIClient
import br.com.jalletra.convenio.data.source.retrofit.payload.ReportRequest
import br.com.jalletra.convenio.data.source.retrofit.response.Lancto
import br.com.jalletra.convenio.data.source.retrofit.response.LanctosResponse
import br.com.jalletra.convenio.data.source.retrofit.response.ListLanctosResponse
import br.com.jalletra.convenio.utils.FILE_NAME_SALE_RECEIPT
import br.com.jalletra.convenio.utils.convertXMLResponse
import br.com.jalletra.convenio.utils.defaultError
import br.com.jalletra.convenio.utils.defaultFailure
import br.com.jalletra.convenio.utils.drawReport
import br.com.jalletra.convenio.utils.toFile
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

class ReportRepository(private val xmlClient: XMLAPIClient, private val appPreferences: AppPreferences, private val context: Context) {
  private val _isLoading = MutableLiveData<Boolean>()
  /**
   * Mirrors _isLoading through emitSource once observed, so observers only ever see values the
   * methods below post.
   */
  val isLoading: LiveData<Boolean> = liveData(Dispatchers.IO) {
    emitSource(_isLoading)
  }

  private suspend fun handleResponse(payload: RequestBody): Pair<List<Lancto>?, DefaultFailure?> = withContext(Dispatchers.IO) {
    // Stays null on the successful branch, so a 2xx reply always pairs with a null failure.
    var error: DefaultFailure? = null
    when (val responseData = xmlClient.connect(payload)) {
      is HttpResult.Success -> {
        val result: Response<ResponseBody> = responseData.data
        // Non-2xx replies skip parsing and take their failure from defaultFailure.
        return@withContext when (result.isSuccessful) {
          true -> {
            val jsonObject = result.convertXMLResponse()
            // A null JSON object or one without "Lanctos" yields (null, null), so callers must
            // treat both parts being null as an empty result.
            val list = when (jsonObject) {
              null -> null
              else -> {
                when {
                  jsonObject.has("Lanctos") ->
                    jsonObject
                      .getJSONObject("Lanctos").toString().let {
                        // Parses the node as a list first; if Gson throws, it retries as a single
                        // entry wrapped in a one-element list.
                        try {
                          Gson().fromJson(it, ListLanctosResponse::class.java)?.lancto
                        } catch (e: Exception) {
                          // A single entry comes as an object instead of a list
                          @Suppress("UNCHECKED_CAST")
                          listOf(Gson().fromJson(it, LanctosResponse::class.java)?.lancto) as List<Lancto>
                        }
                      }

                  else -> null
                }
              }
            }
            _isLoading.postValue(false)
            Pair(list, error)
          }

          else -> {
            // The pair carries whatever the callback assigned, or null if it never runs.
            result.defaultFailure { defaultFailure ->
              error = defaultFailure
            }
            _isLoading.postValue(false)
            Pair(null, error)
          }
        }
      }

      is HttpResult.Error -> {
        // Transport exceptions are mapped to a failure the same way as HTTP errors.
        responseData.exception.defaultError {
          error = it
        }
        _isLoading.postValue(false)
        return@withContext Pair(null, error)
      }
    }
  }

  suspend fun fetchReport(date: String): Pair<List<Lancto>?, DefaultFailure?> = withContext(Dispatchers.IO) {
    // Posted before the request is built, so the flag is already true during the network call that
    // handleResponse later clears.
    _isLoading.postValue(true)
    ReportRequest
      .Builder()
      .dateReport(date).build()
    .let {
      handleResponse(it)
    }
  }


  /**
   * Runs on the Default dispatcher, not IO, unlike the fetch path.
   */
  suspend fun drawSaleReport(info: List<Lancto>, date: String): String? = withContext(Dispatchers.Default) {
    _isLoading.postValue(true)
    try {
      drawReport(context, appPreferences, info, date)
        .let {
          it.toFile(context, FILE_NAME_SALE_RECEIPT)
        }.also {
          _isLoading.postValue(false)
        }
    } catch (e: Exception) {
      _isLoading.postValue(false)
      null
    }
  }
}
