// Stand-in for the vendor's CMS server (cms.vendor.example:8087, an ad service that can't be had
// here): answers the app's two calls from a data file and serves the other files of stubs/.
package cms;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public class CmsServer {

    public static HttpServer start(Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(8087), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                byte[] body = Files.readAllBytes(path.startsWith("/api/") ? data : Paths.get("stubs", path));
                if (path.startsWith("/api/")) {
                    JSONObject cms = new JSONObject(new String(body, "UTF-8"));
                    Object answer = path.equals("/api/app/appStart") ? cms.getJSONArray("ads") : cms.getString("display");
                    body = new JSONObject().put("data", answer).toString().getBytes("UTF-8");
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (NoSuchFileException | JSONException e) {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
