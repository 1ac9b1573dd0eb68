/*
 * Submits the workspace when the text field's keyboard action key is pressed, whatever the action
 * id.
 */
package app.web;

import android.view.KeyEvent;
import android.widget.TextView;

import my.solvezo.kehadiran.MainActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public EditorActionHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        activity.submitWorkspace();
        // Returning true marks the action as handled, so the default editor action is not also
        // run.
        return true;
    }
}
