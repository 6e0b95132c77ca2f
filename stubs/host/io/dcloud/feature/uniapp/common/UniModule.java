// Stand-in for the host runtime's module base class: the host sets mUniSDKInstance before it calls a module.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
