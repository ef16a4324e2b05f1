/*
 * Element of the promo data array; Gson fills name from each JSON object.
 */
package com.brarenix.mahartv.network

data class PromoModel(val name: String)
