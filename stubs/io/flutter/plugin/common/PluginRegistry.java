// Stand-in for Flutter's PluginRegistry: only the callback type that the application implements.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface PluginRegistrantCallback {}
}
