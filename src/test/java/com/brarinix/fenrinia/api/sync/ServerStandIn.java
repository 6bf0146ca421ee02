package com.brarinix.fenrinia.api.sync;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The server stand-in (stubs/server) as a child process on a free port, logging to a file. */
public final class ServerStandIn {

    public final Process process;
    public final String base;
    private final File log;

    public ServerStandIn(File log) throws Exception {
        this.log = log;
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/FamilyServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(log).start();
        base = "http://127.0.0.1:" + port;
        for (int i = 0; i < 200; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    /** The last validation code that the server "sent" by SMS to +phone, read from its log. */
    public String lastSmsCode(String phone) throws Exception {
        Matcher sms = Pattern.compile("SMS to \\+" + phone + ": your validation code is (\\d+)")
                .matcher(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        String code = null;
        while (sms.find()) {
            code = sms.group(1);
        }
        return code;
    }
}
