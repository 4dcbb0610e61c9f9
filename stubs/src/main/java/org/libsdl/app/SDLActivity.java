/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity). SDL ships as an AAR whose Java calls
 * its Android-only native library, and no Maven registry serves it; this keeps only what
 * TtydActivity calls or overrides, and hands the native calls to the game stand-in.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import stubs.game.Game;

public class SDLActivity extends Activity implements View.OnSystemUiVisibilityChangeListener {

    /** Set by the game while it runs fullscreen. */
    public static boolean mFullscreenModeActive;
    /** Set when a library of getLibraries() could not be loaded. */
    public static boolean mBrokenLibraries;

    protected static SDLActivity mSingleton;
    protected static SDLSurface mSurface;

    /** The current SDL activity. */
    public static Activity getContext() {
        return mSingleton;
    }

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mBrokenLibraries = false;
        for (String library : getLibraries()) {
            if (!Game.loadLibrary(library))
                mBrokenLibraries = true;
        }
        mSurface = createSDLSurface(this);
        setContentView(mSurface);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }

    public static void onNativeDropFile(String filename) {
        Game.dropFile(filename);
    }

    public static void onNativeInsetsChanged(int left, int right, int top, int bottom) {
        Game.insetsChanged(left, right, top, bottom);
    }
}
