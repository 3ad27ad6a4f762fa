/*
 * Session table columns in cursor order: SessionMapper.fromCursor reads index 0 as _idS through
 * index 12 as session_numberS, so reordering this array breaks it.
 */
package com.sx.sxtrainer.database.columns;

public class SessionColumns {

    public static final String[] columns = {
            "_idS", "user_id", "amplification", "test_result",
            "curr_film_path", "curr_film_stop_time", "curr_slideshow_folder_path",
            "curr_slide_order_number", "film_list_id", "slideshow_list_id",
            "session_cycle", "session_timestamp", "session_numberS"
    };
}
