/*
 * Decodes the first audio track of a media file into one byte array of decoder output, with
 * MediaExtractor reading compressed samples and MediaCodec decoding them. decode feeds one sample
 * per input buffer into the codec and, after each, drains every output buffer it can, appending
 * the bytes to an in-memory stream. The track's sample rate and channel count go into public
 * fields, so read them after decode returns. Each call puts a new extractor, codec and stream into
 * instance fields, so one instance serves one decode at a time.
 */
package com.draretra.lib.lua.utils

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

class AACDecoder {
    companion object {
        val TAG = AACDecoder::class.java.simpleName
    }

    private var mMediaExtractor: MediaExtractor? = null
    private var mAudioDecoder: MediaCodec? = null
    /**
     * Both stay 0 until a call finds an audio track, and keep their last values when a later call
     * finds none.
     */
    var sampleRate: Int = 0
    var channel: Int = 0
    private var outputStream: ByteArrayOutputStream? = null

    /**
     * Returns an empty array when the file has no audio track. On an exception it logs the message
     * and returns whatever was decoded before the exception.
     */
    fun decode(inputFile: File): ByteArray {
        try {

            outputStream = ByteArrayOutputStream()

            mMediaExtractor = MediaExtractor()
            mMediaExtractor!!.setDataSource(inputFile.absolutePath)

            Log.i(TAG, "decode start trackCount:" + mMediaExtractor!!.trackCount)
            for (index in 0 until mMediaExtractor!!.trackCount) {
                val format = mMediaExtractor!!.getTrackFormat(index)
                val mime = format.getString(MediaFormat.KEY_MIME)
                Log.d(TAG, "decode mime:$mime")
                // The first track whose MIME type starts with "audio/" is picked, and the rest are
                // ignored.
                if (mime != null && mime.startsWith("audio/")) {
                    mMediaExtractor!!.selectTrack(index)

                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

                    mAudioDecoder = MediaCodec.createDecoderByType(mime)
                    // No surface, crypto or flags are given, so the codec hands decoded bytes back
                    // in its output buffers.
                    mAudioDecoder?.configure(format, null, null, 0)

                    break
                }
            }

            if (mAudioDecoder == null) {
                Log.w(TAG, "Can't find audio info!")
                mMediaExtractor?.release()
                return ByteArray(0)
            }

            Log.i(TAG, "decode info sampleRate=$sampleRate,channel=$channel")

            mAudioDecoder!!.start()

            var isEOF = false
            val info: MediaCodec.BufferInfo = MediaCodec.BufferInfo()
            while (!isEOF) {
                // A timeout of -1 waits until an input buffer is free; a negative index then ends
                // the loop.
                val inIndex: Int = mAudioDecoder!!.dequeueInputBuffer(-1)
                if (inIndex >= 0) {

                    val buf: ByteBuffer =
                        mAudioDecoder!!.getInputBuffer(inIndex) ?: return ByteArray(0)
                    buf.clear()

                    // readSampleData returns a negative size once the extractor has no samples
                    // left.
                    val sampleSize: Int = mMediaExtractor!!.readSampleData(buf, 0)
                    if (sampleSize < 0) {
                        // An empty buffer flagged end of stream tells the codec to flush its
                        // remaining output.
                        mAudioDecoder!!.queueInputBuffer(
                            inIndex,
                            0,
                            0,
                            0L,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        )
                        isEOF = true
                    } else {
                        // Every sample is queued with a timestamp of 0.
                        mAudioDecoder!!.queueInputBuffer(
                            inIndex,
                            0,
                            sampleSize,
                            0L,
                            0
                        )
                        mMediaExtractor!!.advance()
                    }

                    // 10000 is in microseconds, so each wait lasts up to 10 ms. Any negative
                    // result, including format-change notices, ends this drain until the next
                    // input buffer is queued; after the end of stream, the drain goes on until
                    // the decoder gives back the end flag with its last frames.
                    var outIndex: Int = mAudioDecoder!!.dequeueOutputBuffer(info, 10000)
                    while (outIndex >= 0 || (isEOF && info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0)) {
                        if (outIndex < 0) {
                            outIndex = mAudioDecoder!!.dequeueOutputBuffer(info, 10000)
                            continue
                        }
                        val nioBuffer: ByteBuffer =
                            mAudioDecoder!!.getOutputBuffer(outIndex) ?: break

                        // info.size is the length of valid decoded data in this buffer.
                        val outData = ByteArray(info.size)
                        nioBuffer.get(outData)
                        nioBuffer.clear()

                        outputStream?.write(outData)

                        // false returns the buffer to the codec without rendering it.
                        mAudioDecoder!!.releaseOutputBuffer(outIndex, false)

                        outIndex = mAudioDecoder!!.dequeueOutputBuffer(info, 10000)
                    }
                } else {
                    isEOF = true
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, e.message ?: "")
        }

        // Both are released after success and after a caught exception.
        mMediaExtractor?.release()
        mAudioDecoder?.release()

        // The bytes are copied out before the stream is closed.
        val audioData = outputStream!!.toByteArray()
        outputStream?.flush()
        outputStream?.close()

        Log.i(TAG, "decode finish")
        return audioData
    }

}
