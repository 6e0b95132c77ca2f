package uts.sdk.modules.uniVideo2H264

import io.dcloud.uts.UTSObject

/**
 * Outcome of a transcode: success with outputPath, or failure with error.
 */
open class TranscodeResult(open var success: Boolean,
		open var outputPath: String?,
		open var error: String?) : UTSObject() {

}
