// Stand-in for the host runtime's resource helper: looks names up in the resources of the app that the host started.
package io.dcloud.common.adapter.util;

import android.content.Context;

import io.dcloud.uts.UTSAndroid;

public final class AndroidResources {
    private AndroidResources() {}

    public static int getIdentifier(String name, String type) {
        Context context = UTSAndroid.getAppContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
