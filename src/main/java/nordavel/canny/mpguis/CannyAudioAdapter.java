/*
 * Binds each item of a shared CannyListView to a card row with its name, its icon resource and,
 * for selectable rows past the first, a checkbox that writes back into the item's checked flag.
 * Binding a row that has the thumbnail flag starts a displayThumb task on the thread pool. That
 * task looks for art in the memory cache, then the disk cache, then the media store, stores it on
 * the item and caches it. The task ends on the UI thread and shows the art only if the icon view's
 * tag is still that item. Clicks and long clicks go to the two listeners, which must be set before
 * the first touch because they are called without a null check.
 */
package nordavel.canny.mpguis;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import nordavel.canny.mp.CannyApp;
import nordavel.canny.mp.R;
import nordavel.canny.utils.CannyPlaylistUtils;

/**
 * The Audio Adapter
 * 
 */
public class CannyAudioAdapter extends RecyclerView.Adapter<CannyAudioAdapter.MenuViewHolder>
{
	private OnItemClickListener					clickListener;
	private OnItemLongClickListener				longclickListener;
	/**
	 * The adapter keeps no copy: every count and bind reads myList.list live, and myList.type
	 * picks the thumbnail source and the cache key.
	 */
	Context										mContext;
	CannyListView									myList;
	
	/**
	 * OnItemClickListener
	 * 
	 */
	public static interface OnItemClickListener
	{
		public void onItemClick(View view, int position);
	}
	
	/**
	 * To handle clicks
	 * 
	 * @param listener
	 */
	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.clickListener = listener;
	}
	
	/**
	 * OnItemLongClickListener
	 * 
	 */
	public static interface OnItemLongClickListener
	{
		public void onItemLongClick(View view, int position);
	}
	
	/**
	 * To handle long clicks
	 * 
	 * @param listener
	 */
	public void setOnItemLongClickListener(OnItemLongClickListener listener)
	{
		this.longclickListener = listener;
	}

	/**
	 * The Adapter
	 * 
	 * @param c
	 * @param clv
	 */
	public CannyAudioAdapter(Context c, CannyListView clv)
	{
		mContext = c;
		myList = clv;
	}
	
	@Override
	public int getItemCount()
	{
		return myList.list.size();
	}
	
	@Override
	public void onBindViewHolder(final MenuViewHolder mvh, final int position)
	{
		mvh.itemTitle.setText(myList.list.get(position).getName());
		mvh.itemIcon.setImageResource(myList.list.get(position).getIcon());
		// A recycled holder may still show the art of its last item, so the layout's look comes back
		// and the tag names the item whose art may land here.
		mvh.itemIcon.setScaleType(ImageView.ScaleType.CENTER);
		mvh.itemIcon.setBackground(null);
		mvh.itemIcon.setTag(myList.list.get(position));
		// Position 0 never gets a checkbox, even when its item is selectable.
		if (myList.list.get(position).isSelectable() && position != 0)
		{
			mvh.itemCheck.setVisibility(View.VISIBLE);
			// drop the listener of a recycled holder so it does not change the previous item
			mvh.itemCheck.setOnCheckedChangeListener(null);
			mvh.itemCheck.setChecked(myList.list.get(position).isChecked());
			mvh.itemCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Writes to the item at the position captured when this row was bound, using
					// the box's current state.
					myList.list.get(position).setChecked(mvh.itemCheck.isChecked());
				}
			});
		}
		else
		{
			// INVISIBLE keeps the checkbox's space in the layout, unlike GONE.
			mvh.itemCheck.setVisibility(View.INVISIBLE);
		}
		
		// Songs, artists and any item named "All" never start a lookup; album, playlist and video
		// items do, because CannyListView sets their thumbnail flag.
		if (myList.list.get(position).hasThumbnail() && !myList.list.get(position).getName().equals("All"))
		{
			CannyAudioAdapter.ViewHolder vh = new CannyAudioAdapter.ViewHolder(mvh.itemIcon, myList.list.get(position), myList.type);
			// The thread-pool executor lets several rows load at once instead of queueing behind
			// each other on AsyncTask's default serial executor.
			new displayThumb().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vh);
		}
		
	}
	
	@Override
	public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.candy_cardview_audiomain, viewGroup, false);
		MenuViewHolder pvh = new MenuViewHolder(v);
		return pvh;
	}
	
	/**
	 * Holds the Menu
	 * 
	 */
	public class MenuViewHolder extends RecyclerView.ViewHolder
	{
		CardView	itemView;
		TextView	itemTitle;
		ImageView	itemIcon;
		CheckBox	itemCheck;
		
		MenuViewHolder(View itemView)
		{
			super(itemView);
			CardView myCard = (CardView) itemView.findViewById(R.id.audio_cv);
			itemTitle = (TextView) myCard.findViewById(R.id.audio_cv_title);
			itemIcon = (ImageView) myCard.findViewById(R.id.audio_cv_image);
			itemCheck = (CheckBox) myCard.findViewById(R.id.audio_cv_check);
			myCard.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// getLayoutPosition is read at click time, so the listener gets the row's
					// current place even after the holder was rebound.
					clickListener.onItemClick(v, getLayoutPosition());
				}
				
			});
			myCard.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					longclickListener.onItemLongClick(v, getLayoutPosition());
					return true;
				}
			});
		}
	}

	public static class ViewHolder
	{
		ImageView thumbView;
		CannyListView.Items item;
		CannyListView.ItemType type;
		
		ViewHolder(ImageView thumbView, CannyListView.Items item, CannyListView.ItemType type)
		{
			this.thumbView = thumbView;
			this.item = item;
			this.type = type;
		}
	}

	/**
	 * Generates a thumb for the list
	 * 
	 */
	public class displayThumb extends AsyncTask<CannyAudioAdapter.ViewHolder, Void, CannyAudioAdapter.ViewHolder>
	{
		@Override
		protected CannyAudioAdapter.ViewHolder doInBackground(CannyAudioAdapter.ViewHolder... entry)
		{
			CannyAudioAdapter.ViewHolder ccv = entry[0];
			try
			{
				// Cache keys join the type's enum name and the item's id, so type ALBUM with id k
				// gives "audioALBUM:k" and the same id under two types does not collide.
				Bitmap bmp = CannyApp.getInstance().getBitmapFromMemCache("audio"+ccv.type+":"+ccv.item.getItem());
				if (bmp == null)
				{
					bmp = CannyApp.getInstance().getBitmapFromDiskCache("audio"+ccv.type+":"+ccv.item.getItem());
					if (bmp == null)
					{
						if (ccv.type==CannyListView.ItemType.PLAYLIST)
						{
							// For a playlist, its tracks are walked in order and the first one
							// whose album yields art supplies the thumbnail; a playlist with no
							// art keeps bmp null.
							Cursor cursor = CannyPlaylistUtils.listMusicinPlaylist(mContext, ccv.item.getItem(), false);
							cursor.moveToFirst();
							while (!cursor.isAfterLast())
							{
								bmp = CannyPlaylistUtils.getAlbumArt(mContext, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY)), true);
								if (bmp!=null)
									break;
								cursor.moveToNext();
							}
							cursor.close();
						}
						else if (ccv.type==CannyListView.ItemType.ALBUM){
							// For an album, the path holds the ALBUM_ART column read by
							// CannyListView; any other type, such as VIDEO, leaves bmp null.
							bmp = CannyPlaylistUtils.getBitmapArt(mContext, ccv.item.getPath());
						}
						// A null result is still stored, but only a found bitmap goes into the
						// cache, so a later bind tries the lookup again.
						ccv.item.setThumbnail(bmp);
						if (ccv.item.getThumbnail()!=null)
							CannyApp.getInstance().addBitmapToCache("audio"+ccv.type+":"+ccv.item.getItem(), ccv.item.getThumbnail());
					}
					else
						ccv.item.setThumbnail(bmp);
				}
				else
					ccv.item.setThumbnail(bmp);
			}
			catch (Exception e)
			{
				
			}
			// The holder is returned even after an exception, so onPostExecute still runs and
			// finds either a thumbnail or none.
			return ccv;
		}
		
		@Override
		protected void onPostExecute(CannyAudioAdapter.ViewHolder result)
		{
			// This runs on the UI thread. When no thumbnail was found, or the view now shows another
			// item, the icon set in onBindViewHolder stays.
			if (result.item.getThumbnail()!=null && result.thumbView.getTag() == result.item)
			{
				// The stretch scale type and the background colour set here are undone by the next
				// onBindViewHolder on this view.
				result.thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
				result.thumbView.setBackgroundColor(0x80FF9100);
				result.thumbView.setImageBitmap(result.item.getThumbnail());
			}
			super.onPostExecute(result);
		}
	}
}
