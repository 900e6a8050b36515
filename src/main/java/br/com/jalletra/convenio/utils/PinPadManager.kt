/*
 * Keeps one process-wide link to the PIN pad: a Pinpad is built lazily from the injected Context,
 * with this object registered as its callback target. open, close and abort switch to the Default
 * dispatcher before delegating, while checkEvent and getCard first store the caller's callbacks in
 * _callbacks and then forward the input and output handler. extractTrack parses the fixed-layout
 * card output, and the callback overrides below answer the pad with no user interface of their
 * own.
 */
package br.com.jalletra.convenio.utils

import android.content.Context
import com.alnolix.lar.bc.Pinpad
import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutputHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object PinPadManager : PinpadCallbacks, KoinComponent {

    private val context: Context by inject()

    private var _callbacks: PinpadCallbacks? = null

    /**
     * Built on first access, so the Koin context must be available by then; because the property
     * is nullable, every delegating method yields null when no pad was built.
     */
    private val pinpad: Pinpad? by lazy { Pinpad.build(hashMapOf<String, Any>("context" to context), this) }

    fun setCallbacks(callbacks: PinpadCallbacks?): Unit = run { _callbacks = callbacks }

    suspend fun abort() = withContext(Dispatchers.Default) { pinpad?.abort() }

    /**
     * Close the PINPAD connection
     */
    suspend fun close(): Int? = withContext(Dispatchers.Default) { pinpad?.close() }

    /**
     * Open the PINPAD connection
     */
    suspend fun open(): Int? = withContext(Dispatchers.Default) { pinpad?.open() }

    /**
     * Checks for a PINPAD event
     *
     * @param callbacks The callback methods
     */
    fun checkEvent(input: String?, callbacks: PinpadCallbacks, handler: PinpadOutputHandler?): Int? =
        run {
            // Overwritten on every call, so only the callbacks from the most recent checkEvent or
            // getCard are kept.
            _callbacks = callbacks
            pinpad?.checkEvent(input, handler)
        }

    /**
     * Requests the card information from the PINPAD
     *
     * @param callbacks The callback methods. Optional
     */
    fun getCard(input: String, callbacks: PinpadCallbacks?, handler: PinpadOutputHandler?): Int? =
        run {
            _callbacks = callbacks
            pinpad?.getCard(input, handler)
        }

    class TrackData(var track1: String, var track2: String, var track3: String)

    /**
     * Extracts the three tracks from the PINPAD output, each one preceded by its length
     */
    fun extractTrack(output: String, offset: Int): TrackData {
        /**
         * Each track is a length field followed by data inside a fixed slot: a 2-digit length at
         * offset, a 2-digit length at offset+78 and a 3-digit length at offset+117. With offset 0
         * and output starting "05ABCDE", track1 is "ABCDE". A non-numeric length throws
         * NumberFormatException, and output that is too short throws
         * StringIndexOutOfBoundsException.
         */
        val tamanhoTrilha1 = output.substring(offset, offset + 2)
        val trilha1 = output.substring(offset + 2, offset + 2 + tamanhoTrilha1.toInt())

        val tamanhoTrilha2 = output.substring(offset + 78, offset + 80)
        val trilha2 = output.substring(offset + 80, offset + 80 + tamanhoTrilha2.toInt())

        val tamanhoTrilha3 = output.substring(offset + 117, offset + 120)
        val trilha3 = output.substring(offset + 120, offset + 120 + tamanhoTrilha3.toInt())
        return TrackData(trilha1, trilha2, trilha3)
    }

    override fun onAbort() {
    }

    override fun onShowMenu(
        id: Int,
        title: String?,
        items: Array<out String>,
        result: PinpadCallbacks.MenuResult
    ) {
    }

    /**
     * Answers 0 to the pad without displaying the message.
     */
    override fun onShowMessage(code: Int, text: String?): Int {
        return 0
    }

    override fun onShowPinEntry(prompt: String?, timeout: Long, charAttempts: Int): Int {
        return 0
    }

}
