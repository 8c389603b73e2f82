/*
 * Shows each item of a shared CannyListView as a card with its name and icon resource, and passes
 * a card click, with the row's current layout position, to the single listener.
 */
package nordavel.canny.mpguis;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import nordavel.canny.mp.R;

public class CannyBrowserAdapter extends RecyclerView.Adapter<CannyBrowserAdapter.MenuViewHolder> {

    /**
     * Must be set before the first click, because the card calls it without a null check.
     */
    private OnItemClickListener listener;

    CannyListView myList;

    public static interface OnItemClickListener {
        public void onItemClick(View view , int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

   public CannyBrowserAdapter(CannyListView clv) {
        myList = clv;
    }

    @Override
    public int getItemCount() {
        // Reads the live list, so the count follows whatever the CannyListView holds now.
        return myList.list.size();
    }

    @Override
    public void onBindViewHolder(MenuViewHolder mvh, final int position) {
        mvh.itemTitle.setText(myList.list.get(position).getName());
        // Every bind sets both the title and the icon, so nothing from a recycled holder's earlier
        // item remains.
        mvh.itemIcon.setImageResource(myList.list.get(position).getIcon());

    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.browser_cardview_candy, viewGroup, false);
        MenuViewHolder pvh = new MenuViewHolder(v);
        return pvh;
    }


    public class MenuViewHolder extends RecyclerView.ViewHolder {

        CardView itemView;
        TextView itemTitle;
        ImageView itemIcon;

        MenuViewHolder(View itemView) {
            super(itemView);
            CardView myCard = (CardView) itemView.findViewById(R.id.browser_cv);
            itemTitle = (TextView) myCard.findViewById(R.id.browser_cv_title);
            itemIcon = (ImageView) myCard.findViewById(R.id.browser_cv_image);

            myCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not when the holder was bound.
                    listener.onItemClick(v, getLayoutPosition());
                }
            });
        }
    }



}
