package com.brarelia.newsappcommon.utils

/**
 * Thrown when a template names a key that has no value.
 */
class MissingDataException(message: String) : RuntimeException(message)
