/*
 * Lets uni-app JavaScript manage Android notification channels: create or update one from a JSON
 * option object, post a test notification on a channel, delete a channel by id, and list every
 * existing channel. Each method gets the NotificationManager from the SDK instance's context on
 * each call, and the module keeps no state of its own. Channels are matched by id, so
 * testNotification and deleteChannel act on the ids given to setCustomPushChannel.
 */
package io.dcloud.uniplugin.custom_push_channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CustomNotificationChannel Module
 */

public class CustomNotificationChannel extends UniModule {
    @UniJSMethod(uiThread = true)
    // setCustomPushChannel 创建或修改推送通道
    public void setCustomPushChannel(JSONObject option,final UniJSCallback callback) {
        String soundName = option.getString("soundName");
        String channelId = option.getString("channelId");
        String channelDesc = option.getString("channelDesc");
        // 如果必填项未填直接退出
        if(PdrUtil.isEmpty(channelId) || PdrUtil.isEmpty(channelDesc)){
            Map<String, String> ret = new HashMap<>();
            ret.put("error","缺少必填项");
            callback.invoke(ret);
            return;
        }
        int soundID = 0;
        // soundName is a resource name in res/raw; getIdentifier yields 0 when it is absent or
        // unknown, and then the default notification sound is used below.
        if (soundName != null) soundID=AndroidResources.getIdentifier(soundName,"raw");
        String soundPath ="";
        if(soundID!=0)  soundPath= ContentResolver.SCHEME_ANDROID_RESOURCE+ "://"+ mUniSDKInstance.getContext().getPackageName()+"/raw/"+soundID;
        // Boxed types let a missing key come back as null, so the matching setter below is skipped
        // and the channel keeps its platform default.
        Boolean enableLights = option.getBoolean("enableLights");
        Boolean enableVibration = option.getBoolean("enableVibration");
        Integer importance = option.getInteger("importance");
        Integer lockscreenVisibility = option.getInteger("lockscreenVisibility");
        NotificationManager notificationManager = (NotificationManager) mUniSDKInstance.getContext().getSystemService(mUniSDKInstance.getContext().NOTIFICATION_SERVICE);
        if(notificationManager!=null){
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDesc, NotificationManager.IMPORTANCE_DEFAULT);
            if(!TextUtils.isEmpty(soundPath)){
                // A null AudioAttributes argument leaves the sound's attributes unspecified.
                notificationChannel.setSound(Uri.parse(soundPath),null);
            }else {
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),null);
            }
            if(enableLights!=null) notificationChannel.enableLights(enableLights);
            if(enableVibration!=null) notificationChannel.enableVibration(enableVibration);
            if(importance!=null) notificationChannel.setImportance(importance);
            if(lockscreenVisibility!=null) notificationChannel.setLockscreenVisibility(lockscreenVisibility);
            // Registering an id that already exists updates that channel instead of adding a
            // second one.
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }
    @UniJSMethod
    // testNotification 测试推送
    public void testNotification(JSONObject option){
        String channelId = option.getString("channelId");
        // A missing or empty channelId returns silently with no notification.
        if(channelId==null || "".equals(channelId)){return;}
        Notification.Builder builder = new Notification.Builder(mUniSDKInstance.getContext(),channelId);
        builder.setSmallIcon(R.mipmap.dctestpush);
        builder.setContentTitle("test notification");
        builder.setContentText("halo every one");
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) mUniSDKInstance.getContext().getSystemService(mUniSDKInstance.getContext().NOTIFICATION_SERVICE);
        // The fixed id 0 makes each test notification replace the previous one.
        notificationManager.notify(0,notification);
    }
    @UniJSMethod(uiThread = true)
    //deleteChannel 删除推送通道
    public void deleteChannel(String channelId){
        if(!PdrUtil.isEmpty(channelId)){
            NotificationManager notificationManager = (NotificationManager) mUniSDKInstance.getContext().getSystemService(mUniSDKInstance.getContext().NOTIFICATION_SERVICE);
                // Looking the channel up first makes deleting an unknown id a no-op.
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
                if(notificationChannel !=null){
                    notificationManager.deleteNotificationChannel(notificationChannel.getId());
                }
        }
    }
    @UniJSMethod(uiThread = true)
    //getAllChannels 获取所有推送通道
    public void getAllChannels(UniJSCallback callback){
        Map<String,Object> ret = new HashMap<>();
        NotificationManager notificationManager = (NotificationManager) mUniSDKInstance.getContext().getSystemService(mUniSDKInstance.getContext().NOTIFICATION_SERVICE);
        List<String> channels = new ArrayList<>();
        for (NotificationChannel item : notificationManager.getNotificationChannels()) {
            // toString gives the channel's full textual description, not only its id.
            channels.add(item.toString());
        }
        // The callback receives a map of the form {"channels": [...]}, with an empty list when no
        // channels exist.
        ret.put("channels",channels);
        callback.invoke(ret);
    }
}
