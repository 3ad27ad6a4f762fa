/*
 * Cycle table columns, in the order CycleMapper.fromCursor reads them by index.
 */
package com.sx.sxtrainer.database.columns;

public class CycleColumns {

    public static final String[] columns = {
            "_idC", "cycle_session", "type", "av_pressure",
            "efficiency", "cycle_number", "session_numberC"
    };
}
