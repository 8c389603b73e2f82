/*
 * Shows each CannyListView item as a card with its name and icon, and passes card taps to one
 * listener along with the row's layout position. The listener must be set before any tap, since
 * the handler calls it without a check.
 */
package nordavel.canny.mpguis;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import nordavel.canny.mp.R;

public class CannyRecyclerAdapter extends RecyclerView.Adapter<CannyRecyclerAdapter.MenuViewHolder>  {
    private OnItemClickListener listener;


    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    CannyListView myList;
       public CannyRecyclerAdapter(CannyListView clv){
        super();
        this.myList = clv;
    }


    @Override
    public int getItemCount(){
        return myList.list.size();
    }


    @Override
    public void onBindViewHolder(MenuViewHolder mvh, int i) {
        mvh.itemTitle.setText(myList.list.get(i).getName());
        // getIcon must return a drawable resource id, which is loaded with setImageResource on
        // every bind.
        mvh.itemIcon.setImageResource(myList.list.get(i).getIcon());
    }


    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.main_cardview_candy, viewGroup, false);
        MenuViewHolder pvh = new MenuViewHolder(v);
        return pvh;
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {
        CardView itemView;
        TextView itemTitle;
        ImageView itemIcon;

        MenuViewHolder(View itemView) {
            super(itemView);
            CardView myCard = (CardView) itemView.findViewById(R.id.main_cv);
            // New layout params make the card fill its parent's width and wrap its content's
            // height, replacing the params from the inflated layout.
            myCard.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemTitle = (TextView) myCard.findViewById(R.id.main_cv_title);
            itemIcon = (ImageView) myCard.findViewById(R.id.main_cv_image);
            myCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind, so it stays
                    // right after items move.
                    listener.onItemClick(v, getLayoutPosition());
                }
            });
        }
    }

    public interface OnItemClickListener
    {
        void onItemClick(View view , int position);
    }

}
