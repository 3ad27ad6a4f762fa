/*
 * Slideshow list columns, in the order SlideshowEntryMapper.fromCursor reads them by index.
 */
package com.sx.sxtrainer.database.columns;

public class SlideshowListColumns {

    public static final String[] columns = {
            "_idSl", "sl_user_id", "folder_path"
    };
}
