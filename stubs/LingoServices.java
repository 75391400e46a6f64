/*
 * Stand-in for the web services that the share screen calls and that cannot be reached here: the
 * translation service (/plugin/translate), the account's apps and cards (/content/getAppsForUser,
 * /content/addUserCard) and the usage stats (/stat). One HTTPS server on 127.0.0.1:443 serves them
 * all; stubs/hosts sends their host names here. Its data lie beside it: accounts.properties (the
 * accounts with their apps, categories and rights) and glossary.properties (real machine
 * translation cannot be had: it translates word by word). The cards and stats it receives are
 * appended to cards.log and stats.log in the output folder, where start.sh put its certificate.
 *
 * Run: java stubs/LingoServices.java <this folder> <output folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LingoServices {
    /** What the app appends to the text before hashing it for the "verification" parameter. */
    private static final String VERIFICATION_PADDING = "VERIFICATION_PADDING_PLACEHOLDER";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    private static Properties accounts;
    private static Properties glossary;
    private static Path output;

    public static void main(String[] args) throws Exception {
        accounts = load(Path.of(args[0], "accounts.properties"));
        glossary = load(Path.of(args[0], "glossary.properties"));
        output = Path.of(args[1]);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(output.resolve("server.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/plugin/translate", LingoServices::translate);
        server.createContext("/content/getAppsForUser", LingoServices::appsForUser);
        server.createContext("/content/addUserCard", LingoServices::addUserCard);
        server.createContext("/stat", LingoServices::stat);
        server.start();
        System.out.println("LingoServices: serving on https://127.0.0.1:443");
    }

    /** Form q, sourceLang, targetLang, verification: the SHA-256 hex of q.trim() + "|" + the padding. */
    private static void translate(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(body(exchange));
        String text = form.getOrDefault("q", "");
        if (text.isEmpty() || !sha256(text.trim() + "|" + VERIFICATION_PADDING).equals(form.get("verification"))) {
            reply(exchange, 400, "{\"error\": \"missing text or wrong verification\"}");
            return;
        }
        String pair = form.get("sourceLang") + "-" + form.get("targetLang") + ".";
        Matcher words = WORD.matcher(text);
        StringBuilder translated = new StringBuilder();
        while (words.find()) {
            String word = words.group();
            String found = glossary.getProperty(pair + word.toLowerCase());
            if (found != null && Character.isUpperCase(word.charAt(0))) {
                found = Character.toUpperCase(found.charAt(0)) + found.substring(1);
            }
            words.appendReplacement(translated, Matcher.quoteReplacement(found != null ? found : word));
        }
        words.appendTail(translated);
        reply(exchange, 200, "{\"data\": {\"translations\": [{\"translatedText\": \""
                + json(escapeHtml(translated.toString())) + "\"}]}}");
    }

    /** Form account, optional authenticationMethod; Basic authorization. */
    private static void appsForUser(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(body(exchange));
        String account = authorizedAccount(exchange, form);
        if (account == null) {
            reply(exchange, 401, "{\"error\": \"unknown account or wrong password\"}");
            return;
        }
        reply(exchange, 200, "{\"apps\": " + accounts.getProperty(account + ".apps", "{}")
                + ", \"categories\": " + accounts.getProperty(account + ".categories", "{}")
                + ", \"rights\": " + accounts.getProperty(account + ".rights", "[]") + "}");
    }

    /** Form account, app, lang, sourceText, translationText, exampleText, exampleTranslation, categoryId. */
    private static void addUserCard(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(body(exchange));
        if (authorizedAccount(exchange, form) == null) {
            reply(exchange, 401, "{\"error\": \"unknown account or wrong password\"}");
        } else if (form.getOrDefault("sourceText", "").isEmpty()) {
            reply(exchange, 400, "{\"error\": \"a card needs a source text\"}");
        } else {
            log("cards.log", form);
            reply(exchange, 200, "{\"result\": \"OK\"}");
        }
    }

    /** Parameters in the URL: s.original, s.translation, s.name, s.value, s.version, s.plateform. */
    private static void stat(HttpExchange exchange) throws IOException {
        body(exchange);
        log("stats.log", parse(exchange.getRequestURI().getRawQuery()));
        reply(exchange, 200, "OK");
    }

    /** The account whose Basic credentials match the accounts file and the form's account, or null. */
    private static String authorizedAccount(HttpExchange exchange, Map<String, String> form) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        String account = colon < 0 ? credentials : credentials.substring(0, colon);
        String password = accounts.getProperty(account + ".password");
        boolean matches = colon >= 0 && password != null && password.equals(credentials.substring(colon + 1))
                && account.equals(form.get("account"));
        return matches ? account : null;
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new TreeMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static synchronized void log(String file, Map<String, String> entry) throws IOException {
        System.out.println("LingoServices: " + file + " " + entry);
        Files.writeString(output.resolve(file), entry + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String json(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
