/*
 * List adapter base whose bind replaces every row and redraws; the item count follows the list.
 */
package kma.tellikma.common;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public ArrayList<T> read = new ArrayList<>();

    /**
     * Copies the rows in, and a null list just empties the adapter.
     */
    public void bind(ArrayList<T> read) {
        this.read.clear();
        if (read!=null) {
            this.read.addAll(read);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return read.size();
    }

}
