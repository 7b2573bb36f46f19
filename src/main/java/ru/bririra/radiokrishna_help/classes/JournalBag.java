/*
 * Carries one journal row from JournalClass.getLines to the list that shows it. The four public
 * fields are set once by the constructor and then read directly.
 */
package ru.bririra.radiokrishna_help.classes;

/**
 * Rows of the journal as the journal list shows them.
 */
public class JournalBag {

    /**
     * mtime is the row id, a time in milliseconds; mchannel is the channel, mtitle the stream
     * title and murl a link to the track, "" when there is none.
     */
    public static class Line {
        public String mtime;
        public String mchannel;
        public String mtitle;
        public String murl;

        public Line(String time, String channel, String title, String url) {
            mtime = time;
            mchannel = channel;
            mtitle = title;
            murl = url;
        }
    }
}
