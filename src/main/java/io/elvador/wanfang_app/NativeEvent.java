/*
 * Lists five events, and toString maps each one to a fixed lower-camel-case string, while name()
 * keeps the constant's own spelling.
 */
package io.elvador.wanfang_app;

import kotlin.NoWhenBranchMatchedException;

public enum NativeEvent {
    FcmToken,
    Payload,
    AuthDenied,
    Authorized,
    Notification;

    public String toString() {
        switch (this) {
            case FcmToken:
                return "fcmToken";
            case Payload:
                return "receivePayload";
            case AuthDenied:
                return "authDenied";
            case Authorized:
                return "authorized";
            case Notification:
                return "receiveNotification";
        }
        // Unreachable for the five constants, but Java requires it because it does not treat a
        // switch statement as exhaustive.
        throw new NoWhenBranchMatchedException();
    }
}
