/*
 * Mutable payment state that @Parcelize makes Parcelable; the defaults set installment to 1 and
 * preset matricula and typeFuel.
 */
package br.com.jalletra.convenio.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PaymentData (
    var cardNumber: String = "",
    var amount: Long = 0L,
    var password: String = "",
    var installment: Int = 1,
    var numberKm: Long = 0L,
    var qtdLitros: Long = 0L,
    var matricula: String  = "5030",
    var typeFuel: String = "Gasolina"
): Parcelable
