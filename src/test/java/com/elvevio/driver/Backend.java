package com.elvevio.driver;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import server.BackendStub;

/** Runs the server stand-in on port 443 and hands its printed request lines to the test. */
public class Backend {

    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private final List<String> received = new ArrayList<String>();
    private final BackendStub stub;

    public Backend(String version, File file) throws Exception {
        stub = new BackendStub(new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                requests.add(line);
            }
        }, version, file);
        stub.start(443, "target/stub/keystore.jks", "changeit");
    }

    /** The first request line not yet taken that contains the text; null if none comes in time. */
    public String next(String text, long millis) throws InterruptedException {
        String[] found = new String[1];
        Waiting.until(() -> {
            requests.drainTo(received);
            for (String line : received) {
                if (line.contains(text)) {
                    found[0] = line;
                    return received.remove(line);
                }
            }
            return false;
        }, millis);
        return found[0];
    }

    public void stop() {
        stub.stop();
    }
}
