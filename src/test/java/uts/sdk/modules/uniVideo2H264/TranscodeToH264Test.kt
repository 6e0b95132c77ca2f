/*
 * Runs the transcode entry end to end under Robolectric on sample MP4 files that are copied from
 * test resources into a temporary folder, while the media shadows play the device's extractor,
 * codecs and muxer. Results are checked through the returned TranscodeResult, the output file's
 * bytes and the log lines. Encoder bitrate and output rotation are visible to a test only through
 * the VideoTranscoder and MediaMuxer log tags.
 */
package uts.sdk.modules.uniVideo2H264

import android.net.Uri
import com.alibaba.fastjson.JSON
import io.dcloud.dev.app.HostExample
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TranscodeToH264Test {
	/**
	 * TemporaryFolder gives each test its own folder and deletes it afterwards.
	 */
	@get:Rule val dir = TemporaryFolder()
	private val app = RuntimeEnvironment.getApplication()

	init {
		// Stores the app context, whose external cache directory receives the output when no path
		// is given; this must happen before any transcode.
		HostExample.start(app)
	}

	/**
	 * Copies the named file from the /video resources so each test works on its own copy; a
	 * missing resource fails at the !!.
	 */
	private fun video(name: String): File = File(dir.root, name).apply { writeBytes(TranscodeToH264Test::class.java.getResourceAsStream("/video/$name")!!.readBytes()) }

	/**
	 * Turns the arguments into a JSON array, the shape that a JavaScript caller passes to the
	 * entry.
	 */
	private fun transcode(vararg args: Any?): TranscodeResult = HostExample.transcode(JSON.parseArray(JSON.toJSONString(args)))

	/**
	 * An empty string means the transcoder logged nothing, as happens in a plain copy.
	 */
	private fun transcoderLog(): String = ShadowLog.getLogsForTag("VideoTranscoder").joinToString("\n") { it.msg }

	@Test
	fun hevcIsTranscodedThroughTheCodecs() {
		val output = File(dir.root, "out.mp4")
		val result = transcode(video("hevc.mp4").path, output.path, mapOf("quality" to "low"))

		assertTrue(result.success)
		assertEquals(output.path, result.outputPath)
		assertTrue(output.length() > 0)
		// quality low must give the encoder a bitrate of 1000000.
		assertTrue(transcoderLog().contains("bitrate=1000000"))
	}

	@Test
	fun portraitRotationGoesToTheOutput() {
		assertTrue(transcode(video("hevc-portrait.mp4").path, File(dir.root, "out.mp4").path, null).success)
		// The portrait sample's 90-degree rotation must reach the muxer as its only orientation
		// hint.
		assertEquals(listOf("orientation hint 90"), ShadowLog.getLogsForTag("MediaMuxer").map { it.msg })
	}

	@Test
	fun qualityHighAndDefaultSetTheEncoderBitrate() {
		val input = video("hevc.mp4").path
		transcode(input, File(dir.root, "high.mp4").path, mapOf("quality" to "high"))
		transcode(input, File(dir.root, "medium.mp4").path, null)

		// high expects 5000000 and no options expects 2000000, so the default matches neither low
		// nor high.
		assertTrue(transcoderLog().contains("bitrate=5000000"))
		assertTrue(transcoderLog().contains("bitrate=2000000"))
	}

	@Test
	fun h264IsCopiedUnlessForceTranscode() {
		val input = video("h264.mp4")
		val copy = File(dir.root, "copy.mp4")
		assertTrue(transcode(input.path, copy.path, null).success)
		// An H.264 input is copied byte for byte, and the transcoder logs nothing.
		assertArrayEquals(input.readBytes(), copy.readBytes())
		assertEquals("", transcoderLog())

		// forceTranscode true sends the same input through the codecs, which the encoder's
		// end-of-output message shows.
		assertTrue(transcode(input.path, File(dir.root, "forced.mp4").path, mapOf("forceTranscode" to true)).success)
		assertTrue(transcoderLog().contains("编码器输出结束"))
	}

	@Test
	fun fileUriAndRelativeInputsResolveAndNoOutputGetsACachePath() {
		val input = video("h264.mp4")
		val fromUri = transcode("file://" + input.path, null, null)
		val relative = input.relativeTo(File("").absoluteFile).path

		// With no output path, the result lands in the external cache directory under a name
		// starting with output_h264_.
		assertTrue(fromUri.outputPath!!.startsWith(app.externalCacheDir!!.absolutePath + "/output_h264_"))
		assertArrayEquals(input.readBytes(), File(fromUri.outputPath!!).readBytes())
		// relativeTo the working directory gives a relative path that must resolve back to the
		// same file.
		assertTrue(transcode(relative, File(dir.root, "rel.mp4").path, null).success)
	}

	@Test
	fun existingOutputWithOverwriteFalseFails() {
		val output = dir.newFile("taken.mp4").apply { writeText("keep") }
		val result = transcode(video("h264.mp4").path, output.path, mapOf("overwrite" to false))

		assertFalse(result.success)
		assertEquals("输出文件已存在且未设置覆盖选项", result.error)
		// The existing file keeps its content, so the failure happens before anything is written.
		assertEquals("keep", output.readText())
	}

	@Test
	fun missingInputOrNoVideoTrackFails() {
		val missing = File(dir.root, "missing.mp4").path
		val text = dir.newFile("text.mp4").apply { writeText("not a video") }.path

		// A missing input fails with its path in the message; a text file passes the existence
		// check but has no video track.
		assertEquals("输入文件不存在: $missing", transcode(missing, null, null).error)
		val noTrack = transcode(text, File(dir.root, "out.mp4").path, null)
		assertFalse(noTrack.success)
		assertEquals("未找到视频轨道", noTrack.error)
	}

	@Test
	fun contentUriIsCopiedToATempFileThatIsDeletedAfterwards() {
		val bytes = video("h264.mp4").readBytes()
		val uri = Uri.parse("content://media/external/video/1")
		// Robolectric's resolver hands these bytes back when the content URI is opened.
		shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
		val output = File(dir.root, "out.mp4")

		assertTrue(transcode(uri.toString(), output.path, null).success)
		assertArrayEquals(bytes, output.readBytes())
		// No temp_input_ file may remain in the external cache after the call.
		assertTrue(app.externalCacheDir!!.list()!!.none { it.startsWith("temp_input_") })
	}
}
