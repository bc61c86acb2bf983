package examples;

import com.draretra.jp_tokenizer.JPToken;
import com.draretra.jp_tokenizer.JpTokenizer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The Japanese tokenizer: reads a line of text (and, as arguments, the pre-tokenized entries that
 * must stay whole), prints whether it is Japanese and its tokens.
 */
public class TokenizerExample {
  public static void main(String[] args) throws Exception {
    String line = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
    try (JpTokenizer tokenizer = JpTokenizer.create()) {
      System.out.println("isJapanese: " + tokenizer.isJapanese(line));
      for (Object o : tokenizer.tokenizeWithPreTokenized(args, line)) {
        JPToken token = (JPToken) o;
        System.out.println(token.getSurface() + "\t" + token.getPos() + "\t" + token.getReading()
            + (token.isUserDictEntry() ? "\t(pre-tokenized)" : ""));
      }
    }
  }
}
