// Stand-in for Flutter's FlutterMain: there is no native engine to load here, so it does nothing.
package io.flutter.view;

import android.content.Context;

public final class FlutterMain {
    private FlutterMain() {}

    public static void startInitialization(Context applicationContext) {}
}
