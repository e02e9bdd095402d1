/*
 * Single-method callback that receives an optional Int.
 */
package com.obrevan.hello

interface IntroCheckCallback {
    fun onCall(value: Int?)
}
