/*
 * Window layout parameters for an overlay video window that starts unfocusable and not touch modal
 * and switches between a floating size and full screen. Requested sizes are clamped between min
 * and max bounds, and the width and height limits swap with the orientation flag. The last
 * floating size is remembered so setAsFloatingVideoWindow can restore it after setAsFullScreen.
 */
package nordavel.canny.mpfw;

import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.view.WindowManager;

public class WindowLayoutParams extends WindowManager.LayoutParams
{
	private boolean isFullScreen = false;
	private boolean isFocused = false;
	
	private int minWidth,minHeight;
	private int maxWidth,maxHeight;
	private int prevWidth,prevHeight;
	
	protected int originalWidth=0,originalHeight=0;
	protected int rotWidth,rotHeight;
	protected boolean orientation = true; 
	
	public int threshold;
	
	/**
	 * Clearing FLAG_NOT_FOCUSABLE lets the window take key input; setting it leaves input focus to
	 * the windows beneath.
	 */
	public void setFocusFlag(boolean flag)
	{
		if(flag == true)
			this.flags =  this.flags & ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		else
			this.flags = this.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	}
	public void setOrientation(boolean flag)
	{
		this.orientation = flag;
	}
	public WindowLayoutParams()
	{
		super(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.TYPE_PHONE,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
		setFocusFlag(false);
		this.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
	}
	
	public WindowLayoutParams(int w,int h,int maxw,int maxh,int minw,int minh)
	{
		this();
		originalWidth = w;
		originalHeight = h;
		prevWidth = w;
		prevHeight = h;
		maxWidth = maxw;
		maxHeight = maxh;
		minWidth = minw;
		minHeight = minh;
		threshold = 10;
		setWidth(w);
		setHeight(h);
	}
	
	public WindowLayoutParams(int w,int h)
	{
		// With a minimum of 0 there is no lower clamp, since no value is both below 0 and above 0.
		this(w, h,Integer.MAX_VALUE,Integer.MAX_VALUE,0,0);
	}
	
	/**
	 * Values above the bound are cut to it, and positive values below minWidth are raised: with a
	 * min of 100, 50 becomes 100. Zero and negative constants such as MATCH_PARENT pass through
	 * unchanged.
	 */
	protected void setWidth(int w)
	{
		if(w > getMaxWidth())
			w = getMaxWidth();
		else
		if(w < minWidth && w>0)
			w = minWidth;
		this.width = w;
	}
	
	protected void setHeight(int h)
	{
		if(h > getMaxHeight())
			h = getMaxHeight();
		else
		if(h < minHeight && h>0)
			h = minHeight;
		this.height = h;
	}
	
	public void setAsFullScreen()
	{
		isFullScreen = true;
		isFocused = false;
		setPrevWidth(width);
		setPrevHeight(height);
		setWidth(MATCH_PARENT);
		setHeight(MATCH_PARENT);
		setFocusFlag(true);
		this.flags = this.flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_FULLSCREEN;
	}
	
	public void setAsFloatingVideoWindow()
	{
		isFullScreen = false;
		isFocused = false;
		setWidth(prevWidth);
		setHeight(prevHeight);
		setFocusFlag(false);
		this.flags = this.flags & ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		
	}
	public void setVideoWindowSize(int nw,int nh)
	{
		isFullScreen = false;
		isFocused = false;
		setPrevWidth(width);
		setPrevHeight(height);
		setWidth(nw);
		setHeight(nh);
		setFocusFlag(false);
		this.flags = this.flags & ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		
	}
	/**
	 * MATCH_PARENT is skipped, so a second call to setAsFullScreen does not replace the remembered
	 * floating width.
	 */
	protected void setPrevWidth(int w)
	{
		if(w!=MATCH_PARENT)
			prevWidth = w;
	}
	protected void setPrevHeight(int h)
	{
		if(h!=MATCH_PARENT)
			prevHeight = h;
	}
	
	public boolean isWindowFullScreen()
	{
		return isFullScreen;
	}
	public boolean isWindowFocused()
	{
		return isFocused;
	}
	/**
	 * With orientation false the bounds swap: max 800 wide by 400 tall then caps width at 400.
	 */
	public int getMaxWidth()
	{
		return orientation == true? maxWidth : maxHeight;
	}
	public int getMaxHeight()
	{
		return orientation == false? maxWidth : maxHeight;
	}
	
}
