/*
 * Binds ForecastObject rows into item_forecast views of a RecyclerView, in list order: the day,
 * the highest and lowest as ready-made text, and a condition picture.
 */
package weather.vnfeeds.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.vnmobileapp.newsandweather.R;

import weather.vnfeeds.model.ForecastObject;

public class ForeCastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list, not a copy; after changing it the caller must notify this adapter.
     */
    private final List<ForecastObject> items;
    private final Context context;

    public ForeCastAdapter(List<ForecastObject> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated row; it caches
        // no views.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_forecast, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View v = holder.itemView;
        ForecastObject item = items.get(position);
        ((TextView) v.findViewById(R.id.forecast_date)).setText(item.getDate());
        ((TextView) v.findViewById(R.id.forecast_highest)).setText(item.getHighest());
        ((TextView) v.findViewById(R.id.forecast_lowest)).setText(item.getLowest());
        ((ImageView) v.findViewById(R.id.forecast_image)).setImageBitmap(item.getImage());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
