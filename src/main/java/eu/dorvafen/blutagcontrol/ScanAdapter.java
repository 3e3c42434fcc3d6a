/*
 * RecyclerView adapter that lists scans, showing for each the scan date, the logger serial number
 * and an upload-pending icon. Tapping a row opens the detail screen for that scan by id. Callers
 * can append scans or drop uploaded ones; both edit the list in place and redraw every row.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.dorvafen.blutagcontrol.model.Scan;
import eu.dorvafen.blutagcontrol.format.DateFormatter;

import java.util.Iterator;
import java.util.List;

public class ScanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * The constructor stores the caller's list itself, so addScans and removeUploaded also change
     * the list the caller holds.
     */
    private List<Scan> scans;
    private Activity activity;

    class ScanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View rowView;
        public Scan scan;

        public ScanViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
        }

        @Override
        public void onClick(View v) {
            // Uses the scan assigned in onBindViewHolder, so this works only for a holder that has
            // been bound.
            Intent myIntent = new Intent(activity, HistoryDetailedActivity.class);
            myIntent.putExtra("SCAN_ID", scan.getId());
            activity.startActivity(myIntent);
        }
    }

    public void addScans(List<Scan> newScans) {
        this.scans.addAll(newScans);
        notifyDataSetChanged();
    }

    public ScanAdapter(Activity activity, List<Scan> historyResult) {
        this.scans = historyResult;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return scans.size();
    }

    public void removeUploaded() {
        // Removal goes through the iterator, which avoids a ConcurrentModificationException while
        // looping.
        Iterator<Scan> iter = this.scans.iterator();
        while (iter.hasNext()) {
            Scan scan = iter.next();
            if (scan.isUploaded())
                iter.remove();
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.row, null, true);
        return new ScanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ScanViewHolder) {
            ScanViewHolder viewHolder = (ScanViewHolder) holder;
            // Stored on the holder so that a click can tell which scan the row shows.
            viewHolder.scan = this.scans.get(position);

            TextView textSensor = viewHolder.rowView.findViewById(R.id.idNumber);
            TextView textViewDate = viewHolder.rowView.findViewById(R.id.date);
            ImageView uploadStatus = viewHolder.rowView.findViewById(R.id.upload_status);

            String text = DateFormatter.getInstance().formatDate(this.scans.get(position).getScanned());
            textViewDate.setText(text);
            textSensor.setText(this.scans.get(position).getLoggerSerialNo());
            // The icon is visible only for scans that have not been uploaded yet.
            uploadStatus.setVisibility(this.scans.get(position).isUploaded() ? View.GONE : View.VISIBLE);
        }
    }
}
