/*
 * Stand-in for the Aurora renderer's surface (dev.encounter.aurora.AuroraSurface). The renderer
 * can't run here; this is a plain SDL surface.
 */
package dev.encounter.aurora;

import android.content.Context;

import org.libsdl.app.SDLSurface;

public class AuroraSurface extends SDLSurface {

    public AuroraSurface(Context context) {
        super(context);
    }
}
