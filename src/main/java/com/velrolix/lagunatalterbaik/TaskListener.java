package com.velrolix.lagunatalterbaik;

/** Hears how a background task ended. */
public interface TaskListener {
    void onCancelled();

    void onExecute(boolean success, Object result);
}
