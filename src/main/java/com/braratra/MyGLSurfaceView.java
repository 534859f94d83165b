/*
 * Requests an OpenGL ES context of the given client version and attaches a MyRenderer. It keeps
 * the owning GLESActivity so the renderer can post results to it. If setup throws, it returns the
 * "n/a" result itself and finishes the activity.
 */
package com.braratra;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

class MyGLSurfaceView extends GLSurfaceView {

	public MyRenderer mRenderer;
	public GLESActivity ActivityG;
	public String	strOpenGLES;

	public MyGLSurfaceView(Context context,  GLESActivity act, int GLVersion) {
		super(context);
		ActivityG=act;
		try {
			setDebugFlags (DEBUG_CHECK_GL_ERROR);
			setEGLContextClientVersion(GLVersion);
			mRenderer = new MyRenderer(this);
			setRenderer(mRenderer);
		}
		catch (Exception e0){
			Intent returnIntent = new Intent();
			returnIntent.putExtra("GL_VENDOR","");
			returnIntent.putExtra("GL_RENDERER","");
			returnIntent.putExtra("GL_VERSION","n/a");			
			ActivityG.setResult(GLESActivity.RESULT_OK,returnIntent);		
			ActivityG.finish();		
		}
		

	}


}
