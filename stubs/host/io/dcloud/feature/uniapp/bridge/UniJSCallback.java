// Stand-in for the host runtime's callback to JavaScript; the host implements it and hands it to module methods.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
