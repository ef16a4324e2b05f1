/*
 * Selects which endpoint ApiCall.request calls and how it parses the body.
 */
package com.brarenix.mahartv.network

enum class ApiType {
    LIVE,PRMOTE
}
