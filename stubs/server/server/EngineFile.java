/*
 * Stand-in for the product's server (not reachable here): the encoder of the engine file format
 * whose reader is EngineDecryptHelper. Fields are little-endian: version (short), service (4
 * bytes), env (short), timestamp (long), envMethod (short), then three blocks each after its int
 * length: a random plain key, the engine key mixed with the plain key, and the script mixed with
 * the engine key (crypto.KeyMixer both ways).
 * Run as a program, it writes the engine script to the given file (the app's fallback asset).
 */
package server;

import crypto.KeyMixer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

public final class EngineFile {
  private EngineFile() {
  }

  /** The engine script that ships with the server. */
  public static byte[] script() throws IOException {
    try (InputStream in = EngineFile.class.getResourceAsStream("/engine.lua")) {
      return in.readAllBytes();
    }
  }

  public static byte[] encode(byte[] script) {
    SecureRandom random = new SecureRandom();
    byte[] plainKey = new byte[16];
    byte[] engineKey = new byte[32];
    random.nextBytes(plainKey);
    random.nextBytes(engineKey);
    byte[] encKey = KeyMixer.INSTANCE.mix(plainKey, engineKey);
    byte[] data = KeyMixer.INSTANCE.mix(engineKey, script);
    ByteBuffer out = ByteBuffer.allocate(2 + 4 + 2 + 8 + 2 + 12 + plainKey.length + encKey.length + data.length)
        .order(ByteOrder.LITTLE_ENDIAN);
    out.putShort((short) 1).put("lua ".getBytes()).putShort((short) 1).putLong(System.currentTimeMillis())
        .putShort((short) 1);
    out.putInt(plainKey.length).put(plainKey).putInt(encKey.length).put(encKey).putInt(data.length).put(data);
    return out.array();
  }

  public static void main(String[] args) throws IOException {
    Path file = Path.of(args[0]);
    Files.createDirectories(file.getParent());
    Files.write(file, encode(script()));
  }
}
