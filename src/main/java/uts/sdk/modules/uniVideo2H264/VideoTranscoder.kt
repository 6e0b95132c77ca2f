/*
 * Converts the first video track of an input file to H.264 in an MP4, on a background thread, and
 * reports the outcome through a callback. transcode starts a worker that runs doTranscode.
 * doTranscode finds the track, wires a decoder so it renders into the encoder's input surface, and
 * opens the muxer. processTranscode then moves samples from the extractor to the decoder, through
 * the surface to the encoder, and on to the muxer until the encoder emits end of stream. Only the
 * video track is selected, so no other track reaches the output.
 */
package uts.sdk.modules.uniVideo2H264

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import android.view.Surface
import java.io.File

/**
 * 视频转码器：将视频轨道转码为 H.264/MP4
 */
class VideoTranscoder {
    
    /**
     * 转码回调接口
     */
    interface TranscodeCallback {
        /**
         * Both callback methods are invoked on the worker thread started by transcode, not on the
         * caller's thread.
         */
        fun onSuccess(outputPath: String)
        fun onError(error: String)
    }
    
    companion object {
        private const val TAG = "VideoTranscoder"
        /**
         * Used as the timeout for every dequeue. One loop pass can do up to three dequeues, so it
         * can block for about 30 ms in the worst case.
         */
        private const val TIMEOUT_US = 10000L // 10ms
        
        /**
         * 执行转码
         */
        fun transcode(
            inputPath: String,
            outputPath: String,
            bitrate: Int,
            callback: TranscodeCallback
        ) {
            // Returns at once. All codec work, and therefore every callback, happens on this new
            // thread.
            Thread {
                try {
                    doTranscode(inputPath, outputPath, bitrate, callback)
                } catch (e: Exception) {
                    Log.e(TAG, "转码异常", e)
                    // Exceptions with a null message still produce a non-null error string for the
                    // callback.
                    callback.onError(e.message ?: "未知错误")
                }
            }.start()
        }
        
        private fun doTranscode(
            inputPath: String,
            outputPath: String,
            bitrate: Int,
            callback: TranscodeCallback
        ) {
            // The extractor is created before the try so the finally block always releases it. The
            // codecs and muxer start as null so cleanup touches only the ones actually created.
            val extractor = MediaExtractor()
            var decoder: MediaCodec? = null
            var encoder: MediaCodec? = null
            var muxer: MediaMuxer? = null
            var encoderSurface: Surface? = null
            
            try {
                Log.d(TAG, "开始转码: $inputPath -> $outputPath")
                
                // 1. 设置 MediaExtractor 数据源
                extractor.setDataSource(inputPath)
                
                // 2. 找到视频轨道
                var videoTrackIndex = -1
                var videoFormat: MediaFormat? = null
                
                // The first track whose MIME starts with "video/" wins. For example, with
                // audio/mp4a-latm at index 0 and video/avc at index 1, index 1 is chosen.
                for (i in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME)
                    if (mime?.startsWith("video/") == true) {
                        videoTrackIndex = i
                        videoFormat = format
                        Log.d(TAG, "找到视频轨道 $i: $mime")
                        break
                    }
                }
                
                // Returning here still runs the finally block, which releases the extractor.
                if (videoTrackIndex == -1 || videoFormat == null) {
                    callback.onError("未找到视频轨道")
                    return
                }
                
                // 3. 获取原始视频尺寸
                val width = videoFormat.getInteger(MediaFormat.KEY_WIDTH)
                // The output keeps the source's stored width and height with no scaling. Rotation
                // is carried separately through the muxer's orientation hint.
                val height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)
                Log.d(TAG, "视频尺寸: ${width}x${height}")
                
                // 4. 删除已存在的输出文件
                File(outputPath).let {
                    if (it.exists()) it.delete()
                }
                
                // 5. 创建解码器
                decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME)!!)
                
                // 6. 创建编码器
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                // This format describes the encoder's output, while the decoder keeps the source
                // format.
                val encoderFormat = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC,
                    width,
                    height
                )
                encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                // Frame timestamps in the output come from the decoder's presentation times passed
                // through the surface, not from this declared rate.
                encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                encoderFormat.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                // The interval is in seconds, so a 30 fps stream gets roughly one key frame every
                // 30 frames.
                encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                
                // The order is required: the input surface can only be created after configure and
                // before start. The decoder is then configured to render straight into that
                // surface, so decoded frames never pass through app memory.
                encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                encoderSurface = encoder.createInputSurface()
                decoder.configure(videoFormat, encoderSurface, null, 0)
                
                // 7. 启动编解码器
                decoder.start()
                // Both codecs are running before the muxer exists. The muxer's track is added
                // later, once the encoder reports its real output format.
                encoder.start()
                
                // 8. 创建 MediaMuxer
                muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                // The source's rotation goes to the output, so a portrait recording still plays upright.
                if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION))
                
                // 9. 选择视频轨道
                extractor.selectTrack(videoTrackIndex)
                
                // 10. 处理转码
                processTranscode(extractor, decoder, encoder, muxer)
                // The muxer is stopped before success is reported, so the MP4 is complete when the caller opens it.
                muxer.stop()
                // Cleared after release so the finally block does not stop and release the muxer a
                // second time.
                muxer.release()
                muxer = null
                
                // Reached only after processTranscode has seen the encoder's end-of-stream flag
                // and the muxer has been finalized.
                callback.onSuccess(outputPath)
                Log.d(TAG, "转码成功")
                
            } catch (e: Exception) {
                Log.e(TAG, "转码失败", e)
                // A failure at any earlier step, including codec creation or muxing, is reported
                // here. Cleanup then still runs in the finally block.
                callback.onError(e.message ?: "转码失败")
            } finally {
                // 清理资源
                try {
                    // Each resource is released in its own try block, so one failing release does
                    // not skip the rest.
                    decoder?.stop()
                    decoder?.release()
                } catch (e: Exception) {
                    Log.e(TAG, "释放解码器失败", e)
                }
                
                try {
                    encoder?.stop()
                    encoder?.release()
                    // The input surface belongs to the encoder and is released after it.
                    encoderSurface?.release()
                } catch (e: Exception) {
                    Log.e(TAG, "释放编码器失败", e)
                }
                
                try {
                    // The muxer is non-null here only when an error occurred after its creation.
                    // stop can throw if the muxer was never started, and that is caught below.
                    muxer?.stop()
                    muxer?.release()
                } catch (e: Exception) {
                    Log.e(TAG, "释放 Muxer 失败", e)
                }
                
                try {
                    extractor.release()
                } catch (e: Exception) {
                    Log.e(TAG, "释放 Extractor 失败", e)
                }
            }
        }
        
        /**
         * One single-threaded loop drives three stages per pass: feed the decoder, forward decoder
         * output to the encoder surface, and drain the encoder into the muxer. Every dequeue uses
         * a timeout, so a stage that isn't ready simply yields to the next stage.
         */
        private fun processTranscode(
            extractor: MediaExtractor,
            decoder: MediaCodec,
            encoder: MediaCodec,
            muxer: MediaMuxer
        ) {
            // Separate BufferInfo objects are kept because each dequeueOutputBuffer call
            // overwrites the one it is given.
            val bufferInfo = MediaCodec.BufferInfo()
            val encoderBufferInfo = MediaCodec.BufferInfo()
            var muxerStarted = false
            // Stays -1 until the encoder's format change adds the track to the muxer.
            var videoTrackIndex = -1
            var inputDone = false
            var decoderOutputDone = false
            var outputDone = false
            
            // Ends only when the encoder outputs a buffer flagged end of stream. The input and
            // decoder stages stop being polled earlier, once they finish.
            while (!outputDone) {
                // 处理解码器输入
                if (!inputDone) {
                    val inputBufferIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inputBufferIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputBufferIndex)
                        if (inputBuffer != null) {
                            // readSampleData returns -1 when the track is exhausted. The check
                            // below treats 0 as end of input as well.
                            val sampleSize = extractor.readSampleData(inputBuffer, 0)
                            
                            if (sampleSize > 0) {
                                // 还有数据，提交到解码器
                                decoder.queueInputBuffer(
                                    inputBufferIndex,
                                    0,
                                    sampleSize,
                                    extractor.sampleTime,
                                    0
                                )
                                // sampleTime is read before advance, so the queued buffer carries
                                // the timestamp of the sample just read.
                                extractor.advance()
                            } else {
                                // 输入结束
                                decoder.queueInputBuffer(
                                    inputBufferIndex,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                inputDone = true
                                Log.d(TAG, "解码器输入结束")
                            }
                        }
                    }
                }
                
                // 处理解码器输出 -> 编码器输入
                if (!decoderOutputDone) {
                    val decoderOutputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                    when {
                        decoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                            // 等待
                        }
                        decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            Log.d(TAG, "解码器输出格式改变: ${decoder.outputFormat}")
                        }
                        decoderOutputBufferIndex >= 0 -> {
                            // Zero-size buffers, such as a bare end-of-stream buffer, are released
                            // without rendering, so no empty frame reaches the encoder.
                            val doRender = bufferInfo.size > 0
                            // 渲染到编码器的输入 Surface
                            decoder.releaseOutputBuffer(decoderOutputBufferIndex, doRender)
                            
                            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                Log.d(TAG, "解码器输出结束")
                                // A surface-input encoder cannot receive an end-of-stream buffer,
                                // so the end is signalled through this call instead.
                                encoder.signalEndOfInputStream()
                                decoderOutputDone = true
                            }
                        }
                    }
                }
                
                // 处理编码器输出
                val encoderOutputBufferIndex = encoder.dequeueOutputBuffer(encoderBufferInfo, TIMEOUT_US)
                when {
                    encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        // 等待
                    }
                    // This arrives before the first encoded buffer, carrying the format the muxer
                    // needs to create its track.
                    encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        if (muxerStarted) {
                            Log.e(TAG, "格式改变但 muxer 已启动")
                        } else {
                            val newFormat = encoder.outputFormat
                            Log.d(TAG, "编码器输出格式: $newFormat")
                            
                            // 添加视频轨道到 muxer
                            videoTrackIndex = muxer.addTrack(newFormat)
                            muxer.start()
                            Log.d(TAG, "Muxer 已启动")
                            muxerStarted = true
                        }
                    }
                    encoderOutputBufferIndex >= 0 -> {
                        val encodedData = encoder.getOutputBuffer(encoderOutputBufferIndex)
                        
                        // Buffers with no payload, such as a zero-length end-of-stream buffer, are
                        // not written.
                        if (encodedData != null && encoderBufferInfo.size > 0) {
                            if (muxerStarted) {
                                // 写入 muxer
                                muxer.writeSampleData(videoTrackIndex, encodedData, encoderBufferInfo)
                            } else {
                                Log.e(TAG, "Muxer 未启动，跳过输出")
                            }
                        }
                        
                        // Every dequeued buffer goes back to the encoder whether or not it was
                        // written, so the encoder does not run out of output buffers.
                        encoder.releaseOutputBuffer(encoderOutputBufferIndex, false)
                        
                        // The muxer is stopped by doTranscode only after this exit, so every
                        // written sample is finalized.
                        if ((encoderBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d(TAG, "编码器输出结束")
                            outputDone = true
                        }
                    }
                }
            }
        }
    }
}
