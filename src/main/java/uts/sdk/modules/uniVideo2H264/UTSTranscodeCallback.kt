/*
 * Adapts VideoTranscoder's success and error callbacks into one TranscodeResult function: success
 * carries the output path and error carries the message.
 */
package uts.sdk.modules.uniVideo2H264

open class UTSTranscodeCallback(cb: (result: TranscodeResult) -> Unit) : VideoTranscoder.TranscodeCallback {

	open var callback: (result: TranscodeResult) -> Unit = cb

	override fun onSuccess(outputPath: String): Unit {
		logDebug("[uni-video2H264] ✅ 转码成功")
		this.callback(TranscodeResult(true, outputPath, null))
	}
	
	override fun onError(error: String): Unit {
		logError("[uni-video2H264] ❌ 转码失败: " + error)
		this.callback(TranscodeResult(false, null, error))
	}
}
