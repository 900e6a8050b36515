/*
 * Carries a refund's nsu, card number and amount between Android components as a Parcelable,
 * writing and reading the three fields in one fixed order.
 */
package br.com.jalletra.convenio.data.model

import android.os.Parcel
import android.os.Parcelable

data class RefundData(
    var nsu: String = "",
    var cardNumber: String = "",
    var amount: Long = 0
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The order must match createFromParcel, two strings then a long, or the values are read
        // back into the wrong fields.
        parcel.writeString(nsu)
        parcel.writeString(cardNumber)
        parcel.writeLong(amount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RefundData> {
        override fun createFromParcel(parcel: Parcel): RefundData {
            return RefundData(parcel.readString()!!, parcel.readString()!!, parcel.readLong())
        }

        override fun newArray(size: Int): Array<RefundData?> {
            return arrayOfNulls(size)
        }
    }
}
