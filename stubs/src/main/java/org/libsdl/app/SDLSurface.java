/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLSurface): the surface the game draws on. It
 * listens to its own window insets, as SDL's does.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

public class SDLSurface extends SurfaceView implements View.OnApplyWindowInsetsListener {

    public SDLSurface(Context context) {
        super(context);
        setOnApplyWindowInsetsListener(this);
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return insets;
    }
}
