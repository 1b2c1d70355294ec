/*
 * Carries the failure text given to error callbacks, which Controller fills with the exception's
 * toString.
 */
package com.lanroro.io

data class APIErrorCallback(val error: String?)
