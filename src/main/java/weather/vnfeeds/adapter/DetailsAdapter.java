/*
 * Shows a list of DetailsObject name/value pairs in a RecyclerView, one item_details row per
 * entry, reading the given list on every bind.
 */
package weather.vnfeeds.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.vnmobileapp.newsandweather.R;

import weather.vnfeeds.model.DetailsObject;

public class DetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, so changes the owner makes appear only after the owner notifies this
     * adapter.
     */
    private final List<DetailsObject> items;
    private final Context context;

    public DetailsAdapter(List<DetailsObject> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, hence the empty anonymous subclass; it caches no views, so each
        // bind looks them up again.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_details, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View v = holder.itemView;
        ((TextView) v.findViewById(R.id.details_name)).setText(items.get(position).getName());
        ((TextView) v.findViewById(R.id.details_value)).setText(items.get(position).getValue());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
