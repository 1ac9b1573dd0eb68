/*
 * Pads the view by the window's insets so its content stays clear of the system bars and the
 * on-screen keyboard.
 */
package app.web;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // The bar and IME insets are combined, so the bottom padding grows while the keyboard is
        // open.
        Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
        // CONSUMED stops the same insets from being applied again to child views.
        return WindowInsets.CONSUMED;
    }
}
