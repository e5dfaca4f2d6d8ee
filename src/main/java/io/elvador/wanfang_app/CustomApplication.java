/*
 * Application class whose startup only runs FlutterApplication's own onCreate.
 */
package io.elvador.wanfang_app;

import io.flutter.app.FlutterApplication;
import io.flutter.plugin.common.PluginRegistry;

public final class CustomApplication extends FlutterApplication implements PluginRegistry.PluginRegistrantCallback {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
