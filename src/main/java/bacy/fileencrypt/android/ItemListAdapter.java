/*
 * Generic RecyclerView adapter that inflates one layout for every row, leaves filling each row to
 * the subclass's convert, and passes taps and long presses to optional listeners with the row's
 * current position. The list it shows is held by reference and refreshed in place by replaceItems,
 * after which the caller must notify the adapter.
 */
package bacy.fileencrypt.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class ItemListAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {
	
    private LayoutInflater inflater;
    private Context context;
    private List<T> items;
    private int layoutId;
    
    public ItemListAdapter(Context context, List<T> items, int layoutId) {
    	this.context = context;
    	// Kept by reference rather than copied, so replaceItems also changes the list the caller
    	// passed in.
    	this.items = items;
    	this.layoutId = layoutId;
    	this.inflater = LayoutInflater.from(context);
    }
    
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	
	private ItemListAdapter.OnItemClickListener itemClickListener;
	private OnItemLongClickListener itemLongClickListener;
    
	public void setOnItemClickListener(ItemListAdapter.OnItemClickListener onItemClickListener) {
		this.itemClickListener = onItemClickListener;
    }
    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
    	this.itemLongClickListener = onItemLongClickListener;
    }    
    

    /**
     * Height is reset to WRAP_CONTENT so that every bound row wraps its content, whatever
     * layout a recycled view had before.
     */
    @Override
    public void onBindViewHolder(final ItemViewHolder viewHolder, int position) {
        //重置卡片高度
        viewHolder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        //添加项目单击监听器
        if (itemClickListener != null) {
            // Listeners are attached on each bind, so one set after rows are bound reaches them
            // only when they are bound again.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so it reflects moves since the row was
                    // bound.
                    itemClickListener.onItemClick(viewHolder.itemView, viewHolder.getAdapterPosition());
                }
            });
        }
        //添加項目长时间点击监听器
        if (itemLongClickListener != null) {
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemLongClickListener.onItemLongClick(viewHolder.itemView, viewHolder.getAdapterPosition());
                    // Returning false leaves the long press unconsumed, so the context menu
                    // registered in ItemViewHolder opens after this listener has run.
                    return false;
                }
            });
        }
        convert(viewHolder, items.get(position), position);
    }
    
    public abstract void convert(ItemViewHolder viewHolder, T s, int position);
    
    
    ////////////////////////////////替换项目/////////////////////////////////////////
    public void replaceItems(List _items) {
    	// Clearing first means passing the adapter's own list would empty it; callers pass a new
    	// listing and then call notifyDataSetChanged.
    	this.items.clear();
    	this.items.addAll(_items);
    }
    ////////////////////////////////////////////////////////////////////////////
    
    
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    	// Every row uses the single layoutId given to the constructor, whatever viewType is.
    	return new ItemViewHolder(context, inflater.inflate(layoutId,viewGroup,false));
    }
    
    
    interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }
    
    
    
}
