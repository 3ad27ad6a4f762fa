/*
 * Names the two media modes stored in PlaybackState, defaulting to RELAX_SHOW_MEDIA.
 */
package com.sx.sxtrainer.session;

public enum MediaMode {
    WORK_SHOW_MEDIA,
    RELAX_SHOW_MEDIA
}
