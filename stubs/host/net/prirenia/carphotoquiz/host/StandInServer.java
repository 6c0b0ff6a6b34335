// Stand-in for the servers the app fetches from (the image server and the other-apps server), which
// can't be reached here. One HTTPS server on 127.0.0.1:443 answers the app's own addresses; the
// hosts file and trust store that surefire's argLine names point the host names at it.
//  - /images/carphotoquiz/<subject>/<size>/<id>.jpg: a JPEG of the asked width, one solid colour per id
//  - /ourapps/apps.json: the other-apps list from stubs/data; /ourapps/<name>.png: a solid picture per name
package net.prirenia.carphotoquiz.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start binds one server for the whole JVM, and later calls return at once until stop clears the
 * field. Every request goes to handle, which checks the path against the two patterns and the
 * apps.json path and answers anything else with an empty 404.
 */
public class StandInServer {
    private static final Pattern IMAGE = Pattern.compile("/images/carphotoquiz/[a-z0-9_]+/w(\\d+)/(\\w+)\\.jpg");
    private static final Pattern APP_PICTURE = Pattern.compile("/ourapps/(\\w+)\\.png");
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The key store comes from the directory in the test.tls.dir system property and must open
        // with the same password as the key manager.
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.dir") + "/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher image = IMAGE.matcher(path);
        Matcher appPicture = APP_PICTURE.matcher(path);
        if (image.matches()) {
            int width = Integer.parseInt(image.group(1));
            // A w800 path gives an 800×600 picture, since the height is three quarters of the
            // width.
            send(exchange, "image/jpeg", picture(width, width * 3 / 4, image.group(2), "jpg"));
        } else if (path.equals("/ourapps/apps.json")) {
            try (InputStream in = StandInServer.class.getResourceAsStream("/stubs/ourapps/apps.json")) {
                send(exchange, "application/json", in.readAllBytes());
            }
        } else if (appPicture.matches()) {
            send(exchange, "image/png", picture(96, 96, appPicture.group(1), "png"));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /** One solid colour per name, so each id's picture can be told apart. */
    static int colorOf(String name) {
        return Color.HSBtoRGB(((name.hashCode() * 0x9E3779B9) >>> 24) / 256f, 0.6f, 0.8f) & 0xffffff;
    }

    private static byte[] picture(int width, int height, String name, String format) throws IOException {
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int color = colorOf(name);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bufferedImage.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, format, out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.getResponseHeaders().set("Content-Type", contentType + (contentType.startsWith("image") ? "" : "; charset=utf-8"));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
