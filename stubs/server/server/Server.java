/*
 * Stand-in for the product's server (not reachable here): a JDK HTTP server on loopback with the
 * endpoints the engine library and the engine use. POST /config gives the engine config (Lua or
 * azure per service, and the engine file's link and MD5), POST /sts a new token each time, GET
 * /engine.trans the engine file, and the provider endpoints /translate, /transliterate, /detect,
 * /stt, /sdk_config (form-encoded) and GET /tts (a WAV). The protocol is CipherHelper's: the server
 * holds the RSA private key, takes the session key from X-Translate-pub, decrypts ht/encbin bodies
 * and encrypts its replies to POSTs.
 * Usage: Server [PORT [SERVICE …]] — PORT 0 (the default) picks a free one; each SERVICE
 * (speech_to_text, text_to_speech, translate, transliterate) named runs on azure instead of Lua.
 */
package server;

import cipher.CipherHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Server {
  public static final List<String> SERVICES = List.of("speech_to_text", "text_to_speech", "translate", "transliterate");

  private final HttpServer http;
  private final KeyPair keys;
  private final String publicKey;
  private final Set<String> azure;
  private final Providers providers = new Providers();
  private final byte[] engine;
  private final SecureRandom random = new SecureRandom();

  public Server(int port, Set<String> azureServices) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    keys = generator.generateKeyPair();
    publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    azure = azureServices;
    engine = EngineFile.encode(EngineFile.script());
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/", this::handle);
    http.start();
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public String publicKey() {
    return publicKey;
  }

  public void stop() {
    http.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/engine.trans")) {
        reply(exchange, 200, "application/octet-stream", engine);
        return;
      }
      if (path.equals("/tts")) {
        reply(exchange, 200, "audio/wav", providers.speak(form(exchange.getRequestURI().getRawQuery()).get("text")));
        return;
      }
      SecretKey session = sessionKey(exchange.getRequestHeaders().getFirst("X-Translate-pub"));
      byte[] body = exchange.getRequestBody().readAllBytes();
      if ("ht/encbin".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
        body = aes(Cipher.DECRYPT_MODE, session, body);
      }
      String request = new String(body, StandardCharsets.UTF_8);
      String answer;
      switch (path) {
        case "/config": answer = config().toString(); break;
        case "/sts": answer = sts(new JSONObject(request)).toString(); break;
        default: answer = provider(path, form(request)); break;
      }
      if (answer == null) {
        reply(exchange, 404, "text/plain", "no such endpoint".getBytes());
      } else if (session != null) {
        reply(exchange, 200, "ht/encbin", aes(Cipher.ENCRYPT_MODE, session, answer.getBytes(StandardCharsets.UTF_8)));
      } else {
        reply(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception e) {
      System.err.println(exchange.getRequestURI() + ": " + e);
      reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  private JSONObject config() throws Exception {
    JSONObject sdk = new JSONObject();
    for (String service : SERVICES) {
      sdk.put(service, azure.contains(service) ? "azure" : "lua");
    }
    JSONObject lua = new JSONObject().put("speech_to_text", "tone").put("text_to_speech", "tone")
        .put("translate", "glossary").put("transliterate", "icu").put("detect_lang", "script");
    String md5 = hex(MessageDigest.getInstance("MD5").digest(engine));
    return new JSONObject().put("code", 0).put("data", new JSONObject()
        .put("engine", new JSONObject().put("sdk", sdk).put("lua", lua))
        .put("download", new JSONObject().put("file_url", url() + "/engine.trans").put("file_checksum", md5)));
  }

  private JSONObject sts(JSONObject request) throws Exception {
    return new JSONObject().put("code", 0).put("data", new JSONObject()
        .put("token", UUID.randomUUID().toString()).put("region", "loopback").put("expire_in", 600)
        .put("token_type", request.optString("token_type", "api_key")));
  }

  /** A provider's reply, form-encoded; null for an unknown path. */
  private String provider(String path, Map<String, String> in) throws Exception {
    Map<String, String> out = new LinkedHashMap<>();
    String text = in.getOrDefault("text", "");
    switch (path) {
      case "/sdk_config":
        out.put("code", "0");
        out.put("region", "loopback");
        out.put("key", UUID.randomUUID().toString());
        break;
      case "/detect":
        out.put("code", "0");
        out.put("lang", providers.detect(text));
        break;
      case "/translate": {
        String source = in.getOrDefault("source", "");
        if (source.isEmpty() || source.equals("auto")) {
          source = providers.detect(text);
        }
        String target = in.getOrDefault("target", "");
        if (!Arrays.asList("en", "ja", "zh-CN", "ko", "es", "fr", "de").contains(target)) {
          out.put("code", "2001");
          out.put("message", "unsupported target language: " + target);
          break;
        }
        String result = providers.translate(text, source, target);
        out.put("code", "0");
        out.put("result", result);
        out.put("src_lang", source);
        out.put("dst_lang", target);
        out.put("translit", providers.transliterate(result));
        out.put("src_translit", providers.transliterate(text));
        out.put("support_translit", "true");
        out.put("engine", "glossary");
        break;
      }
      case "/transliterate":
        out.put("code", "0");
        out.put("result", providers.transliterate(text));
        out.put("src_lang", in.getOrDefault("target", ""));
        out.put("dst_lang", "en");
        out.put("engine", "icu");
        break;
      case "/stt":
        out.put("code", "0");
        out.put("result", providers.recognize(Base64.getMimeDecoder().decode(in.getOrDefault("audio", ""))));
        out.put("src_lang", in.getOrDefault("language", ""));
        out.put("engine", "tone");
        break;
      default:
        return null;
    }
    StringBuilder form = new StringBuilder();
    for (Map.Entry<String, String> entry : out.entrySet()) {
      form.append(form.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
          .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
    }
    return form.toString();
  }

  private SecretKey sessionKey(String header) throws Exception {
    if (header == null || !header.startsWith(publicKey)) {
      return null;
    }
    Cipher rsa = Cipher.getInstance(CipherHelper.RSA);
    rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate(), CipherHelper.Companion.getOAEP());
    return new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(header.substring(publicKey.length()))), "AES");
  }

  private byte[] aes(int mode, SecretKey key, byte[] data) throws Exception {
    if (key == null) {
      throw new IllegalArgumentException("no session key");
    }
    Cipher aes = Cipher.getInstance(CipherHelper.AES);
    if (mode == Cipher.DECRYPT_MODE) {
      aes.init(mode, key, new GCMParameterSpec(128, data, 0, 12));
      return aes.doFinal(data, 12, data.length - 12);
    }
    byte[] iv = new byte[12];
    random.nextBytes(iv);
    aes.init(mode, key, new GCMParameterSpec(128, iv));
    byte[] sealed = aes.doFinal(data);
    byte[] out = Arrays.copyOf(iv, 12 + sealed.length);
    System.arraycopy(sealed, 0, out, 12, sealed.length);
    return out;
  }

  private static Map<String, String> form(String text) {
    Map<String, String> fields = new HashMap<>();
    if (text != null) {
      for (String pair : text.split("&")) {
        int at = pair.indexOf('=');
        if (at > 0) {
          fields.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return fields;
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte b : bytes) {
      out.append(String.format("%02x", b));
    }
    return out.toString();
  }

  private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws Exception {
    Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 0,
        Set.copyOf(Arrays.asList(args).subList(Math.min(1, args.length), args.length)));
    System.out.println("url " + server.url());
    System.out.println("pub " + server.publicKey());
  }
}
