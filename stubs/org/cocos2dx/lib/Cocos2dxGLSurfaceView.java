// Stand-in for the cocos2d-x engine's GL view (the engine and its renderer are not rebuilt here).
// The engine runs queued events on its GL thread; with no renderer here, this view runs them itself.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView
{
	public Cocos2dxGLSurfaceView( Context context )
	{
		super( context );
	}

	@Override
	public void queueEvent( Runnable event )
	{
		// Runs at once on the caller's thread; GLSurfaceView queues it for its render thread.
		event.run();
	}
}
