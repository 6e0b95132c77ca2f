/*
 * JSON-object form of the options, copied field by field into TranscodeOptions by
 * transcodeToH264ByJs.
 */
package uts.sdk.modules.uniVideo2H264

import io.dcloud.uts.UTSJSONObject

open class TranscodeOptionsJSONObject : UTSJSONObject() {
	open var quality: String? = null
	open var bitrate: Number? = null
	open var overwrite: Boolean? = null
	open var forceTranscode: Boolean? = null
}
