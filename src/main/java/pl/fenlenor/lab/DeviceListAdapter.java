/*
 * Binds a list of strings to RecyclerView rows, one string in each row's tvDeviceMac. The list
 * belongs to the caller and is read on every bind and count. Taps reach ItemClickListener with the
 * adapter position, and getItem turns that position back into the string.
 */
package pl.fenlenor.lab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows one row per MAC address. The list is the caller's own, so after changing it the caller
 * calls notifyDataSetChanged.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    private final List<String> mData;
    private final LayoutInflater mInflater;
    /**
     * Null until setClickListener is called, and taps before then are ignored.
     */
    private ItemClickListener mClickListener;

    DeviceListAdapter(Context context, List<String> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.device_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvDeviceMac.setText(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvDeviceMac;

        ViewHolder(View itemView) {
            super(itemView);
            tvDeviceMac = itemView.findViewById(R.id.tvDeviceMac);
            // The holder listens on the whole row, so a tap anywhere on it counts.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // While the list is changing, getAdapterPosition can return RecyclerView.NO_POSITION
            // (-1), and that value is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    String getItem(int position) {
        return mData.get(position);
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
