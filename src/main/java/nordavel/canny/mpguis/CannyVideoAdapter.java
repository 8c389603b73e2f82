/*
 * Binds video entries from a CannyListView to cards in a RecyclerView, showing a title, a duration
 * built from milliseconds, a placeholder icon and, when one exists, a thumbnail. Each binding step
 * sits in its own try block, so a failure in one step leaves the others in place. Thumbnails are
 * fetched by parallel tasks that try the app's memory cache, then its disk cache, then create a
 * frame from the video file. The card's image view is tagged with its item, so a result that
 * arrives after the view was rebound to another item is not shown.
 */
package nordavel.canny.mpguis;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import nordavel.canny.mp.CannyApp;
import nordavel.canny.mp.R;

public class CannyVideoAdapter extends RecyclerView.Adapter<CannyVideoAdapter.MenuViewHolder>  {
    private OnItemClickListener clickListener;


    public void setOnItemClickListener(OnItemClickListener listener)
    {
        clickListener = listener;
    }

    Context mContext;
    CannyListView myList;
       public CannyVideoAdapter(Context c,CannyListView clv){
        super();
        mContext = c;
        myList = clv;
    }


    @Override
    public int getItemCount(){
        return myList.list.size();
    }


    @Override
    public void onBindViewHolder(MenuViewHolder mvh, int i) {

        try {
            mvh.itemTitle.setText(myList.list.get(i).getName());
        }catch(Exception e){
            mvh.itemTitle.setText("unknown");
        }

        try {
            // The duration is in milliseconds and is split into hours, minutes and seconds.
            // 3725000 gives 3725 s, which is 1 h with 125 s left, so 2 min and 5 s, shown as
            // 01:02:05. 185000 gives 03:05, with no hour field.
            int duration = Integer.parseInt(myList.list.get(i).getDetails());
            duration = duration/1000;
            int hr = duration/3600;
            duration = duration % 3600;
            int min = duration/60;
            int sec = duration % 60;
            // A duration under one second shows as 00:00.
            if(hr!=0){
                mvh.itemDetails.setText(String.format("%02d",hr)+":"+String.format("%02d",min)+":"+String.format("%02d",sec));
            }
            else {
                mvh.itemDetails.setText(String.format("%02d",min)+":"+String.format("%02d",sec));
            }
        }catch (Exception e){
            // A details string that is not a number falls back to 00:00.
            mvh.itemDetails.setText("00:00");
        }
        try {
            // The icon is set first as a placeholder until the thumbnail task replaces it.
            mvh.itemIcon.setImageResource(myList.list.get(i).getIcon());
        }catch(Exception e){

        }

        try {
            // The tag names the item whose thumbnail may land here, so a late one for an earlier
            // item is dropped.
            mvh.itemIcon.setTag(myList.list.get(i));
            if (myList.list.get(i).hasThumbnail()) {
                ViewHolder vh = new ViewHolder(mvh.itemIcon, myList.list.get(i));
                displayThumb pt = new displayThumb();
                // The thread pool executor lets several thumbnails load at once instead of
                // queueing on AsyncTask's serial executor.
                pt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vh);

            }
        }catch (Exception e){

        }

    }


    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.candy_cardview_video, viewGroup, false);
        MenuViewHolder pvh = new MenuViewHolder(v);
        return pvh;
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {
        CardView itemView;
        TextView itemTitle;
        ImageView itemIcon;
        TextView itemDetails;

        MenuViewHolder(View itemView) {
            super(itemView);
            CardView myCard = (CardView) itemView.findViewById(R.id.video_cv);
            this.itemTitle = (TextView) myCard.findViewById(R.id.video_cv_title);
            this.itemIcon = (ImageView) myCard.findViewById(R.id.video_cv_image);
            this.itemDetails = (TextView) myCard.findViewById(R.id.video_duration);

            // Taps go to clickListener with the position at click time, so the listener must be
            // set before a card is tapped.
            myCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(v, getLayoutPosition());
                }
            });
        }

    }

    public interface OnItemClickListener
    {
        void onItemClick(View view , int position);
    }

    /**
     * Pairs the image view with the item whose thumbnail it should show, and onPostExecute matches
     * the two through the view's tag.
     */
    public class ViewHolder{
        ImageView mImage;
        CannyListView.Items mItem;
        ViewHolder(ImageView image, CannyListView.Items item){
             mImage = image;
             mItem = item;
        }
   }
   /**
    * Loads one video thumbnail off the UI thread and stores it on the item, so the bitmap stays
    * with the item after the card is rebound.
    */
   public class displayThumb extends AsyncTask<ViewHolder, Void, ViewHolder> {

              @Override
              protected ViewHolder doInBackground(ViewHolder... entry) {
                  ViewHolder mView = entry[0];
                  try {
                      Bitmap bmp = null;

                      // Lookups run through the memory cache, then the disk cache, then a
                      // MICRO_KIND frame from the file, all keyed by path. Only a freshly created,
                      // non-null bitmap is cached.
                      bmp = CannyApp.getInstance().getBitmapFromMemCache(mView.mItem.getPath());
                      if (bmp == null) {
                          bmp = CannyApp.getInstance().getBitmapFromDiskCache(mView.mItem.getPath());
                          if (bmp == null) {
                              mView.mItem.setThumbnail(ThumbnailUtils.createVideoThumbnail(mView.mItem.getPath(), MediaStore.Images.Thumbnails.MICRO_KIND));
                              if (mView.mItem.getThumbnail() != null)
                                  CannyApp.getInstance().addBitmapToCache(mView.mItem.getPath(), mView.mItem.getThumbnail());
                          }
                          else {
                              mView.mItem.setThumbnail(bmp);
                          }
                      } else {
                          mView.mItem.setThumbnail(bmp);
                      }
                  }catch(Exception e){

                  }
            // Any exception above is swallowed and the holder is still returned, so onPostExecute
            // runs and finds the item's earlier thumbnail or null.
            return mView;
    }
              @Override
                    protected void onPostExecute(ViewHolder result) {

                      // Runs on the UI thread. A null thumbnail, or a view now showing another item,
                      // leaves the placeholder icon in place.
                      if(result.mItem.getThumbnail()!=null && result.mImage.getTag() == result.mItem) {
                          result.mImage.setImageBitmap(result.mItem.getThumbnail());
                      }
                    
                        super.onPostExecute(result);

                    }




              }
}
