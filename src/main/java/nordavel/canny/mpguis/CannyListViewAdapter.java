/*
 * Builds a new horizontal row for each list position from the items held by the CannyListView: an
 * optional icon, the item name and, for selectable items, a checkbox that writes its state back to
 * the item. The row's children share one fixed height and split its width by weight. When an item
 * has a thumbnail, a background task looks the bitmap up in the app's memory cache, then in its
 * disk cache, and otherwise creates it from the video file or album art and caches it. The result
 * is stored on the item and shown in the row's image view on the UI thread.
 */
package nordavel.canny.mpguis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nordavel.canny.mp.CannyApp;
import nordavel.canny.mp.R;
import nordavel.canny.utils.CannyPlaylistUtils;

public class CannyListViewAdapter extends BaseAdapter {
	Context mContext;
	CannyListView mListView;
	/**
	 * Row height in pixels, given to every child's layout params so that all parts of a row line
	 * up.
	 */
	int mHeight;
    public CannyListViewAdapter(Context context,CannyListView listview,int height) {
        super();
        this.mContext = context;
        this.mListView = listview;
        this.mHeight = height;
    }
    @Override
    public int getCount() {
        // The size is read from the shared list on each call rather than kept here.
        return mListView.list.size();
    }
    @Override
    public Object getItem(int position) {
        return mListView.list.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when it moves.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// The recycled convertView is ignored, so every call builds a fresh row and, for items
    	// with thumbnails, starts a new load.
    	return new CustomView(position);
    }

    
    private class CustomView extends LinearLayout{
        public CustomView(final int position){
            super(CannyListViewAdapter.this.mContext);
            CannyListView.Items mItem = mListView.list.get(position);
            this.setOrientation(LinearLayout.HORIZONTAL);
            
            final ImageView iv = new ImageView(mContext);
            final CheckBox cb = new CheckBox(mContext);
            
            // setButtonTintList exists only from API 21, so older devices keep the default
            // checkbox tint.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                cb.setButtonTintList(ContextCompat.getColorStateList(mContext, R.color.ColorPrimaryDark));
            }
            
            
            if(mItem.hasIcon()){
                // Width 0 with weights splits the row's width as icon 0.25, text 0.65 and checkbox
                // 0.1, so a 400 px row gives 100, 260 and 40 px. Weights share out all free space,
                // so a missing child leaves its share to the others.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, mHeight, 0.25f);
                
                iv.setImageDrawable(mContext.getResources().getDrawable(mItem.getIcon()));
                
                // 0xFFFFFF has an alpha of 0, so this background is fully transparent.
                iv.setBackgroundColor(0xFFFFFF);
                
                addView(iv,lp);
               
            }
            
            TextView tv = new TextView(mContext);
            tv.setText(mItem.getName());
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setBackgroundColor(0xFFFFFF);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setSingleLine();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, mHeight, 0.65f);
            addView(tv,lp);

            if(mItem.isSelectable()){
                cb.setText("");
                // The listener reads the position back from this tag to find its item.
                cb.setTag(position);
                cb.setVisibility(VISIBLE);
                cb.setClickable(true);
                cb.setChecked(mItem.isChecked());
                
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, mHeight, 0.1f);
               
                addView(cb,lp1);
                
            
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton btn,
							boolean isChecked) {
						// Writing the state into the item keeps it when the row is rebuilt,
						// because each new row reads isChecked when it is built.
						mListView.list.get((Integer) btn.getTag()).setChecked(isChecked);
					}
				});
            }
            
            
            if(mItem.hasThumbnail()){
                // Without an icon the image view is not in the row yet, so it goes first.
                if(!mItem.hasIcon())
                    addView(iv, 0, new LinearLayout.LayoutParams(0, mHeight, 0.25f));
                // The list's type goes along so the task knows whether to build a video frame or
                // album art.
                ViewHolder vh = new ViewHolder(iv,mItem, mListView.type);
                displayThumb mTask = new displayThumb();
                // execute queues the task on AsyncTask's shared serial executor, so thumbnails
                // load one after another.
                mTask.execute(vh);
            }
        }
    }
   /**
    * Carries the target image view, the item and the list type into the background task and back
    * to onPostExecute.
    */
   public class ViewHolder{
        ImageView mImage;
        CannyListView.Items mItem;
        CannyListView.ItemType mItemType;
        ViewHolder(ImageView image, CannyListView.Items item, CannyListView.ItemType type){
             mImage = image;
             mItem = item;
             mItemType = type;
        }
   }
   /**
    * Loads one thumbnail off the UI thread, stores the bitmap on the item and then shows it in the
    * captured image view.
    */
   public class displayThumb extends AsyncTask<ViewHolder, Void, ViewHolder>{

              @Override
              protected ViewHolder doInBackground(ViewHolder... entry) {
            	  ViewHolder mView = entry[0];
                  Bitmap bmp = null;
                  
                  // Lookups run through the memory cache, then the disk cache, then creation, all
                  // keyed by the item's path. Only a freshly created bitmap is added to the cache.
                  bmp = CannyApp.getInstance().getBitmapFromMemCache(mView.mItem.getPath());
                  if(bmp == null){
                	  bmp = CannyApp.getInstance().getBitmapFromDiskCache(mView.mItem.getPath());
                	  if(bmp == null){
                		  // Only VIDEO and ALBUM lists create a thumbnail, and for other types the
                		  // item's thumbnail is left as it was.
                		  if(mView.mItemType.equals(CannyListView.ItemType.VIDEO)){
                			  // MICRO_KIND asks ThumbnailUtils for a small frame, and the call
                			  // returns null when no frame can be read.
                			  mView.mItem.setThumbnail(ThumbnailUtils.createVideoThumbnail(mView.mItem.getPath(),MediaStore.Images.Thumbnails.MICRO_KIND));
                		  }
                		  else if(mView.mItemType.equals(CannyListView.ItemType.ALBUM)){
                			  mView.mItem.setThumbnail(CannyPlaylistUtils.getAlbumArt(mContext,  mView.mItem.getItem() ,true));
                		  }
                		  // A null result is not cached, so the next row for this path tries to
                		  // create it again.
                		  if(mView.mItem.getThumbnail() != null)
                			  CannyApp.getInstance().addBitmapToCache(mView.mItem.getPath(), mView.mItem.getThumbnail());
                	  }
                	  else{
                		  mView.mItem.setThumbnail(bmp);
                	  }
                  }
                  else{
                	  mView.mItem.setThumbnail(bmp);
                  }
                  return mView;
    }
              @Override
                    protected void onPostExecute(ViewHolder result) {

                      // This runs on the UI thread. With no bitmap the image view keeps its icon
                      // or stays empty, and the semi-transparent dark background shows around a
                      // bitmap that does not fill the view.
                      if(result.mItem.getThumbnail()!=null) {
                    	  result.mImage.setBackgroundColor(0x88303030);
                          result.mImage.setImageBitmap(result.mItem.getThumbnail());
                      }
                    
                        super.onPostExecute(result);

                    }




              }
}
