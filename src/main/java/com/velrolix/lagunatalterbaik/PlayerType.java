package com.velrolix.lagunatalterbaik;

/** How the pages play their tracks. */
public enum PlayerType {
    STREAM
}
