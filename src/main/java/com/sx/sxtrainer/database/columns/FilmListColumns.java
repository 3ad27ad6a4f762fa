/*
 * Film list columns, in the order FilmEntryMapper.fromCursor reads them by index.
 */
package com.sx.sxtrainer.database.columns;

public class FilmListColumns {

    public static final String[] columns = {
            "_idFl", "fl_user_id", "film_path", "film_name"
    };
}
