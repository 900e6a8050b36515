/*
 * String constants naming a preferences store and the keys of values kept in it, so readers and
 * writers share one spelling.
 */
package br.com.jalletra.convenio.data.source.pref

object AppPrefConstants {
    const val PREF_NAME = "rv_cars_prefs"
    const val VEC_FLEET_TOKEN = "vec_fleet_token"
    const val LAST_TRANSACTION_IS_CANCEL = "last_transaction_is_cancel"
    const val STORE_CODE = "store_code"
    const val LAST_REFUND_DATA = "last_refund_data"
    const val LAST_PAYMENT_DATA = "last_payment_data"
    const val LAST_SALE = "last_sale"
}
