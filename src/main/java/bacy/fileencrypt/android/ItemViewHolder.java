/*
 * Row holder that caches its child views by id, sets a row's text and type icon, and builds the
 * long-press context menu for files. The menu reads FileHelper.fileType, which the activity's
 * long-click listener sets just before the menu opens. Its items call BacyActivity's static
 * actions, which act on the row stored in FileHelper.selectedIndex.
 */
package bacy.fileencrypt.android;

import android.content.Context;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
	
    private SparseArray<View> viewCache;
    
    public ItemViewHolder(Context context, View itemView) {
        super(itemView);
        this.viewCache = new SparseArray<View>();
        // The holder registers itself so a long press on the row builds the menu in
        // onCreateContextMenu.
        itemView.setOnCreateContextMenuListener(this);
    }
    //给TextView设置文字
    public ItemViewHolder setTextById(int viewId, String text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }
    //给ImageView设置图片
    public ItemViewHolder setImageByType(int viewId, int type) {
        ImageView iv = getView(viewId);
        switch (type) {
	        case 1: 
	        	iv.setImageResource(R.drawable.folder);
	        	break;
	        case 2: 
	        	iv.setImageResource(R.drawable.file);
	        	break;
	        case 3: 
	        	iv.setImageResource(R.drawable.music);
	        	break;
	        case 4: 
	        	iv.setImageResource(R.drawable.video);
	        	break;
	        case 5: 
	        	iv.setImageResource(R.drawable.text);
	        	break;
        // Types outside 1 to 5 leave whatever icon a recycled row showed before.
        default: break;
        }
        return this;
    }
    //根据id得到对应的View
    public <T extends View> T getView(int viewId) {
        // Each id is searched in the row once and then served from the cache; the cast is
        // unchecked, so asking for the wrong view type fails with ClassCastException at the
        // caller's assignment.
        View view = this.viewCache.get(viewId);
        if (view == null) {
            view = this.itemView.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }
        return (T) view;
    }
    
    
    /////////////////////////////实现上下文菜单响应触发/////////////////////////////////////////
    MenuItem.OnMenuItemClickListener menuClickListener = new MenuItem.OnMenuItemClickListener() {
    	public boolean onMenuItemClick(MenuItem item) {
        	switch (item.getItemId()) {
	            case 1: //加密/解密该文件
	            	BacyActivity.showPasswordDialog();
	                break;
	            case 2: //显示文件信息
	                BacyActivity.showFileInfo();
	                break;
	            case 3: //删除该文件
	                BacyActivity.deleteFile();
	                break;
	            case 4: //返回
	                break;
	        }
        	// Returning true marks the click handled; item 4 only closes the menu.
        	return true;
    	}
	};
    //实现上下文菜单内容和响应触发 
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        menu.setHeaderTitle("请选择：");
        // Folders (1) and the starting value 0 get only the header and no items.
        switch (FileHelper.fileType) {
	        case 1: //dir
	        	break;
	        case 2: //file
	        	// Item ids 1 to 4 are the cases switched on in menuClickListener.
	        	MenuItem crypt = menu.add(0, 1, 1, "加密/解密该文件");
	        	MenuItem infoItem = menu.add(0, 2, 3, "查看文件信息");
	        	MenuItem delete = menu.add(0, 3, 3, "删除此文件");
	        	MenuItem cancel = menu.add(0, 4, 4, "取消");
	        	crypt.setOnMenuItemClickListener(menuClickListener);
	            infoItem.setOnMenuItemClickListener(menuClickListener);
	            delete.setOnMenuItemClickListener(menuClickListener);
	            cancel.setOnMenuItemClickListener(menuClickListener);
	            break;
	        default: break;
        }
    }
    ////////////////////////////////////////////////////////////////////////
    
    
}
