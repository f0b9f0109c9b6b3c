package com.brarelia.newsappcommon.media;

import com.brarelia.newsappcommon.analyticssupport.VideoScreen;
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo;

/**
 * A video player: what it plays and on which screen.
 */
public interface NBCVideoPlayer extends NBCMediaPlayer {
    VideoScreen getCurrentVideoScreen();

    NBCVideoInfo getVideoInfo();
}
