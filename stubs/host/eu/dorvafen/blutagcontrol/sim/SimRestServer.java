// Stand-in for the company's REST service: the upload endpoint and the two PDF servlets the app
// calls, served by the JDK's HTTP server on 127.0.0.1.
package eu.dorvafen.blutagcontrol.sim;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.dorvafen.blulib.rest.model.AuthData;
import eu.dorvafen.blulib.rest.model.RestStatus;
import eu.dorvafen.blulib.rest.model.UploadBatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores uploaded batches and answers RestStatus; the servlets answer a one-page PDF listing the
 * query and, for a report, the last stored batch of that logger.
 */
public class SimRestServer {
    public static final String UPLOAD_PATH = "/bluconsolerest/1.0/resources/nfcmeasurementbatch";
    public static final String REPORT_PATH = "/nfc/ExportPdfReportServlet";
    public static final String CERTIFICATE_PATH = "/nfc/CertificateNfcServlet";

    private static final String ANONYMOUS = "anonymous";

    private final Gson gson = new Gson();
    private final Map<String, String> accounts = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<UploadBatch> batches = Collections.synchronizedList(new ArrayList<UploadBatch>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public SimRestServer() {
        accounts.put(AuthData.ANON, AuthData.ANON);
        // the upload dialog's "Upload anonymously" fills in this name and password
        accounts.put(ANONYMOUS, ANONYMOUS);
        accounts.put("demo", "demo1234");
    }

    public void addAccount(String name, String password) {
        accounts.put(name, password);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(UPLOAD_PATH, this::upload);
        server.createContext(REPORT_PATH, exchange -> pdf(exchange, "Temperature report"));
        server.createContext(CERTIFICATE_PATH, exchange -> pdf(exchange, "Calibration certificate"));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** e.g. "http://127.0.0.1:40123", the value for the app's server-address setting */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** batches accepted by the upload endpoint, oldest first */
    public List<UploadBatch> getBatches() {
        return new ArrayList<>(batches);
    }

    /** "METHOD /path?query" of every request received, oldest first */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void upload(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        UploadBatch batch = gson.fromJson(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), UploadBatch.class);
        AuthData auth = batch.authData;
        RestStatus status = new RestStatus();
        if (auth == null || auth.getUpass() == null || !auth.getUpass().equals(accounts.get(auth.getUname()))) {
            status.errCode = 1;
        } else {
            status.anonymousUpload = auth.isAnon() || ANONYMOUS.equals(auth.getUname());
            batches.add(batch);
        }
        send(exchange, "application/json; charset=utf-8", gson.toJson(status).getBytes(StandardCharsets.UTF_8));
    }

    private void pdf(HttpExchange exchange, String title) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        List<String> lines = new ArrayList<>();
        lines.add(title);
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!e.getKey().equals("password")) {
                lines.add(e.getKey() + ": " + e.getValue());
            }
        }
        UploadBatch batch = null;
        synchronized (batches) {
            for (UploadBatch b : batches) {
                if (String.format("%08X", b.loggerSerialNo).equals(query.get("loSerialNo"))) {
                    batch = b;
                }
            }
        }
        if (batch != null && batch.temps != null && batch.temps.length > 0) {
            int min = Short.MAX_VALUE;
            int max = Short.MIN_VALUE;
            for (short t : batch.temps) {
                min = Math.min(min, t);
                max = Math.max(max, t);
            }
            lines.add("Samples: " + batch.temps.length);
            lines.add("Min: " + min / 10.0 + " C, max: " + max / 10.0 + " C");
        }
        send(exchange, "application/pdf", pdfOf(lines));
    }

    /** One A4 page in Helvetica, one line of text each. */
    private static byte[] pdfOf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") '\n");
        }
        text.append("ET\n");
        byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.length + " >>\nstream\n" + new String(content, StandardCharsets.ISO_8859_1) + "endstream"
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xrefOffset = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefOffset + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
