/*
 * The start command (README): launches MainActivity under Robolectric as the launcher would and
 * prints what the screen shows. Run through JUnit only because Robolectric hosts Android that
 * way; the name keeps surefire from running it with the tests.
 */
package my.solvezo.kehadiran;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        print("Setup panel", activity.setupPanel);
        print("Error panel", activity.errorPanel);
        System.out.println("WebView URL: " + Shadows.shadowOf(activity.webView).getLastLoadedUrl());
    }

    private static void print(String name, View view) {
        if (view.getVisibility() == View.VISIBLE) {
            System.out.println(name + ":");
            printTexts((ViewGroup) view);
        }
    }

    private static void printTexts(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) printTexts((ViewGroup) child);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                TextView text = (TextView) child;
                System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
            }
        }
    }
}
