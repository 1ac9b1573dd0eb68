/*
 * Receives the push token that MainActivity.onCreate fetches. A successful, non-empty token is
 * stored where PushMessagingService.onNewToken writes it, and then the given task runs on the UI
 * thread; a failed fetch changes nothing.
 */
package push;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import my.solvezo.kehadiran.MainActivity;
import tasks.ActivityTask;

public final class TokenHandler implements OnCompleteListener<String> {
    public final MainActivity activity;
    public final ActivityTask next;

    /**
     * The action code that onCreate passes names the token fetch, this listener's one job.
     */
    public TokenHandler(MainActivity activity, ActivityTask next, int action) {
        this.activity = activity;
        this.next = next;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful()) return;
        String token = task.getResult();
        if (token == null || token.isEmpty()) return;
        activity.getSharedPreferences("solvezo_push", Context.MODE_PRIVATE)
                .edit()
                .putString("token", token)
                .apply();
        activity.runOnUiThread(next);
    }
}
