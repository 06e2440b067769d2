/*
 * Replacement for the FFmpeg wrapper library (see FFmpeg): hears whether ffmpeg can run.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
