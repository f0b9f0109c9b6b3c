/*
 * Media player contract that also exposes whether it plays in the background and its current audio
 * info, which may be null.
 */
package com.brarelia.newsappcommon.media

import com.brarelia.newsappcommon.model.structures.NBCAudioInfo

interface NBCAudioPlayer : NBCMediaPlayer {

    val isBackground: Boolean

    val audioInfo: NBCAudioInfo?
}
