// Stand-in for the OpenAL output library of paulscode's sound system, which the game brings (paulscode.sound.libraries
// .LibraryLWJGLOpenAL; no package registry serves it): opening the library creates the OpenAL context through LWJGL, closing it
// destroys it. Nothing is played.
package paulscode.sound.libraries;

import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;

public class LibraryLWJGLOpenAL {
    /** Opens the output: the OpenAL context; false when there is none. */
    public boolean init() {
        try {
            AL.create();
            return true;
        } catch (LWJGLException e) {
            return false;
        }
    }

    public void cleanup() {
        AL.destroy();
    }
}
