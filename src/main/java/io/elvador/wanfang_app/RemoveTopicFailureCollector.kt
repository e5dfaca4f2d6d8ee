/*
 * Adds its topic to the shared failure list when that topic's unsubscribe task fails; MainActivity
 * reads the list once every task completes.
 */
package io.elvador.wanfang_app

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import java.util.ArrayList

class RemoveTopicFailureCollector(
    private val failedSetTopics: ArrayList<String>, private val topic: String
) : OnCompleteListener<Void> {
  override fun onComplete(task: Task<Void>) {
    if (!task.isSuccessful) {
      failedSetTopics.add(topic)
    }
  }
}
