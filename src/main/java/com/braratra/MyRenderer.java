/*
 * Queries GL strings once a context exists. On surface creation it reads vendor, renderer, version
 * and extensions through GLES10, returns them to the activity as RESULT_OK and finishes it. The
 * draw and resize callbacks only clear to the background color and set the viewport for any frames
 * drawn before the activity closes.
 */
package com.braratra;

import android.content.Intent;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MyRenderer implements GLSurfaceView.Renderer {
	public MyGLSurfaceView SGV;
	public String	sstrOpenGLES;

	public MyRenderer(MyGLSurfaceView view)
    {
    	SGV=view;
    }
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Set the background frame color
        GLES10.glClearColor(0.1f, 0.1f, 0.7f, 1.0f);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("GL_VENDOR",GLES10.glGetString(GL10.GL_VENDOR));
        returnIntent.putExtra("GL_RENDERER",GLES10.glGetString(GL10.GL_RENDERER));
        returnIntent.putExtra("GL_VERSION",GLES10.glGetString(GL10.GL_VERSION));
        returnIntent.putExtra("GL_EXTENSIONS",GLES10.glGetString(GL10.GL_EXTENSIONS));
        
		// setResult comes before finish so that the caller receives these extras; this call runs
		// on the GL thread, not the UI thread.
		SGV.ActivityG.setResult(GLESActivity.RESULT_OK,returnIntent);
		SGV.destroyDrawingCache();
		
        SGV.ActivityG.finish();
    }

    public void onDrawFrame(GL10 unused) {
        // Redraw background color
        GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES10.glViewport(0, 0, width, height);
    }
}
