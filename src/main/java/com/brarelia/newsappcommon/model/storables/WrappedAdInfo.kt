package com.brarelia.newsappcommon.model.storables

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The DART wrapper around a feed's ad info: {"dart": {"params": ...}}.
 */
class WrappedAdInfo(@JsonProperty("dart") val dart: Dart? = null) {
    class Dart(@JsonProperty("params") val params: AdInfo? = null)
}
