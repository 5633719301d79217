/*
 * Stand-in for the crash-report server, which can't be had here: stores the body of each PUT, on any
 * path, as a new file in the given folder, answers 200 and prints a line.
 * Run: java stubs/ReportServer.java <port> <folder>; tests start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ReportServer
{
    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Path report = Files.write(Files.createTempFile(folder.toPath(), "report-", ".txt"), body);
            System.out.println("ReportServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ", "
                    + body.length + " bytes -> " + report);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ReportServer: listening on 127.0.0.1:" + args[0]);
    }
}
