/*
 * Checks the notification-channel module against Robolectric's NotificationManager. Each test gets
 * a module from HostExample.start, calls its methods directly and then reads back the channels and
 * notifications the manager holds. Replies that the module sends through the shared callback are
 * collected in replies, so a test can check both what was created and what was reported.
 */
package io.dcloud.uniplugin.custom_push_channel

import android.app.NotificationManager
import android.media.RingtoneManager
import com.alibaba.fastjson.JSONObject
import io.dcloud.dev.app.HostExample
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomNotificationChannelTest {
	/**
	 * JUnit builds a new instance for each test and Robolectric gives each test a fresh
	 * application, so module, manager and replies start empty every time.
	 */
	private val app = RuntimeEnvironment.getApplication()
	private val module = HostExample.start(app)
	private val manager = app.getSystemService(NotificationManager::class.java)!!
	private val replies = mutableListOf<Any?>()
	private val callback = UniJSCallback { replies.add(it) }

	private fun setChannel(json: String) = module.setCustomPushChannel(JSONObject.parseObject(json), callback)

	@Test
	fun setCustomPushChannelAppliesKnownSoundAndOptionalFields() {
		// importance 4 is expected back as IMPORTANCE_HIGH, and lockscreenVisibility passes
		// through unchanged as 1.
		setChannel("""{"channelId":"news","channelDesc":"News","soundName":"pushsound","enableLights":true,"enableVibration":true,"importance":4,"lockscreenVisibility":1}""")

		val channel = manager.getNotificationChannel("news")
		assertEquals("News", channel.name)
		assertEquals("android.resource://io.dcloud.dev.app/raw/2131623937", channel.sound.toString())
		assertTrue(channel.shouldShowLights())
		assertTrue(channel.shouldVibrate())
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
		assertEquals(1, channel.lockscreenVisibility)
		// An empty replies list shows that a successful call sends nothing through the callback.
		assertTrue(replies.isEmpty())
	}

	@Test
	fun unknownSoundAndNoOptionalFieldsGiveDefaults() {
		// A soundName that names no resource falls back to the default notification sound, and
		// with importance absent the channel gets IMPORTANCE_DEFAULT and no vibration.
		setChannel("""{"channelId":"quiet","channelDesc":"Quiet","soundName":"nosuchsound"}""")

		val channel = manager.getNotificationChannel("quiet")
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.sound)
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
		assertFalse(channel.shouldVibrate())
	}

	@Test
	fun missingRequiredFieldReportsErrorAndCreatesNothing() {
		// Each call lacks one of channelId and channelDesc; each sends one error reply, and
		// neither creates a channel.
		setChannel("""{"channelId":"x"}""")
		setChannel("""{"channelDesc":"X"}""")

		assertEquals(listOf(mapOf("error" to "缺少必填项"), mapOf("error" to "缺少必填项")), replies)
		assertTrue(manager.notificationChannels.isEmpty())
	}

	@Test
	fun testNotificationPostsOnChannelWithModuleIconOnlyForNonEmptyId() {
		setChannel("""{"channelId":"news","channelDesc":"News"}""")
		// An empty channelId and a missing one both post nothing, even though a channel exists.
		module.testNotification(JSONObject.parseObject("""{"channelId":""}"""))
		module.testNotification(JSONObject())
		assertTrue(shadowOf(manager).allNotifications.isEmpty())

		module.testNotification(JSONObject.parseObject("""{"channelId":"news"}"""))

		// Index 0 is the only notification posted; its small icon must be the module's own mipmap
		// resource.
		val notification = shadowOf(manager).getNotification(0)
		assertEquals("news", notification.channelId)
		assertEquals("test notification", shadowOf(notification).contentTitle.toString())
		assertEquals(R.mipmap.dctestpush, notification.smallIcon.resId)
	}

	@Test
	fun deleteChannelRemovesKnownIdAndSkipsUnknownOrEmpty() {
		setChannel("""{"channelId":"news","channelDesc":"News"}""")
		// Deleting an unknown or empty id leaves the one channel in place.
		module.deleteChannel("nosuch")
		module.deleteChannel("")
		assertEquals(1, manager.notificationChannels.size)

		module.deleteChannel("news")
		assertNull(manager.getNotificationChannel("news"))
	}

	@Test
	fun getAllChannelsHandsBackEachChannelText() {
		setChannel("""{"channelId":"news","channelDesc":"News"}""")
		module.getAllChannels(callback)

		// All channels come back in a single reply, each as its toString text, in a list under the
		// channels key.
		assertEquals(listOf(mapOf("channels" to listOf(manager.getNotificationChannel("news").toString()))), replies)
	}
}
