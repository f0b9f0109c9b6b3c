/*
 * Stand-in for ExoMedia 2.x's CaptionListener.
 */
package com.devbrackets.android.exomedia.listener;

import com.google.android.exoplayer.text.Cue;

import java.util.List;

public interface CaptionListener {
    void onCues(List<Cue> cues);
}
