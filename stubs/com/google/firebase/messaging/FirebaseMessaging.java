// Stand-in for Firebase Cloud Messaging's client, whose work needs Google's servers and Play services.
// The token is made at random once and, as from the server, reaches each getToken a moment later; the
// topics this device subscribes to are kept in a set. Results are play-services Tasks, so listeners
// run on the main looper as on a device.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static final long serverDelayMillis = 100;
    private static final Pattern topicName = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private final String token = UUID.randomUUID().toString();
    private final Set<String> subscribedTopics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> answer = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).postDelayed(() -> answer.setResult(token), serverDelayMillis);
        return answer.getTask();
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (!isTopicName(topic)) return invalidTopic(topic);
        // Succeeds at once and changes only this set; the real client's task completes after the
        // server answers.
        subscribedTopics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        if (!isTopicName(topic)) return invalidTopic(topic);
        subscribedTopics.remove(topic);
        return Tasks.forResult(null);
    }

    public Set<String> getSubscribedTopics() {
        return new HashSet<>(subscribedTopics);
    }

    private static boolean isTopicName(String topic) {
        return topic != null && topicName.matcher(topic).matches();
    }

    private static Task<Void> invalidTopic(String topic) {
        return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
    }
}
