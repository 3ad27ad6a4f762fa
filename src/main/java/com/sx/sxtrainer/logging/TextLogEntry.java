package com.sx.sxtrainer.logging;

class TextLogEntry extends LogEntry
{

    @Override
    public String toString ()
    {
        // The message is the whole entry text, and each entry ends with one newline.
        return getHeader () + this.message + lineSeparator ();
    }

}
