package co.kr.tordeno.NoodleCube.start;

import co.kr.tordeno.NoodleCube.AppConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Starts the stand-in store server (stubs/server/StoreServer.java) at AppConfig.httpBaseUrl
 * unless one already answers there, for the start and the tests. It runs as a child process of
 * this JVM, logs to target/stand-in-server.log and ends with it.
 */
public final class StandInServer {
    private StandInServer() {
    }

    public static synchronized void ensureRunning() throws IOException, InterruptedException {
        URI uri = URI.create(AppConfig.httpBaseUrl);
        if (answers(uri)) {
            return;
        }
        File java = new File(System.getProperty("java.home"), "bin/java");
        final Process server = new ProcessBuilder(java.getPath(), "stubs/server/StoreServer.java")
                .redirectErrorStream(true)
                .redirectOutput(new File("target", "stand-in-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.destroy();
            }
        }));
        for (int i = 0; i < 600 && !answers(uri); i++) {
            if (!server.isAlive()) {
                throw new IOException("the stand-in server ended: see target/stand-in-server.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers(URI uri) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
