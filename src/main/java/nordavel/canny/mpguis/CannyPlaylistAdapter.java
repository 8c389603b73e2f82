/*
 * Binds playlist entries from a CannyListView to inflated card rows in a RecyclerView. Each row
 * shows a title, a duration, a checkbox for selectable entries and a play indicator for the entry
 * in use. The duration comes from the item's details string, read as milliseconds. Taps and long
 * taps on a row go to the two listeners with the row's current layout position, so both listeners
 * must be set before a row can be tapped, since the handlers call them without a null check.
 */
package nordavel.canny.mpguis;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nordavel.canny.mp.R;
import nordavel.canny.utils.CannyPlaylistUtils;

public class CannyPlaylistAdapter extends RecyclerView.Adapter<CannyPlaylistAdapter.MenuViewHolder>  {
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longclickListener;

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        clickListener = listener;
    }



    public void setOnItemLongClickListener(OnItemLongClickListener listener)
    {
        longclickListener = listener;
    }

    Context mContext;
    CannyListView myList;
       public CannyPlaylistAdapter(Context c,CannyListView clv){
        super();
        mContext = c;
        myList = clv;
    }


    @Override
    public int getItemCount(){
        return myList.list.size();
    }


    @Override
    public void onBindViewHolder(final MenuViewHolder mvh, final int i) {

        mvh.itemTitle.setText(myList.list.get(i).getName());

        // Details must be a whole number of milliseconds, because any other text makes parseInt
        // throw. For 185000 ms the helper receives 185 seconds.
        int duration = Integer.parseInt(myList.list.get(i).getDetails());

        mvh.itemDetails.setText(CannyPlaylistUtils.getTimefromSec(duration/1000, null));

        if(myList.list.get(i).isSelectable()){
            mvh.itemCheck.setVisibility(View.VISIBLE);
            // drop the listener of a recycled holder so it does not change the previous item
            mvh.itemCheck.setOnCheckedChangeListener(null);
            mvh.itemCheck.setChecked(myList.list.get(i).isChecked());
            // The listener keeps the bind-time position i, so it writes to the item this holder
            // was last bound to.
            mvh.itemCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    myList.list.get(i).setChecked(mvh.itemCheck.isChecked());
                }
            });
        }
        else{
            // INVISIBLE rather than GONE keeps the checkbox's space, so titles stay aligned across
            // rows.
            mvh.itemCheck.setVisibility(View.INVISIBLE);
        }


        // getUsage marks the entry in use, and only that entry shows the indicator: animated while
        // it plays and a static equalizer icon while it does not.
        if(myList.list.get(i).getUsage()){
            mvh.itemAnim.setBackgroundResource(R.drawable.ic_play_anim);
            // The cast requires ic_play_anim to be an animation-list drawable.
            mvh.anim = (AnimationDrawable) mvh.itemAnim.getBackground();
            mvh.itemAnim.setVisibility(View.VISIBLE);
            if(myList.list.get(i).isPlaying()) {
                if (!mvh.anim.isRunning()) {
                    mvh.anim.start();
                }
            }
            else{
                if (mvh.anim.isRunning()) {
                    mvh.anim.stop();
                }
                // The static icon replaces the background, so the next bind of this holder sets
                // the animation again before casting.
                mvh.itemAnim.setBackgroundResource(R.drawable.ic_equalizer_black_24dp);
            }
        }
        else{
            mvh.itemAnim.setVisibility(View.INVISIBLE);
        }

    }


    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.candy_cardview_plist, viewGroup, false);
        MenuViewHolder pvh = new MenuViewHolder(v);
        return pvh;
    }

    /**
     * Holds the views of one row. anim holds the current play animation so that a later bind can
     * stop it.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder {
        AnimationDrawable anim;
        LinearLayout itemView;
        TextView itemTitle;
        ImageView itemAnim;
        TextView itemDetails;
        CheckBox itemCheck;

        MenuViewHolder(View itemView) {
            super(itemView);
            LinearLayout row = (LinearLayout) itemView.findViewById(R.id.plist_cv);
            this.itemTitle = (TextView) row.findViewById(R.id.plist_cv_title);
            this.itemAnim = (ImageView) row.findViewById(R.id.plist_play_anim);
            this.itemDetails = (TextView) row.findViewById(R.id.plist_cv_album);
            this.itemCheck = (CheckBox) row.findViewById(R.id.plist_cv_check);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition is read at click time, so it matches the row's place after
                    // items move.
                    clickListener.onItemClick(v, getLayoutPosition());
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longclickListener.onItemLongClick(v,getLayoutPosition());
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

    }

    public interface OnItemClickListener
    {
        void onItemClick(View view , int position);
    }
    public interface OnItemLongClickListener{
        void onItemLongClick(View view, int position);
    }


}
