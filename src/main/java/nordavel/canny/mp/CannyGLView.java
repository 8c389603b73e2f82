/*
 * Shows video frames from a SurfaceTexture on a full-screen quad in a GLSurfaceView, and applies
 * pan and zoom by moving a crop window over the texture. The constructor sets the view up for GLES
 * 2 on-demand rendering. onSurfaceCreated builds the shader program and the external texture,
 * whose Surface (mSurface) is the target that video frames are written into. Each onFrameAvailable
 * requests a render, and onDrawFrame latches the newest image and draws it. setAbsFocus, setZoom
 * and setAbsZoom only write pending values on the inner Square; calc_texture_coordinates commits
 * them at the next draw.
 */
package nordavel.canny.mp;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.Surface;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CannyGLView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

	/**
	 * Positions pass through unchanged, so the Square vertices at -1 and 1 are already clip
	 * coordinates and span the whole viewport.
	 */
	final String vertexShader =

	"uniform mat4 u_MVPMatrix;      \t\t\t\t\n"		// A constant representing the combined model/view/projection matrix.
	+ "attribute vec4 a_Position;    \t \t\t\t\n"		// Per-vertex position information we will pass in.
	+ "attribute vec2 a_TexCoordinate; \t\t\t\t\n"
	+ "varying vec2 v_TexCoordinate;   \t\t\t\t\n"
	+ "void main()                    \t\t\t\t\n"		// The entry point for our vertex shader.
	+ "{                             \t \t\t\t\n"
	+ " v_TexCoordinate = a_TexCoordinate;\t\t\t\n"
	+ " gl_Position = a_Position; \t\t\t\t\t\n"		// gl_Position is a special variable used to store the final position.
	+ "}                         \t\t\t\t\t\n";

	/**
	 * samplerExternalOES and its extension are needed because the texture is bound as
	 * GL_TEXTURE_EXTERNAL_OES and filled by a SurfaceTexture. clamp_to_border_factor gives 1.0
	 * when both coordinates lie in [0,1] and 0.0 when either lies outside; for example (1.2, 0.5)
	 * gives 0.
	 */
	final String fragmentShader =

     "#extension GL_OES_EGL_image_external : require\t\t\t\n"
	+ "precision mediump float;       \t\t\t\t\t\t\t\n"		// Set the default precision to medium. We don't need as high of a
																// precision in the fragment shader.
	+ "uniform samplerExternalOES u_Texture;  \t\t\t\t\t\n"
	+ "varying vec2 v_TexCoordinate;   \t\t\t\t\t\t\t\n"
	+ "float clamp_to_border_factor(vec2 coords )\t\t\t\t\n"
	+ "{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
	+ "\tbvec2 out1 = greaterThan(coords, vec2(1,1));\t\t\t\n"
	+ "  bvec2 out2 = lessThan(coords, vec2(0,0));\t\t\t\t\n"
	+ "\tbool do_clamp = (any(out1) || any(out2));\t\t\t\t\n"
	+ "\treturn float (!do_clamp);\t\t\t\t\t\t\t\t\n"
	+ "}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
	+ "void main()                    \t\t\t\t\t\t\t\n"		// The entry point for our fragment shader.
	+ "{                              \t\t\t\t\t\t\t\n"
	+ "  vec4 text = texture2D(u_Texture, v_TexCoordinate); \t\t\n"

	+ "\tgl_FragColor = text * clamp_to_border_factor(v_TexCoordinate);\n"		// Texels outside [0,1] are drawn black.
	+ "}                              \t\t\t\t\t\t\t\n";

	/** Store the view matrix. This matrix represents the camera. */
	private float[] mViewMatrix = new float[16];

	/** Store the model matrix. This matrix is used to move models from object space (where each model can be thought
	of being located at the center of the universe) to world space. */
	private float[] mModelMatrix = new float[16];
	
	/** Store the projection matrix. This is used to project the scene onto a 2D viewport. */
	private float[] mProjectionMatrix = new float[16];
	
    /** Allocate storage for the final combined matrix. This will be passed into the shader program. */
    private float[] mMVPMatrix = new float[16];

	/**
	 * Uniform location, looked up again from programHandle on every draw.
	 */
	private int mMVPHandle;

    
    /** Transform matrix of the video texture. */
    private float[] mVidMatrix = new float[16];
    /**
     * Attribute locations are also looked up on every draw, so they follow whatever program
     * programHandle names at that moment.
     */
    private int mPositionHandle;
    private int mTextureCoordinateHandle;
    /**
     * Stays -1 until onSurfaceCreated links a program; a failed link throws instead of leaving 0
     * here.
     */
    int programHandle = -1;
    /**
     * Producer side of videoTexture; restoreVideoSurface replaces this object, so callers must
     * read the field again afterwards.
     */
    public Surface mSurface;
    
    private int mTextureUniformHandle;
    /**
     * GL texture name that videoTexture is attached to; it is bound before each draw.
     */
    private  int mTextureDataHandle;
    boolean frameAvailable = false;
	public GLSurfaceView mGLView;
	/**
	 * Consumer side of the video stream; its updateTexImage must run on the GL thread with the
	 * context current.
	 */
	private SurfaceTexture videoTexture;
	/**
	 * Its glview_visibility is set to true only once onSurfaceCreated has finished without
	 * throwing.
	 */
	private CannyPlaybackService mContext;
	/**
	 * Holds the quad buffers and the zoom and crop state, which the UI-side setters and the GL
	 * thread's draw both read and write.
	 */
	private Square base;
    boolean incr = true;
    /**
     * setEGLContextClientVersion and setEGLConfigChooser must come before setRenderer, because
     * GLSurfaceView rejects them afterwards. Square is built before the GL thread starts so base
     * is never null in callbacks. With RENDERMODE_WHEN_DIRTY, frames are drawn only when
     * onFrameAvailable calls requestRender.
     */
    public CannyGLView(CannyPlaybackService con, GLSurfaceView glView)
    {
       mGLView = glView;
       mContext = con;
       mGLView.setEGLContextClientVersion(2);
       mGLView.setPreserveEGLContextOnPause(true);
       mGLView.setEGLConfigChooser(false);
       base = new Square();
       mGLView.setRenderer(this);
       mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
	
	/**
	 * Runs on the GL thread for each requested render: it latches the newest video image,
	 * recomputes texture coordinates from the pending zoom and crop, and draws two triangles.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		GLES20.glUseProgram(programHandle);
		// Copies the most recent frame queued on the Surface into the external texture; older
		// queued frames are dropped.
		videoTexture.updateTexImage();
		    videoTexture.getTransformMatrix(mVidMatrix);
		    mTextureUniformHandle = GLES20.glGetUniformLocation(programHandle, "u_Texture");
			mMVPHandle = GLES20.glGetUniformLocation(programHandle, "u_MVPMatrix");
			mPositionHandle = GLES20.glGetAttribLocation(programHandle, "a_Position");
			mTextureCoordinateHandle = GLES20.glGetAttribLocation(programHandle, "a_TexCoordinate");
			GLES20.glUniformMatrix4fv(mMVPHandle, 0,false , mMVPMatrix, 0);
			GLES20.glVertexAttrib2fv(mTextureCoordinateHandle,mVidMatrix,0);
		    
			GLES20.glEnableVertexAttribArray(mPositionHandle);
			// Each vertex takes 3 floats, a stride of 12 bytes (3 × 4), from vBuf.
			GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,12, base.vBuf);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glUniform1i(mTextureUniformHandle, 0);
			
			GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
			// put writes all 16 floats starting at index 0, because the previous call left the
			// position at 0; resetting it to 0 again lets GL read from the start.
			base.nBuf.put(base.calc_texture_coordinates(base.cubeTextureCoordinateData)).position(0);
			// Each vertex reads 4 floats (16 bytes), but a_TexCoordinate is a vec2, so GL keeps
			// only the first two. Vertex 0 at (-1,-1) gets coords[0..1], (left, high t); vertex 1
			// at (-1,1) gets coords[4..5], (left, low t); vertex 2 at (1,1) gets coords[8..9],
			// (right, low t); vertex 3 at (1,-1) gets coords[12..13], (right, high t).
			GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 4, GLES20.GL_FLOAT, false,16, base.nBuf);
		
		Matrix.multiplyMM(mMVPMatrix,0,mViewMatrix,0,mModelMatrix,0);
		Matrix.multiplyMM(mMVPMatrix,0,mProjectionMatrix,0,mMVPMatrix,0);
		// Texture unit 0 is active from the glActiveTexture call above, which matches the sampler
		// value 0 set for u_Texture.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,mTextureDataHandle);
		// Six indices from iBuf form triangles (0,1,2) and (0,2,3), which together cover the quad.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES,6,GLES20.GL_UNSIGNED_SHORT,base.iBuf);
		
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		
	}

	/**
	 * The viewport always fills the whole surface; the frustum spans -1 to 1 on both axes at near
	 * plane 1, with far plane 10.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);

		final float left = -1.0f;
		final float right = 1.0f;
		final float bottom = -1.0f;
		final float top = 1.0f;
		final float near = 1.0f;
		final float far = 10.0f;

		Matrix.frustumM(mProjectionMatrix, 0, left, right, bottom, top, near, far);

	}

	/**
	 * Runs on the GL thread each time a context is created. It sets up the texture and view
	 * matrix, then compiles both shaders and links them. Each failure throws a RuntimeException,
	 * so glview_visibility becomes true only when every step succeeds.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		setupTexture();
		

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		final float eyeX = 0.0f;
		final float eyeY = 0.0f;
		// Eye sits just in front of the origin on +z, looking toward it with +y up.
		final float eyeZ = 1.001f;

		final float lookX = 0.0f;
		final float lookY = 0.0f;
		final float lookZ = 0.0f;

		final float upX = 0.0f;
		final float upY = 1.0f;
		final float upZ = 0.0f;
		Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
		int vertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

		// When glCreateShader returns 0, compiling is skipped and the check below throws.
		if (vertexShaderHandle != 0) 
		{
			// Pass in the shader source.
			GLES20.glShaderSource(vertexShaderHandle,vertexShader);
			GLES20.glCompileShader(vertexShaderHandle);
			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(vertexShaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			// A status of 0 means compiling failed; zeroing the handle sends control to the throw
			// below.
			if (compileStatus[0] == 0)
			{
				GLES20.glDeleteShader(vertexShaderHandle);
				vertexShaderHandle = 0;
			}
		}
		if (vertexShaderHandle == 0)
		{                                                                      
			throw new RuntimeException("Error in creating Vertex Shader");
		}
		
		int fragmentShaderHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		if (fragmentShaderHandle != 0) 
		{
			// Pass in the shader source.
			GLES20.glShaderSource(fragmentShaderHandle, fragmentShader);
			GLES20.glCompileShader(fragmentShaderHandle);
			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(fragmentShaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			// On this failure the vertex shader is deleted as well, since the throw ends setup.
			if (compileStatus[0] == 0)
			{
				GLES20.glDeleteShader(fragmentShaderHandle);
				GLES20.glDeleteShader(vertexShaderHandle);
				fragmentShaderHandle = 0;
			}
		}
		if (fragmentShaderHandle == 0)
		{			
			throw new RuntimeException("Error in creating Fragment Shader");
		}
		 programHandle = GLES20.glCreateProgram();
		if (programHandle != 0) 
		{
			
			GLES20.glAttachShader(programHandle, vertexShaderHandle);

		
			GLES20.glAttachShader(programHandle, fragmentShaderHandle);

			GLES20.glLinkProgram(programHandle);

			// Get the link status.
			final int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
			
			
			// Link failure deletes the program and zeroes the field, so the check below throws.
			if (linkStatus[0] == 0)
			{					
				GLES20.glDeleteProgram(programHandle);
				programHandle = 0;
			}
		}
		if (programHandle == 0)
		{
			throw new RuntimeException("Error in creating Program Shader");
		}
		setupTexture();
		mContext.glview_visibility = true;
	}
	
	/**
	 * Must run on the GL thread with a context current. It creates one texture name on unit 0 and
	 * binds it as external OES, then wraps it in a SurfaceTexture in buffer-queue mode (false) and
	 * a Surface. Registering this object as listener makes every new frame request a render. It
	 * throws when glGenTextures returns 0.
	 */
	public void setupTexture()
	{
		final int[] textureHandle = new int[1];
		GLES20.glActiveTexture (GLES20.GL_TEXTURE0);
		GLES20.glGenTextures(1, textureHandle, 0);
		mTextureDataHandle = textureHandle[0];
		if (textureHandle[0] != 0)
		{
			// Bind to the texture in OpenGL
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,mTextureDataHandle);
		}

		if (textureHandle[0] == 0)
		{
			throw new RuntimeException("Error loading texture.");
		}
		
		videoTexture = new SurfaceTexture(mTextureDataHandle,false);
		videoTexture.setOnFrameAvailableListener(this);
		mSurface = new Surface(videoTexture);
	}
	/**
	 * Needs setupTexture to have run first; it frees the old Surface and makes a new one on the
	 * same videoTexture.
	 */
	public void restoreVideoSurface()
	{
	    mSurface.release();
	    mSurface = new Surface(videoTexture);
	}
	/**
	 * Only schedules onDrawFrame; the frame is latched later, on the GL thread.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
	   mGLView.requestRender();
	}
	
	/**
	 * x and y are fractions of the view, with y counted from the top. The offset from the centre
	 * is divided by the current zoom and added to the crop centre. Example: zoom 2, crop (0.5,
	 * 0.5), tap (0.75, 0.25) gives x_disp -0.125 and y_disp -0.125, so the new crop is (0.625,
	 * 0.375), pending the clamp in find_crop_pos.
	 */
	public void setAbsFocus( float x, float y){
		float x_disp = 0.5f - x;
		float y_disp = 0.5f - (1.0f-y);
		
		x_disp = x_disp / base.current_zoom_in_out;
		y_disp = y_disp / base.current_zoom_in_out;
		
		float x_pos = base.current_crop_pos[0] - x_disp;
		float y_pos = base.current_crop_pos[1] + y_disp;
		
		base.new_crop_pos[0] = x_pos;
		base.new_crop_pos[1] = y_pos;
		
	}
	
	/**
	 * Adds to the pending zoom and clamps it to [0.5, 4]; for example 3.5 + 1 gives 4.
	 */
	public void setZoom(float zoom){
		base.new_zoom_in_out = base.new_zoom_in_out + zoom;
		
		base.new_zoom_in_out  = base.new_zoom_in_out > 4 ? 4 : base.new_zoom_in_out;
		base.new_zoom_in_out  = base.new_zoom_in_out < 0.5 ? 0.5f : base.new_zoom_in_out;
	}
	/**
	 * Sets the zoom directly with the same [0.5, 4] clamp and re-centres the crop at (0.5, 0.5).
	 */
	public void setAbsZoom(float zoom){
		base.new_zoom_in_out = zoom;
		base.new_zoom_in_out  = base.new_zoom_in_out > 4 ? 4 : base.new_zoom_in_out;
		base.new_zoom_in_out  = base.new_zoom_in_out < 0.5 ? 0.5f : base.new_zoom_in_out;
		
		base.new_crop_pos[0] = 0.5f;
		base.new_crop_pos[1] = 0.5f;
	}
	/**
	 * Quad data lives in direct, native-order buffers, as glVertexAttribPointer and glDrawElements
	 * need. The new_* fields are pending requests and the current_* fields are the values the
	 * coordinates are built from.
	 */
	public class Square{
		    /**
		     * Corners in clip space: bottom-left, top-left, top-right, bottom-right.
		     */
		    public  float vertex [] = {-1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f,  1.0f, -1.0f, 0.0f};
			public	short index[] = {0,1,2,0,2,3};
			public float[] cubeTextureCoordinateData;
			public FloatBuffer vBuf;
			public   ShortBuffer iBuf;
			public FloatBuffer nBuf ; 
			 public  FloatBuffer mvertexBuffer;
			 public float new_zoom_in_out = 1.0f;
			 private float current_zoom_in_out = 1.0f;
			 public float[] new_crop_pos = {0.5f, 0.5f};
			 private float[] current_crop_pos = {0.5f, 0.5f};
			 
			public Square() {
		        	// The first call also commits the initial zoom and crop; buffers are sized at
		        	// 4 bytes per float and 2 per short.
		        	cubeTextureCoordinateData = calc_texture_coordinates(new float[16]);
				    vBuf = ByteBuffer.allocateDirect(vertex.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					vBuf.put(vertex).position(0);
					iBuf = ByteBuffer.allocateDirect(index.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
					iBuf.put(index).position(0);
					nBuf = ByteBuffer.allocateDirect(cubeTextureCoordinateData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					nBuf.put(cubeTextureCoordinateData).position(0);
			    }
			 /**
			  * First clamps and commits the crop centre, then commits the zoom, then fills all 16
			  * entries of the given array and returns that same array. Each entry is either centre
			  * minus half or centre plus half, where half = 1/(2·zoom). At zoom 2 with centre 0.5
			  * the values are 0.25 and 0.75; at zoom 0.5 they are -0.5 and 1.5, and the part
			  * outside [0,1] is drawn black.
			  */
			 public    float[] calc_texture_coordinates( float[] coords)
			 {	find_crop_pos(new_crop_pos, current_crop_pos, new_zoom_in_out);
	  			current_zoom_in_out = new_zoom_in_out;
	  			
				coords[0] =find_texture_point(0.0f, true);
			    coords[1] =find_texture_point(1.0f, false);
		  		
		  		coords[2]  = find_texture_point( 0.0f, true);
		  		coords[3]  = find_texture_point( 1.0f, false);	
		  		
		  		coords[4]  = find_texture_point( 0.0f, true);
		  		coords[5]  = find_texture_point( 0.0f, false);	
		  		
		  		coords[6]  = find_texture_point( 0.0f, true);
		  		coords[7]  = find_texture_point( 1.0f, false);
		  		
		  		coords[8]  = find_texture_point( 1.0f, true);
		  		coords[9]  = find_texture_point( 0.0f, false);	
		  		
		  		coords[10]  = find_texture_point( 0.0f, true);
		  		coords[11]  = find_texture_point( 1.0f, false);
		  		
		  		coords[12]  = find_texture_point( 1.0f, true);
		  		coords[13]  = find_texture_point(1 , false);	
		  		
		  		coords[14]  = find_texture_point( 0.0f, true);
		  		coords[15]  = find_texture_point( 1.0f, false);
		  
		  		return coords;	 
			}
			 // Keeps the crop window inside the texture when zoomed in; centres it otherwise.
			 private void find_crop_pos( float[] new_pos, float[] current_pos, float scale)
			 { 
			 	// When scale is at most 1, only current_pos is re-centred and new_pos is left as
			 	// it was. Otherwise each axis is pushed back inside and also written into new_pos.
			 	// Example: scale 2 and x 0.9 give 0.9 + 0.25 = 1.15, so x becomes 0.75; then 0.75
			 	// - 0.25 = 0.5 passes the lower check.
			 	float pos;
			 	if(scale <= 1.0)
			 	{
			 		current_pos[0] = 0.5f;
			 		current_pos[1] = 0.5f;
			 	}
			 	else
			 	{
					 	pos = new_pos[0]+1.0f/(2.0f*scale);
					    if(pos > 1.0f)
					       new_pos[0] = new_pos[0] - (pos -1.0f);
					    
					    pos = new_pos[0]-1.0f/(2.0f*scale);
					    if(pos < 0.0f)
					       new_pos[0] = new_pos[0] - pos;
					    
					    pos = new_pos[1]+1.0f/(2.0f*scale);
					    if(pos > 1.0f)
					       new_pos[1] = new_pos[1] - (pos -1.0f);
					    
					    pos = new_pos[1]-1.0f/(2.0f*scale);
					    if(pos < 0.0f)
					       new_pos[1] = new_pos[1] - pos;
					    
					    current_pos[0] = new_pos[0];
					    current_pos[1] = new_pos[1];
				} 
		  }
			 
		 /**
		  * A point of 0 gives the lower edge of the crop window and any other value gives the
		  * upper edge; x_y true picks the x axis.
		  */
		 public float find_texture_point(float point, boolean x_y)
		 { 
			 	if(point == 0.0f)
			 	{
			 		if(x_y)
			 	    		return (current_crop_pos[0] -(1.0f/(current_zoom_in_out*2.0f)));
			 	    else
			 	    		return (current_crop_pos[1] -(1.0f/(current_zoom_in_out*2.0f)));
			 	}
			 	
			 	else
			 	{
			 		 if(x_y)
			 	    		return (current_crop_pos[0] + (1.0f/(current_zoom_in_out*2.0f)));
			 	    else
			 	    		return (current_crop_pos[1] + (1.0f/(current_zoom_in_out*2.0f)));
			 	}
		 }
		 
	 }
	/**
	 * Restarts the GL thread; if the EGL context was not kept while paused, onSurfaceCreated runs
	 * again and rebuilds the texture and Surface.
	 */
	public void recreateView()
	{
		mGLView.onResume();
	}
	/**
	 * Stops the GL rendering thread before hiding the view.
	 */
	public void removeView()
	{
		mGLView.onPause();
		mGLView.setVisibility(View.INVISIBLE);
	}

	}
