// Stand-in for the file-cloud server that SystemTrayProgram polls at http://filecloud.example/count.
// Run as: java stubs/FileCloud.java PORT FOLDER. It listens on the loopback address only, and
// GET /count answers the number of regular files now in FOLDER as a bare decimal line.
// The program reaches it through -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class FileCloud {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/count", exchange -> {
            long count;
            try (Stream<Path> files = Files.list(folder)) {
                count = files.filter(Files::isRegularFile).count();
            }
            byte[] body = (count + "\n").getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
