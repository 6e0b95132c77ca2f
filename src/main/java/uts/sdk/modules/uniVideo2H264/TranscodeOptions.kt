/*
 * Options for transcodeToH264; a null quality, overwrite or forceTranscode takes its default.
 */
package uts.sdk.modules.uniVideo2H264

import io.dcloud.uts.UTSObject

open class TranscodeOptions(open var quality: String? = null,
		open var bitrate: Number? = null,
		open var overwrite: Boolean? = null,
		open var forceTranscode: Boolean? = null) : UTSObject() {

}
