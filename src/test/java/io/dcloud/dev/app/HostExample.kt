/*
 * Runs plugin calls the way a host app would, inside Robolectric's simulated Android. run reads a
 * calls file and sends each line either to the transcode entry or, by reflection, to a
 * notification-module method, then prints what comes back. start must run first, because it stores
 * the application context that the SDK helpers read and gives the module its SDK instance. The
 * other test files reuse start and transcode, so their setup matches this one.
 */
package io.dcloud.dev.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import io.dcloud.feature.uniapp.common.UniSDKInstance
import io.dcloud.uniplugin.custom_push_channel.CustomNotificationChannel
import io.dcloud.uts.UTSAndroid
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import uts.sdk.modules.uniVideo2H264.TranscodeOptionsJSONObject
import uts.sdk.modules.uniVideo2H264.TranscodeResult
import uts.sdk.modules.uniVideo2H264.transcodeToH264ByJs

/**
 * The start: plays the host runtime's part, which is not here. It hands the app context to the
 * stand-in SDK, loads the modules and runs the calls in the file given with -Dcalls, one a line:
 * `name [JSON arguments]`. Blank lines and lines starting with # are skipped.
 *
 * mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

	@Test
	fun run() {
		// Sends Android log output, such as the transcoder's and muxer's lines, to standard output
		// next to the printed results.
		ShadowLog.stream = System.out
		val app = RuntimeEnvironment.getApplication()
		val module = start(app)
		// A missing -Dcalls property gives File(null), which throws before any call runs.
		for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
			if (line.isEmpty() || line.startsWith("#")) continue
			// Everything before the first space is the name, and the rest must be a JSON array; a
			// line with no space, such as getAllChannels, gets [].
			val name = line.substringBefore(' ')
			val args = JSON.parseArray(line.substringAfter(' ', "[]"))
			// The transcode entry is a top-level function and not a method of the module, so it
			// cannot go through call.
			if (name == "transcodeToH264") {
				val result = transcode(args)
				println("$name -> success=${result.success} outputPath=${result.outputPath} error=${result.error}")
			} else {
				call(module, name, args)
			}
		}
		// After all calls, lists every notification that the simulated NotificationManager
		// received, with its channel, title and text.
		for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
			println("notification: channel=${n.channelId} title=${n.extras.getCharSequence(Notification.EXTRA_TITLE)} text=${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
		}
	}

	companion object {
		/** Hands the app context to the stand-in SDK and creates the notification-channel module. */
		fun start(app: Context): CustomNotificationChannel {
			UTSAndroid.setAppContext(app)
			return CustomNotificationChannel().apply { mUniSDKInstance = UniSDKInstance(app) }
		}

		/** Calls the module's @UniJSMethod of that name; a callback prints what the module hands back. */
		fun call(module: UniModule, name: String, args: JSONArray) {
			// first throws NoSuchElementException when no public annotated method has that name;
			// among overloads, whichever reflection lists first is used.
			val method = module.javaClass.methods.first { it.name == name && it.isAnnotationPresent(UniJSMethod::class.java) }
			// Callback parameters get a printing callback and use up no argument, so the JSON
			// arguments fill the other parameters in order: for (JSONObject, UniJSCallback) and
			// [{"channelId":"a"}], the object goes first and the callback second. Extra arguments
			// are ignored, and missing ones become null.
			var next = 0
			val params = method.parameterTypes.map { type ->
				if (type == UniJSCallback::class.java) UniJSCallback { data -> println("$name -> " + JSON.toJSONString(data)) }
				else if (next < args.size) args.getObject(next++, type) else null
			}
			method.invoke(module, *params.toTypedArray())
		}

		/** The JavaScript entry of the transcode module: input, output or null, options or null. */
		fun transcode(args: JSONArray): TranscodeResult = runBlocking {
			// Missing second and third arguments become null, so the transcoder picks its own
			// output path and options; runBlocking holds the caller until the result arrives.
			transcodeToH264ByJs(args.getString(0),
				if (args.size > 1) args.getString(1) else null,
				if (args.size > 2) args.getObject(2, TranscodeOptionsJSONObject::class.java) else null).await()
		}
	}
}
