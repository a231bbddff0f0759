/*
 * Package-private data holder for one track's playback state, with no behaviour.
 */
package com.valrovo.keyhookbyexec;

public class NEMplayStatus {
    String name;
    int currTime;
    int totalTime;
    boolean isPlaying;
    String lrc;
    String img;
    String singer;
    long time;
}
