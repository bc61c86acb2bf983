/*
 * Tests of the Japanese tokenizer: describe flattens every token to surface/part of
 * speech/reading, plus "/user" for user-dictionary entries, so whole results compare as arrays.
 * Pre-tokenized entries, plain strings or ready JPToken values, stay whole where they occur in the
 * text. A closed tokenizer throws IllegalStateException from isJapanese and from tokenizing, and a
 * second close is allowed.
 */
package com.draretra.jp_tokenizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class JpTokenizerTest {

  /**
   * The cast throws ClassCastException, failing the test, if any element is not a JPToken.
   */
  private static String[] describe(Object[] tokens) {
    return Arrays.stream(tokens).map(o -> (JPToken) o)
        .map(t -> t.getSurface() + "/" + t.getPos() + "/" + t.getReading() + (t.isUserDictEntry() ? "/user" : ""))
        .toArray(String[]::new);
  }

  @Test
  public void tokenizesAPlainSentence() {
    try (JpTokenizer tokenizer = JpTokenizer.create()) {
      assertArrayEquals(new String[] {"日本語/名詞/ニホンゴ", "を/助詞/ヲ", "勉強/名詞/ベンキョウ", "し/動詞/シ", "ます/助動詞/マス"},
          describe(tokenizer.tokenizeWithPreTokenized(new Object[0], "日本語を勉強します")));
    }
  }

  @Test
  public void preTokenizedEntriesStayWholeInTheirPlace() {
    try (JpTokenizer tokenizer = JpTokenizer.create()) {
      // The string entry gets part of speech and reading from the tokenizer, while the JPToken
      // keeps its own; both come back with "/user", though the JPToken's last argument is false.
      Object[] entries = {"東京タワー", new JPToken("ハローワーズ", "固有名詞", "ハローワーズ", false)};
      assertArrayEquals(new String[] {"東京タワー/名詞/トウキョウタワー/user", "で/助詞/デ", "ハローワーズ/固有名詞/ハローワーズ/user",
              "を/助詞/ヲ", "使う/動詞/ツカウ"},
          describe(tokenizer.tokenizeWithPreTokenized(entries, "東京タワーでハローワーズを使う")));
    }
  }

  @Test
  public void tellsJapaneseFromOtherText() {
    try (JpTokenizer tokenizer = JpTokenizer.create()) {
      assertTrue(tokenizer.isJapanese("ありがとう"));
      assertTrue(tokenizer.isJapanese("日本語"));
      assertFalse(tokenizer.isJapanese("我爱你"));
      assertFalse(tokenizer.isJapanese("hello world"));
      assertEquals(1, tokenizer.tokenizeWithPreTokenized(new Object[0], "hello").length);
    }
  }

  @Test
  public void closedTokenizerRefusesWork() {
    JpTokenizer tokenizer = JpTokenizer.create();
    tokenizer.close();
    tokenizer.close();
    assertTrue(tokenizer.isClosed());
    assertThrows(IllegalStateException.class, () -> tokenizer.isJapanese("日本"));
    assertThrows(IllegalStateException.class, () -> tokenizer.tokenizeWithPreTokenized(new Object[0], "日本"));
  }
}
