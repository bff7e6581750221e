package app.adapters;

import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: holds the inflater the rows are made with and the rows shown. The
 * adapter keeps its own list; setItems copies the given rows into it and redraws.
 */
public abstract class BaseInflaterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final LayoutInflater inflater;

    /**
     * getItems returns this live list; changes made through it show only after a notify call.
     */
    private final List<ListItem> items = new ArrayList<>();

    public BaseInflaterAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public List<ListItem> getItems() {
        return items;
    }

    /**
     * Replaces the shown rows with a copy of the given ones.
     */
    public void setItems(List<ListItem> newItems) {
        items.clear();
        // A null list is not rejected; it leaves the adapter empty.
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public ListItem getItem(int position) {
        // A position outside 0 until getItemCount throws IndexOutOfBoundsException.
        return items.get(position);
    }

    /**
     * Removes every row.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
