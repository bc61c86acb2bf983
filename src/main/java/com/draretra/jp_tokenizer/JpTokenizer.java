/*
 * Wraps a native tokenizer reached through JNI. Construction asks the native side for a handle;
 * the Japanese check and the pre-tokenized tokenizing pass that handle's work to native code;
 * close frees it. Instances come fresh from create or shared from getInstance. Every public
 * operation checks the closed flag first, so a call after close throws IllegalStateException
 * instead of reaching native code with a freed handle.
 */
package com.draretra.jp_tokenizer;

import java.io.Closeable;

public class JpTokenizer implements Closeable {
    static {
        // Loads the native library once when the class initializes; none of the native methods
        // below can run before this.
        System.loadLibrary("jp_tokenizer");
    }

    private static JpTokenizer shared;

    /**
     * Native handle; zero means none was created or it has already been freed.
     */
    private long tokenizerPtr;
    private volatile boolean closed = false;

    // 私有构造函数
    private JpTokenizer() {
        this.tokenizerPtr = createTokenizer();
        // A zero handle means native creation failed, so the object is never handed out.
        if (this.tokenizerPtr == 0) {
            throw new RuntimeException("Failed to create native tokenizer");
        }
    }

    // 创建方法，每次都返回新实例
    public static JpTokenizer create() {
        return new JpTokenizer();
    }

    // 检查是否已关闭
    private void ensureNotClosed() {
        if (closed) {
            throw new IllegalStateException("JpTokenizer has been closed");
        }
    }

    /**
     * 获取单例实例
     */
    public static synchronized JpTokenizer getInstance() {
        // Lazily builds one shared instance, and a new one once it was closed; synchronized so
        // concurrent first calls create only one.
        if (shared == null || shared.closed) {
            shared = new JpTokenizer();
        }
        return shared;
    }

    // 实现 Closeable 接口的 close 方法
    @Override
    public synchronized void close() {
        // Frees the handle at most once: after the first call the closed flag makes every later
        // call do nothing.
        if (!closed && tokenizerPtr != 0) {
            destroyTokenizer(tokenizerPtr);
            tokenizerPtr = 0;
            closed = true;
        }
    }

    // 添加 finalize 方法作为后备清理机制
    @Override
    public void finalize() throws Throwable {
        // Fallback for instances never closed: it warns and frees the native handle when the
        // object is finalized.
        if (!closed && tokenizerPtr != 0) {
            System.err.println("Warning: JpTokenizer was not properly closed. Please call close() explicitly.");
            close();
        }
        super.finalize();
    }

    // 提供状态检查方法
    public boolean isClosed() {
        return closed;
    }

    // 增加安全性检查
    public boolean isJapanese(String text) {
        ensureNotClosed();
        return isJapaneseNative(text);
    }

    public Object[] tokenizeWithPreTokenized(Object[] preTokenizedArray, String replacementText) {
        ensureNotClosed();
        return tokenizeWithPreTokenizedNative(preTokenizedArray, replacementText);
    }

    // JNI Methods
    private native long createTokenizer();

    private native void destroyTokenizer(long tokenizerPtr);

    private native boolean isJapaneseNative(String text);

    private native Object[] tokenizeWithPreTokenizedNative(Object[] preTokenizedArray, String replacementText);
}
