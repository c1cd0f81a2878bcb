package com.Mivorio.suara.mobilelegend;

/** How the player reads a track; the screens keep the value PodcastPreferences returns. */
public enum PlayerType { STREAM }
