/*
 * Replacement for the FFmpeg wrapper library, written from its callers. The served library only
 * runs ffmpeg binaries built for Android devices, so this one hands the work on to the machine's
 * ffmpeg (Debian's package), or to the program that the system property "ffmpeg" names.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;

    private volatile boolean running;

    /**
     * Unlike the library, which keeps the context to find the binary it installs in the app's
     * files, this stub ignores it.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    private static String binary() {
        return System.getProperty("ffmpeg", "ffmpeg");
    }

    private static Process start(String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(binary());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        return process;
    }

    /**
     * Runs "ffmpeg -version": a program that cannot start is not supported; one that fails is
     * reported to the handler.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // The library loads its binary on a background task and calls the handler later; this stub
        // blocks the calling thread until ffmpeg exits and calls every handler method before it
        // returns.
        Process process;
        try {
            process = start("-version");
        } catch (IOException e) {
            throw new FFmpegNotSupportedException(e.getMessage());
        }
        handler.onStart();
        try {
            if (process.waitFor() == 0) {
                handler.onSuccess();
            } else {
                handler.onFailure();
            }
        } catch (InterruptedException e) {
            handler.onFailure();
        }
        handler.onFinish();
    }

    /**
     * Runs ffmpeg with these arguments on a background thread; the handler hears each line it
     * prints, then its whole output as success or failure by exit code, on the main thread.
     */
    public synchronized void execute(final String[] args, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        running = true;
        final Handler mainThread = new Handler(Looper.getMainLooper());
        handler.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                boolean success = false;
                try {
                    Process process = start(args);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = reader.readLine()) != null; ) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    output.append(e.getMessage());
                }
                running = false;
                final boolean succeeded = success;
                final String result = output.toString();
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (succeeded) {
                            handler.onSuccess(result);
                        } else {
                            handler.onFailure(result);
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }
}
