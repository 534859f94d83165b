/*
 * Stand-in for the device's GPU: a Robolectric shadow of android.opengl.GLES10, whose
 * glGetString has no GL context under Robolectric and gives null. It answers the four strings
 * the renderer asks for; everything else in GLES10 stays Robolectric's no-op.
 */
package stubs;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGLES10 {

	@Implementation
	protected static String glGetString(int name) {
		// These are fixed strings, whereas on a device with a GL context the driver supplies them.
		switch (name) {
		case GLES10.GL_VENDOR:
			return "Stand-in GPU vendor";
		case GLES10.GL_RENDERER:
			return "Stand-in GPU renderer";
		case GLES10.GL_VERSION:
			return "OpenGL ES 2.0 stand-in";
		case GLES10.GL_EXTENSIONS:
			return "GL_OES_rgb8_rgba8 GL_OES_depth24 GL_OES_texture_npot GL_EXT_texture_format_BGRA8888";
		}
		return null;
	}
}
