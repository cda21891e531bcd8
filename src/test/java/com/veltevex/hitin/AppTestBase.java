package com.veltevex.hitin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Runs each test against a fresh stubs/ server on the playlist's port, serving a copy of
 * stubs/site that a test may change, and a fresh host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected File site;
    /** The stubs/ server (stubs/HitinServer.java, in the default package, so reached by name). */
    protected Object server;
    protected Host host;

    @Before
    public void startServerAndHost() throws Exception {
        site = Files.createTempDirectory("site").toFile();
        copy(new File("stubs/site"), site);
        server = Class.forName("HitinServer").getMethod("start", int.class, File.class).invoke(null, 8765, site);
        host = new Host();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.getClass().getMethod("stop").invoke(server);
            server = null;
        }
    }

    /**
     * Stops the stubs server and holds its port with a socket that answers nothing by itself, so
     * that a test can catch a request under way.
     */
    protected ServerSocket takeOverPort() throws Exception {
        stopServer();
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("localhost", 8765));
        socket.setSoTimeout(10000);
        return socket;
    }

    private static void copy(File from, File to) throws IOException {
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    protected String screen() {
        return Launcher.screen(host, "");
    }

    protected void step(String... steps) throws Exception {
        for (String step : steps) {
            Launcher.step(host, step);
        }
    }
}
