package com.sx.sxtrainer.logging;

class TextLogEntry extends LogEntry
{

    @Override
    public String toString ()
    {
        // The tag is the whole message text, and each entry ends with one newline.
        return getHeader () + this.tag + lineSeparator ();
    }

}
