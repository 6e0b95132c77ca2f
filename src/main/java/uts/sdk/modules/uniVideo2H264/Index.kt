package uts.sdk.modules.uniVideo2H264

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts.toDeferred
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Deferred

// Debug 开关
val DEBUG = false

// 条件日志
fun logDebug(message: String): Unit {
	// Debug messages print only when DEBUG is true, but callers still build the message string
	// first.
	if (DEBUG) {
		console.log(message)
	}
}

/**
 * Errors are printed whatever DEBUG is set to.
 */
fun logError(message: String): Unit {
	console.error(message)
}

// 标准化文件路径（处理 file:// 协议等）
fun normalizeFilePath(path: String): String {
	// 移除 file:// 协议
	if (path.startsWith("file://")) {
		val normalized = path.substring(7)
		logDebug("[uni-video2H264] 转换 file:// URI: " + path + " -> " + normalized)
		return normalized
	}
	return path
}

// 判断是否为相对路径
fun isRelativePath(path: String): Boolean {
	return !path.startsWith("/") && !path.startsWith("file://") && !path.startsWith("content://")
}

// 判断是否为 content:// URI
fun isContentUri(path: String): Boolean {
	return path.startsWith("content://")
}

// 相对路径转绝对路径
fun convertRelativePathToAbsolute(relativePath: String): String {
	val absolutePath = UTSAndroid.convert2AbsFullPath(relativePath)
	logDebug("[uni-video2H264] 路径转换: " + relativePath + " -> " + absolutePath)
	return absolutePath
}

/**
 * 复制 content:// URI 到临时文件
 */
fun copyContentUriToTempFile(contentUri: String): String? {
	try {
		logDebug("[uni-video2H264] 开始复制 content:// URI 到临时文件: " + contentUri)

		// If the context is null, the assertion throws; the outer catch logs the error and returns
		// null.
		val context = UTSAndroid.getAppContext()!!
		val uri = Uri.parse(contentUri)
		val inputStream = context.contentResolver.openInputStream(uri)

		if (inputStream == null) {
			logError("[uni-video2H264] 无法打开 content:// URI 的输入流")
			return null
		}

		// 创建临时文件
		val timestamp = Date.now()
		val cacheDir = context.externalCacheDir
		if (cacheDir == null) {
			inputStream.close()
			logError("[uni-video2H264] 无法获取缓存目录")
			return null
		}

		// The copy is placed in the external cache directory as temp_input_<millisecond
		// timestamp>.mp4.
		val tempFile = File(cacheDir, "temp_input_" + timestamp.toString(10) + ".mp4")
		val outputStream = FileOutputStream(tempFile)

		// 复制数据
		val buffer = ByteArray(8192)
		var totalBytes = 0

		try {
			var bytesRead = inputStream.read(buffer)
			// read returns -1 at the end of the stream, so any count that is not positive ends the
			// loop.
			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bytesRead)
				totalBytes += bytesRead
				bytesRead = inputStream.read(buffer)
			}
		} catch (e: Throwable) {
			// A copy cut short is not left behind in the cache directory.
			tempFile.delete()
			throw e
		} finally {
			// Both streams are closed whether or not the copy finishes; a failure is rethrown to
			// the outer catch, which returns null.
			inputStream.close()
			outputStream.close()
		}

		val tempFilePath = tempFile.absolutePath
		logDebug("[uni-video2H264] content:// URI 复制完成: " + tempFilePath + " (" + totalBytes.toString() + " 字节)")
		return tempFilePath
	} catch (e: Throwable) {
		logError("[uni-video2H264] 复制 content:// URI 失败: " + e.toString())
		return null
	}
}

/**
 * 检测并转码视频 - 使用 MediaCodec
 * @param inputPath 输入视频路径（支持绝对路径、相对路径或 content:// URI）
 * @param outputPath 输出视频路径，如果为 null 则自动生成
 * @param options 转码选项
 * @return 转码结果
 */
fun transcodeToH264(inputPath: String, outputPath: String?, options: TranscodeOptions?): UTSPromise<TranscodeResult> {
	logDebug("[uni-video2H264] transcodeToH264 函数被调用")
	logDebug("[uni-video2H264] 输入参数: " + inputPath)
	logDebug("[uni-video2H264] 输出参数: " + (if (outputPath !== null) outputPath else "null"))
	logDebug("[uni-video2H264] options: " + (if (options !== null) options.toString() else "null"))
	
	// 解析选项
	var quality = "medium"
	var overwrite = true
	var forceTranscode = false
	
	if (options != null) {
		// Each missing field falls back on its own, to "medium", true and false respectively.
		quality = if (options.quality !== null) options.quality!! else "medium"
		overwrite = if (options.overwrite !== null) options.overwrite!! else true
		forceTranscode = if (options.forceTranscode !== null) options.forceTranscode!! else false
		// bitrate 参数不使用，根据 quality 自动设置码率
	}
	
	// 自动生成输出路径
	var outputFile = outputPath
	// A null or empty outputPath gets a generated path in the external cache directory.
	if (outputFile == null || outputFile.isEmpty()) {
		val context = UTSAndroid.getAppContext()!!
		val timestamp = Date.now()
		val cacheDir = context.externalCacheDir
		if (cacheDir == null) {
			// Without a cache directory the call fails at once, before the input is examined.
			return UTSPromise<TranscodeResult> { resolve, reject ->
				resolve(TranscodeResult(false, null, "无法获取缓存目录"))
			}
		}
		outputFile = cacheDir.absolutePath + "/output_h264_" + timestamp.toString(10) + ".mp4"
		logDebug("[uni-video2H264] 使用自动生成的输出路径: " + outputFile)
	}
	
	logDebug("[uni-video2H264] 开始转码")
	logDebug("[uni-video2H264] 质量: " + quality)
	
	// 返回 Promise
	return UTSPromise<TranscodeResult> { resolve, reject ->
		var tempFilePath: String? = null
		var isTemporaryFile = false
		
		// 清理临时文件的函数
		val cleanupTempFile: () -> Unit = {
			if (isTemporaryFile && tempFilePath != null) {
				try {
					val tempFile = File(tempFilePath!!)
					if (tempFile.delete()) {
						logDebug("[uni-video2H264] 已清理临时文件: " + tempFile.absolutePath)
					}
				} catch (e: Throwable) {
					logError("[uni-video2H264] 清理临时文件失败: " + e.toString())
				}
			}
		}
		
		// Every early exit below calls cleanupTempFile before resolve; transcoding paths hand it
		// to doTranscode instead.
		try {
			// 检查输入文件是否存在（支持 content:// URI、相对路径和绝对路径）
			var actualInputPath = inputPath
			// content:// URI
			if (isContentUri(inputPath)) {
				val convertedContentPath = copyContentUriToTempFile(inputPath)
				if (convertedContentPath == null) {
					resolve(TranscodeResult(false, null, "无法复制 content:// URI 到临时文件"))
					return@UTSPromise
				}
				actualInputPath = convertedContentPath
				tempFilePath = convertedContentPath
				isTemporaryFile = true
			} else if (isRelativePath(inputPath)) {
				// 如果是相对路径，先尝试转换为绝对路径
				actualInputPath = convertRelativePathToAbsolute(inputPath)
			} else {
				// 标准化绝对路径（处理 file:// 等协议）
				actualInputPath = normalizeFilePath(inputPath)
			}
			
			val inputFile = File(actualInputPath)
			// When true, the existence check below is skipped, so MediaExtractor is left to open
			// the raw relative string itself.
			var useRelativePath = false
			
			// 如果转换后的绝对路径不存在，尝试直接使用相对路径
			if (!inputFile.exists() && isRelativePath(inputPath)) {
				actualInputPath = inputPath
				useRelativePath = true
				logDebug("[uni-video2H264] 文件不存在，尝试让 MediaExtractor 直接使用原始路径: " + inputPath)
			}
			
			if (!useRelativePath && !inputFile.exists()) {
				val error = "输入文件不存在: " + actualInputPath
				logError("[uni-video2H264] ❌ " + error)
				cleanupTempFile()
				resolve(TranscodeResult(false, null, error))
				return@UTSPromise
			}
			
			// 检查输出文件是否已存在
			val outputFileObj = File(outputFile!!)
			// Because overwrite defaults to true, an existing output file is replaced unless the
			// caller passes false.
			if (outputFileObj.exists() && !overwrite) {
				logError("[uni-video2H264] ❌ 输出文件已存在且未设置覆盖选项")
				cleanupTempFile()
				resolve(TranscodeResult(false, null, "输出文件已存在且未设置覆盖选项"))
				return@UTSPromise
			}
			
			// 使用 MediaExtractor 检测视频编解码格式
			val extractor = MediaExtractor()
			
			try {
				extractor.setDataSource(actualInputPath)
				var hasVideoTrack = false
				var videoMime = ""
				var selectedFormat: MediaFormat? = null
				
				// Only the first track whose MIME starts with "video/" is used; audio and later
				// video tracks are ignored.
				for (i in 0 until extractor.trackCount) {
					val format = extractor.getTrackFormat(i)
					val mime = format.getString(MediaFormat.KEY_MIME)
					
					if (mime != null && mime.startsWith("video/")) {
						hasVideoTrack = true
						videoMime = mime
						selectedFormat = format
						// 输出详细的编解码信息
						logDebug("[uni-video2H264] ========== 视频轨道 " + i.toString() + " 详细信息 ==========")
						logDebug("[uni-video2H264] MIME 类型: " + mime)
						logDebug("[uni-video2H264] MediaFormat 完整信息: " + format.toString())
						break
					}
				}
				
				if (!hasVideoTrack || selectedFormat == null) {
					extractor.release()
					val error = "未找到视频轨道"
					logError("[uni-video2H264] ❌ " + error)
					cleanupTempFile()
					resolve(TranscodeResult(false, null, error))
					return@UTSPromise
				}
				
				// 输出更多视频格式信息
				val format = selectedFormat
				try {
					// getInteger throws if the key is absent; that is caught here and only logged.
					val width = format.getInteger(MediaFormat.KEY_WIDTH)
					val height = format.getInteger(MediaFormat.KEY_HEIGHT)
					logDebug("[uni-video2H264] 分辨率: " + width.toString() + "x" + height.toString())
				} catch (e: Throwable) {
					logDebug("[uni-video2H264] 无法获取分辨率信息")
				}
				
				try {
					if (format.containsKey("codecs-string")) {
						val codecsString = format.getString("codecs-string")
						logDebug("[uni-video2H264] 编解码器字符串: " + codecsString)
					}
				} catch (e: Throwable) {
					logDebug("[uni-video2H264] 无法获取 codecs-string")
				}
				
				logDebug("[uni-video2H264] ==========================================")
				
				// 检测是否已经是 H264/AVC
				val isH264 = videoMime == "video/avc" || videoMime.toLowerCase().contains("avc")
				val isH265 = videoMime == "video/hevc" || videoMime.toLowerCase().contains("hevc") || videoMime.toLowerCase().contains("h265")
				
				// AVC is tested first, so "video/avc" takes this branch, "video/hevc" the next
				// one, and, for example, "video/x-vnd.on2.vp9" the last; the HEVC and other
				// branches behave the same.
				if (isH264) {
					logDebug("[uni-video2H264] ✅ 视频已经是 H264/AVC 格式")
					
					// 如果设置了强制转码，即使已经是 H264 也重新转码
					if (forceTranscode) {
						logDebug("[uni-video2H264] forceTranscode=true，强制重新转码")
						extractor.release()
						// The extractor is released before handing off, and cleanupTempFile is
						// passed along so the temporary copy lives until the transcoder reports
						// back.
						doTranscode(actualInputPath, outputFile!!, quality, resolve, cleanupTempFile)
						return@UTSPromise
					} else {
						// 不强制转码，直接复制文件
						logDebug("[uni-video2H264] forceTranscode=false，直接复制文件")
						extractor.release()
						
						// 直接复制文件
						val inputStream = FileInputStream(actualInputPath)
						val outputStream = FileOutputStream(outputFileObj)
						val buffer = ByteArray(8192)
						try {
							var bytesRead = inputStream.read(buffer)
							
							while (bytesRead > 0) {
								outputStream.write(buffer, 0, bytesRead)
								bytesRead = inputStream.read(buffer)
							}
						} finally {
							inputStream.close()
							outputStream.close()
						}
						
						logDebug("[uni-video2H264] ✅ 转码成功（文件复制）")
						cleanupTempFile()
						// The result carries the output path, not the input or temporary path.
						resolve(TranscodeResult(true, outputFile!!, null))
						return@UTSPromise
					}
				} else if (isH265) {
					logDebug("[uni-video2H264] ⚠️ 视频格式为 H265/HEVC，需要转码到 H264")
					extractor.release()
					doTranscode(actualInputPath, outputFile!!, quality, resolve, cleanupTempFile)
					return@UTSPromise
				} else {
					logDebug("[uni-video2H264] ⚠️ 视频格式为 " + videoMime + "，需要转码到 H264")
					extractor.release()
					doTranscode(actualInputPath, outputFile!!, quality, resolve, cleanupTempFile)
					return@UTSPromise
				}
			} catch (e: Throwable) {
				// 释放后交由外层统一处理
				extractor.release()
				throw e
			}
		} catch (e: Throwable) {
			// The error text is the exception's toString, which is the class name plus its
			// message.
			val error = e.toString()
			logError("[uni-video2H264] ❌ 异常: " + error)
			cleanupTempFile()
			resolve(TranscodeResult(false, null, error))
		}
	}
}

/**
 * 执行转码
 */
fun doTranscode(inputFilePath: String, outputFilePath: String, quality: String, resolve: (result: TranscodeResult) -> Unit, cleanupCallback: () -> Unit): Unit {
	// This catch handles only exceptions thrown while starting the transcode; later failures come
	// through the callback's onError.
	try {
		logDebug("[uni-video2H264] 开始 MediaCodec 转码流程")
		
		// 根据质量设置码率
		val bitrate = if (quality == "low") {
			1000000 // 1Mbps for low quality
		} else if (quality == "high") {
			5000000 // 5Mbps for high quality
		} else {
			// Any quality other than "low" or "high", including unknown strings, gets 2,000,000
			// bits per second.
			2000000 // 2Mbps for medium quality (default)
		}
		
		// 创建回调
		val handleResult = { result: TranscodeResult ->
			cleanupCallback()
			resolve(result)
		}
		// handleResult runs the cleanup before resolve, so the temporary input is removed on both
		// success and error.
		val callback = UTSTranscodeCallback(handleResult)
		
		// 执行转码
		VideoTranscoder.transcode(inputFilePath, outputFilePath, bitrate, callback)
		
	} catch (e: Throwable) {
		val error = e.toString()
		logError("[uni-video2H264] ❌ 转码异常: " + error)
		cleanupCallback()
		resolve(TranscodeResult(false, null, error))
	}
}

/**
 * 检测并转码视频 - JS异步版本
 */
suspend fun transcodeToH264ByJs(inputPath: String, outputPath: String?, options: TranscodeOptionsJSONObject?): Deferred<TranscodeResult> {
	// JSON options are copied field by field into TranscodeOptions, and the promise is exposed to
	// coroutines as a Deferred.
	return transcodeToH264(inputPath, outputPath, if (options != null) {
		TranscodeOptions(
			quality = options.quality,
			bitrate = options.bitrate,
			overwrite = options.overwrite,
			forceTranscode = options.forceTranscode,
		)
	} else {
		null
	}).toDeferred()
}
