/*
 * Runtime exception, with an optional cause, that the Crashlytics manager never reports.
 */
package com.brarelia.newsappcommon.instrumentation

class IgnoredException @JvmOverloads constructor(throwable: Throwable? = null) : RuntimeException("Ignored Exception", throwable)
