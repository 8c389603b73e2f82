/*
 * Builds the contents of a caller-supplied LinearLayout for the playback service's on-screen menu.
 * The panels are columns of text entries for the main menu and its sub-menus, a titled radio list,
 * subtitle text seek bars, a network stream URL form and a file properties table. Each Populate
 * method clears the layout first, so only one panel shows at a time. The text menus overwrite the
 * shared main_entry array and the radio list overwrites entries. The click listeners look up the
 * clicked view in whichever array was built last, so listeners must be attached after populating,
 * and they report positions in the current panel.
 */
package nordavel.canny.mpfw;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import nordavel.canny.mp.CannyPlaybackService;
import nordavel.canny.mp.R;
import nordavel.canny.utils.CannyPlaylistUtils;

import java.io.File;

@SuppressLint({"InflateParams", "RtlHardcoded"})
public class VideoMenuEntries {
	
	public VideoMenuEntries(CannyPlaybackService context)
	{
		service = context;
	}
	
	// Serves as the Context for inflating and creating views, and supplies the video window sizes
	// and the current file's fields.
	CannyPlaybackService service;
	
	// Array order sets the index reported to the menu listener; in the main menu, for example, a
	// click on "Audio" reports 1.
	String[] main_opts = {"Video","Audio","Subtitle","Settings","Properties"};
	String[] video_opts = {"Decoder","Screen Rotation","Zoom Pan","Aspect Ratio"};
	String[] audio_opts = {"Tracks"};
	String[] subt_opts = {"Open","Text","Tracks"};
	String[] set_opts = {"Window","Network Stream"};
	
	// Holds the entries of the most recent text menu only; each text-menu Populate call replaces
	// it.
	TextView[] main_entry;
	// One row of the radio list: its position, the inflated row, its label and button, and a flag
	// that mirrors the checked state.
	public class Entries
	{
		int index;
		LinearLayout v;
		TextView tv;
		RadioButton rb;
		boolean selected;
	}
	Entries[] entries;
	
	OnItemClickListener listener;
	OnMenuItemClickListener menuListener;
	TextView title;
	EditText nsURL;
	Button nsOK,nsCANCEL;
	SeekBar tsizeSeek,toffsetSeek;
	
	// Finds the clicked view's position by a linear scan of main_entry. If the view is not found,
	// i ends at the last position, or at -1 when the array is empty.
	View.OnClickListener menuClickListener = new View.OnClickListener(){
	    @Override
		public void onClick(View v) {
	    	int i=-1;
			for(TextView tv: main_entry)
			{
				i++;
				if(tv.equals(v))
					break;
			}
			menuListener.onItemClick(i);
		}
    };
    // Keeps the radio rows mutually exclusive: it checks the clicked button, unchecks all others
    // and reports the clicked row's index.
    View.OnClickListener radioClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) 
		{
			// Stays 0 when the clicked view is in none of the entries; every row is then unchecked
			// and 0 is reported.
			int index = 0;
			for(Entries entry: entries)
			{
				if(entry.rb.equals(v))
				{
					entry.rb.setChecked(true);
					entry.selected = true;
					index = entry.index;
				}
				else
				{
					entry.rb.setChecked(false);
					entry.selected = false;
				}
			}
			listener.onItemClick(index);		
		}
    };
    // Entry size scales with the video window only when its height is between 1 and 599. Otherwise
    // fixed 480x120 entries with text size 12 are used, which also covers MATCH_PARENT (-1) in
    // full screen.
    public void PopulateViewWithMainMenu(LinearLayout Parent)
    {
    	int i=0,height,width,sz;
    	Parent.removeAllViews();
    	
		LayoutInflater li = LayoutInflater.from(service);
		// For a window height of 400, each entry is (int)(400*0.2)=80 tall and its text size is
		// 800/100=8.
		if(service.videoWindow.currentParams.height >0 && service.videoWindow.currentParams.height <600)
			{ height = (int)(service.videoWindow.currentParams.height * 0.2 ); sz = ((service.videoWindow.currentParams.height*2)/100); }
		else
			{ height = 120; sz = 12;}
		// Width uses the same height test, so a window 500 wide and 400 tall gives entries
		// (int)(500*0.8)=400 wide.
		if(service.videoWindow.currentParams.height >0 && service.videoWindow.currentParams.height <600)
			width = (int)(service.videoWindow.currentParams.width * 0.8 );
		else
			width = 480;

		// Only the main menu sets this colour; the sub-menus keep whatever background Parent
		// already has.
		Parent.setBackgroundColor(Parent.getResources().getColor(R.color.ColorPrimary));
		
		main_entry = new TextView[main_opts.length]; 
		for(String s : main_opts)
		{
			// Inflated with no parent, so the view gets no layout params from the layout file, and
			// the explicit LayoutParams below set its size.
			main_entry[i] = (TextView) li.inflate(R.layout.menu_tv, null, false);
			main_entry[i].setText(s);
			main_entry[i].setBackgroundColor(Color.WHITE);
			main_entry[i].setTextSize(sz);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			// The 4-pixel bottom margin leaves a strip of Parent's background between entries as a
			// separator.
			params.setMargins(0, 0, 0, 4);

			main_entry[i].setLayoutParams(params);
			main_entry[i].setTypeface(null, Typeface.BOLD);
			main_entry[i].setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));			
			Parent.addView(main_entry[i]);
			i++;	
		}
    }
    // Builds the video sub-menu with the same sizing rules as the main menu. Attach the menu
    // listener afterwards so clicks map to these positions.
    public void PopulateViewWithVideoMenu(LinearLayout Parent)
    {
    	int i=0,height,width,sz;
		Parent.removeAllViews();
    	
		LayoutInflater li = LayoutInflater.from(service);
	
		main_entry = new TextView[video_opts.length]; 
		if(service.videoWindow.currentParams.height >0 && service.videoWindow.currentParams.height <600)
			{ height = (int)(service.videoWindow.currentParams.height * 0.2 ); sz = ((service.videoWindow.currentParams.height*2)/100); }
		else
			{ height = 120; sz = 12;}
		if(service.videoWindow.currentParams.height >0 && service.videoWindow.currentParams.height <600)
			width = (int)(service.videoWindow.currentParams.width * 0.8 );
		else
			width = 480;
		
		for(String s : video_opts)
		{	
			main_entry[i] = (TextView) li.inflate(R.layout.menu_tv, null, false);
			main_entry[i].setText(s);
			main_entry[i].setBackgroundColor(Color.WHITE);
			main_entry[i].setTextSize(sz);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			params.setMargins(0, 0, 0, 4);
	
			main_entry[i].setLayoutParams(params);
			main_entry[i].setTypeface(null, Typeface.BOLD); 
			main_entry[i].setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));
				
			Parent.addView(main_entry[i]);
			i++;
		}	
				
    }
    // Builds the audio sub-menu with the same sizing rules; its single entry reports 0.
    public void PopulateViewWithAudioMenu(LinearLayout Parent)
    {
    	int i=0,height,width,sz;
		Parent.removeAllViews();
    	
		LayoutInflater li = LayoutInflater.from(service);
	
		main_entry = new TextView[audio_opts.length]; 
		if(service.videoWindow.currentParams.height >0 && service.videoWindow.currentParams.height <600)
			{ height = (int)(service.videoWindow.currentParams.height * 0.2 ); sz = ((service.videoWindow.currentParams.height*2)/100); }
		else
			{ height = 120; sz = 12;}
		if(service.videoWindow.currentParams.height >0 && service.videoWindow.currentParams.height <600)
			width = (int)(service.videoWindow.currentParams.width * 0.8 );
		else
			width = 480;
		
		for(String s : audio_opts)
		{	
			main_entry[i] = (TextView) li.inflate(R.layout.menu_tv, null, false);
			main_entry[i].setText(s);
			main_entry[i].setBackgroundColor(Color.WHITE);
			main_entry[i].setTextSize(sz);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			params.setMargins(0, 0, 0, 4);
	
			main_entry[i].setLayoutParams(params);
			main_entry[i].setTypeface(null, Typeface.BOLD); 
			main_entry[i].setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));
				
			Parent.addView(main_entry[i]);
			i++;
		}	
				
    }
    // Builds the subtitle sub-menu with the same sizing rules; Open, Text and Tracks report 0, 1
    // and 2.
    public void PopulateViewWithSubtitleMenu(LinearLayout Parent)
    {
    	int i=0,height,width,sz;
		Parent.removeAllViews();
    	
		LayoutInflater li = LayoutInflater.from(service);
	
		main_entry = new TextView[subt_opts.length]; 
		if(service.videoWindow.currentParams.height >0 && service.videoWindow.currentParams.height <600)
			{ height = (int)(service.videoWindow.currentParams.height * 0.2 ); sz = ((service.videoWindow.currentParams.height*2)/100); }
		else
			{ height = 120; sz = 12;}
		if(service.videoWindow.currentParams.height >0 && service.videoWindow.currentParams.height <600)
			width = (int)(service.videoWindow.currentParams.width * 0.8 );
		else
			width = 480;
		
		for(String s : subt_opts)
		{	
			main_entry[i] = (TextView) li.inflate(R.layout.menu_tv, null, false);
			main_entry[i].setText(s);
			main_entry[i].setBackgroundColor(Color.WHITE);
			main_entry[i].setTextSize(sz);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			params.setMargins(0, 0, 0, 4);
	
			main_entry[i].setLayoutParams(params);
			main_entry[i].setTypeface(null, Typeface.BOLD); 
			main_entry[i].setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));
				
			Parent.addView(main_entry[i]);
			i++;
		}	
				
    }
    // Builds the settings sub-menu with the same sizing rules; Window reports 0 and Network Stream
    // reports 1.
    public void PopulateViewWithSettingsMenu(LinearLayout Parent)
    {
    	int i=0,height,width,sz;
		Parent.removeAllViews();
    	
		LayoutInflater li = LayoutInflater.from(service);
	
		main_entry = new TextView[set_opts.length]; 
		if(service.videoWindow.currentParams.height >0 && service.videoWindow.currentParams.height <600)
			{ height = (int)(service.videoWindow.currentParams.height * 0.2 ); sz = ((service.videoWindow.currentParams.height*2)/100); }
		else
			{ height = 120; sz = 12;}
		if(service.videoWindow.currentParams.height >0 && service.videoWindow.currentParams.height <600)
			width = (int)(service.videoWindow.currentParams.width * 0.8 );
		else
			width = 480;
		
		
		for(String s : set_opts)
		{	
			main_entry[i] = (TextView) li.inflate(R.layout.menu_tv, null, false);
			main_entry[i].setText(s);
			main_entry[i].setBackgroundColor(Color.WHITE);
			main_entry[i].setTextSize(sz);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			params.setMargins(0, 0, 0, 4);
	
			main_entry[i].setLayoutParams(params);
			main_entry[i].setTypeface(null, Typeface.BOLD); 
			main_entry[i].setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));
				
			Parent.addView(main_entry[i]);
			i++;
		}			
		
    }

    // entries must already be filled by PopulateViewWithRadioButtons, or the loop throws. Entries built
    // later need this call again.
    public void setOnItemClickListener(OnItemClickListener ocl)
    {
    	listener = ocl;
    	for(Entries entry:entries)
    	{
    		entry.rb.setOnClickListener(radioClickListener);
    	}
    }
    public void setOnMenuItemClickListener(OnMenuItemClickListener oml)
    {
    	// Wires only the views now in main_entry, so it must be called after each text-menu
    	// Populate call, and a null main_entry throws.
    	menuListener = oml;
    	for(TextView tv:main_entry)
    	{
    		tv.setOnClickListener(menuClickListener);
    	}
    }
    // Both listener types are non-static inner classes, so any subclass instance must be created
    // through a VideoMenuEntries instance.
    public abstract class OnItemClickListener
    {
		public abstract void onItemClick(int index);
    }
    public abstract class OnMenuItemClickListener
    {
		public abstract void onItemClick(int index);
    }
    // Only the selected flags and setSelected state change here. The checked state set by the
    // radio listener and at population is left as it is.
    public void selectEntry(int index)
    {
		for(Entries entry: entries)
		{
			if(entry.index == index)
			{
				entry.rb.setSelected(true);
				entry.selected = true;
			}
			else
			{
				entry.rb.setSelected(false);
				entry.selected = false;
			}
		}
    }
    
    // A null option leaves Parent empty and keeps the previous entries. An index outside
    // 0..option.length-1 leaves every entry unchecked.
    public void PopulateViewWithRadioButtons(LinearLayout Parent,StringBuffer[] option,String Title,int index)
    {
    	int i=0;
    	Parent.removeAllViews();
    	
    	if(option != null)
    	{
    		// A new title view replaces the stored one on each call.
    		title = new TextView(service);
    		title.setText(Title);
    		title.setTextSize(18.0f);
    		title.setBackgroundColor(service.getResources().getColor(R.color.ColorPrimary));
    		title.setGravity(Gravity.CENTER_HORIZONTAL);
    		title.setTextColor(Color.WHITE);
    		title.setTypeface(null, Typeface.BOLD);
    		title.setSingleLine();
    		Parent.addView(title);
    		
    		entries = new Entries[option.length];
			LayoutInflater li = LayoutInflater.from(service);
    		for(StringBuffer str: option)
    		{
    			entries[i] = new Entries();
    			entries[i].v = (LinearLayout) li.inflate(R.layout.menu_entries, null, false);
    			entries[i].tv = (TextView) entries[i].v.findViewById(R.id.menu_entry_title);
    			entries[i].rb = (RadioButton) entries[i].v.findViewById(R.id.rb_entry_select);
    			entries[i].tv.setText(str.toString());
    			// The index equals the row's position, and selectEntry and the radio listener both
    			// report and match on it.
    			entries[i].index = i;
    			Parent.addView(entries[i].v);
    			// Only the row whose position equals index starts checked.
    			if(i == index)
    			{
    				entries[i].rb.setChecked(true);
    				entries[i].selected = true;
    			}
    			else
    			{
    				entries[i].rb.setChecked(false);
    				entries[i].selected = false;
    			}
    			i++;
    		}
    		
    	}
    }
    // Shows the subtitle text panel. Its two seek bars are each half the video window's width, or
    // half the display width when the window width is not positive, for example MATCH_PARENT in
    // full screen.
    public void PopulateViewWithTextOptions(LinearLayout Parent,String Title,int progressSize,int progressOffset,SeekBar.OnSeekBarChangeListener sizeSeek,SeekBar.OnSeekBarChangeListener offtSeek)
    {
    	Parent.removeAllViews();
    	title = new TextView(service);
		title.setText(Title);
		title.setTextSize(18.0f);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextColor(Color.WHITE);
		title.setBackgroundColor(service.getResources().getColor(R.color.ColorPrimary));
		title.setTypeface(null, Typeface.BOLD);
		title.setSingleLine();
		Parent.addView(title);
		
		LayoutInflater li = LayoutInflater.from(service);
		LinearLayout lli = (LinearLayout) li.inflate(R.layout.subtitle_text, null);
		Parent.addView(lli);
		tsizeSeek = (SeekBar)lli.findViewById(R.id.subt_tsize);
		ViewGroup.LayoutParams w = tsizeSeek.getLayoutParams();
		if(service.videoWindow.currentParams.width > 0)
			w.width = (int) (service.videoWindow.currentParams.width * 0.5);
		else
			w.width = (int) (service.videoWindow.displayWidth * 0.5);
		tsizeSeek.setLayoutParams(w);
		toffsetSeek = (SeekBar)lli.findViewById(R.id.subt_toffset);
		w = toffsetSeek.getLayoutParams();
		if(service.videoWindow.currentParams.width > 0)
			w.width = (int) (service.videoWindow.currentParams.width * 0.5);
		else
			w.width = (int) (service.videoWindow.displayWidth * 0.5);
		toffsetSeek.setLayoutParams(w);
		// The offset bar's max is set before its progress, so SeekBar clamps progressOffset to
		// 0..100. The size bar keeps the max from its layout.
		toffsetSeek.setMax(100);
		tsizeSeek.setProgress(progressSize);
		toffsetSeek.setProgress(progressOffset);
		// The listeners are attached after the initial progress is set, so setting those starting
		// values does not reach them.
		tsizeSeek.setOnSeekBarChangeListener(sizeSeek);
		toffsetSeek.setOnSeekBarChangeListener(offtSeek);
		
    }
    public void PopulateViewWithNSOptions(LinearLayout Parent,View.OnClickListener pos,View.OnClickListener neg)
    {
    	Parent.removeAllViews();
    	
    	// Parent must carry FrameLayout.LayoutParams, or this cast throws.
    	FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams)Parent.getLayoutParams();
    	
    	// The panel width is two thirds of the video window, and the multiply happens first: 900
    	// gives 1800/3=600.
    	ll.width = (service.videoWindow.getWidth() * 2) / 3;
    	
    	title = new TextView(service);
		title.setText("Network Stream");
		title.setBackgroundColor(service.getResources().getColor(R.color.ColorPrimary));
		title.setTextSize(18.0f);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextColor(Color.WHITE);
		title.setTypeface(null, Typeface.BOLD);
		title.setSingleLine();
		Parent.addView(title);
		
		LayoutInflater li = LayoutInflater.from(service);
		LinearLayout lli = (LinearLayout) li.inflate(R.layout.network_stream, null);
		Parent.addView(lli);
		// The URL field is kept so getURL can read it after the panel has been built.
		nsURL = (EditText)lli.findViewById(R.id.urltext);
		nsOK = (Button)lli.findViewById(R.id.urlok);
		nsCANCEL = (Button)lli.findViewById(R.id.urlcancel);
		nsOK.setOnClickListener(pos);
		nsCANCEL.setOnClickListener(neg);
    }
    // Shows a name/value table of the current file's name, path, length and size over a
    // half-transparent white background (alpha 0x80).
    public void PopulateViewWithProperties(LinearLayout Parent)
    {
    	Parent.removeAllViews();
    
    	FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams)Parent.getLayoutParams();
    	Parent.setBackgroundColor(0x80FFFFFF);
    	// The same two-thirds width rule as the network stream panel, written into Parent's
    	// existing FrameLayout params.
    	ll.width = (service.videoWindow.getWidth() * 2) / 3;
    	
    	title = new TextView(service);
		title.setText("Poperties");
		title.setBackgroundColor(Parent.getContext().getResources().getColor(R.color.ColorPrimary));
		title.setTextSize(18.0f);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextColor(Color.WHITE);
		title.setTypeface(null, Typeface.BOLD);
		title.setSingleLine();
		Parent.addView(title);
		
		
		StringBuffer sb = new StringBuffer();
		
		// Treats currentFileId as a file path; File.length() returns 0 when no file exists there.
		File f = new File(service.currentFileId);
		// The duration is truncated to whole seconds, and the helper writes the formatted time
		// into sb.
		CannyPlaylistUtils.getTimefromSec((int)service.duration_current, sb);
		
		LayoutInflater li = LayoutInflater.from(service);
		LinearLayout lli = (LinearLayout) li.inflate(R.layout.text_propertes, null);
		Parent.addView(lli);
		TextView tv_1 = (TextView) lli.findViewById(R.id.prop_txt_1);
		tv_1.setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));
		TextView tv_2 = (TextView) lli.findViewById(R.id.prop_txt_2);
		tv_2.setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));
		tv_1.setText("File");
		tv_2.setText(service.currentFileName);
		
		lli = (LinearLayout) li.inflate(R.layout.text_propertes, null);
		Parent.addView(lli);
		tv_1 = (TextView) lli.findViewById(R.id.prop_txt_1);
		tv_2 = (TextView) lli.findViewById(R.id.prop_txt_2);
		tv_1.setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));
		tv_2.setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));
		tv_1.setText("Path");
		tv_2.setText(service.currentFileId);
		
		lli = (LinearLayout) li.inflate(R.layout.text_propertes, null);
		Parent.addView(lli);
		tv_1 = (TextView) lli.findViewById(R.id.prop_txt_1);
		tv_2 = (TextView) lli.findViewById(R.id.prop_txt_2);
		tv_1.setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));
		tv_2.setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));
		tv_1.setText("Length");
		tv_2.setText(sb.toString());
		
		lli = (LinearLayout) li.inflate(R.layout.text_propertes, null);
		Parent.addView(lli);
		tv_1 = (TextView) lli.findViewById(R.id.prop_txt_1);
		tv_2 = (TextView) lli.findViewById(R.id.prop_txt_2);
		tv_1.setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));
		tv_2.setTextColor(Parent.getContext().getResources().getColor(R.color.ColorPrimaryDark));
		tv_1.setText("Size");
		// The byte count from the File is formatted by the helper, with null as its second
		// argument.
		tv_2.setText(CannyPlaylistUtils.getSizefromBytes(f.length(), null));
    }
    // Returns null until PopulateViewWithNSOptions has run; after that it returns the field's
    // current text.
    public String getURL()
    {
    	String ret = null;
    	if(nsURL != null)
    		ret = nsURL.getText().toString();
    	return ret;
    }
}
