// Stand-in for the attendance server that the app uploads to (not part of this project):
// takes the app's multipart punch, stores it (a line in attendance.tsv and the photo) in
// its folder and answers as the app expects. Run: java stubs/server/attendance/AttendanceServer.java [port] [folder]
package attendance;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttendanceServer {
    public static final String PATH = "/attendance-system/upload_attendance_new1.php";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "attendance-data"));
        System.out.println("Attendance server at http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] reply = punch(parts(exchange.getRequestBody().readAllBytes(), type), folder)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The fields of a multipart/form-data body, by name. */
    static Map<String, byte[]> parts(byte[] body, String contentType) {
        Map<String, byte[]> fields = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) return fields;
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char a byte
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) continue;
            String value = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            fields.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return fields;
    }

    static synchronized String punch(Map<String, byte[]> form, Path folder) throws IOException {
        String name = text(form, "name").trim(), action = text(form, "action");
        double latitude, longitude;
        try {
            latitude = Double.parseDouble(text(form, "latitude"));
            longitude = Double.parseDouble(text(form, "longitude"));
        } catch (NumberFormatException e) {
            latitude = longitude = 0;
        }
        if (latitude == 0 && longitude == 0) {
            return "GPS_OFF: Your location did not reach the server. Please turn on GPS and try again.";
        }
        if (name.isEmpty()) return "ERROR: the name is missing";
        if (!action.equals("login") && !action.equals("logout")) return "ERROR: the action must be login or logout";
        byte[] photo = form.get("photo");
        if (photo == null || photo.length == 0) return "ERROR: the photo is missing";

        LocalDateTime now = LocalDateTime.now();
        String photoName = now.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")) + "_" + action + ".jpg";
        Files.write(folder.resolve(photoName), photo);
        String time = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String line = String.join("\t", time, name, action, String.valueOf(latitude), String.valueOf(longitude),
                text(form, "app_version"), photoName) + "\n";
        Files.writeString(folder.resolve("attendance.tsv"), line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "SUCCESS: " + action + " recorded for " + name + " at " + time;
    }

    private static String text(Map<String, byte[]> form, String field) {
        byte[] value = form.get(field);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }
}
