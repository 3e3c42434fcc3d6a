/*
 * Lists stored scans page by page and opens the detail screen for a tapped one. ScanPageTask loads
 * up to 50 scans per request from a query ordered by scan time, starting at offset, whenever the
 * endless adapter asks for more. An empty page tells the adapter to stop asking. Removing history
 * deletes uploaded scans from the box on a background thread, then drops them from the adapter and
 * resets offset to the listed count, so paging goes on after what is still shown.
 */
package eu.dorvafen.blutagcontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rockerhieu.rvadapter.endless.EndlessRecyclerViewAdapter;

import eu.dorvafen.blutagcontrol.model.Scan;
import eu.dorvafen.blutagcontrol.model.ScanInfo;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends MainActivity2 implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {

    private Box<Scan> scanBox;
    private Query<Scan> scanQuery;
    private List<Scan> scans;
    private ScanAdapter scanAdapter;
    private EndlessRecyclerViewAdapter loadMoreAdapter;
    /**
     * Start index of the next page to load. It grows by 50 per load, and after the uploaded scans
     * are removed it is the number of scans still listed.
     */
    private long offset;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // A single-column grid. Its canScrollVertically() override always returns false.
        recyclerView.setLayoutManager(new NonScrollingGridLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        scanBox = BluApp.getApp().getBoxStore().boxFor(Scan.class);
        scans = new ArrayList<>();
        scanAdapter = new ScanAdapter(this, scans);
        // Wraps ScanAdapter so that the load-more row triggers onLoadMoreRequested.
        loadMoreAdapter = new EndlessRecyclerViewAdapter(scanAdapter, this);
        recyclerView.setAdapter(loadMoreAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerTapListener(this, recyclerView, new RecyclerTapListener.ItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                final Intent intent = new Intent(HistoryActivity.this, HistoryDetailedActivity.class);
                // The position indexes the scans list given to ScanAdapter; the detail screen
                // loads the scan from the box by this id.
                intent.putExtra("SCAN_ID", scans.get(position).getId());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(final View view, final int position) {
                // A long press behaves the same as a tap.
                onItemClick(view, position);
            }
        }));


        // Built once and reused by every page load; order() sorts ascending by scan time, so
        // offset counts from the oldest scan.
        scanQuery = scanBox.query().order(ScanInfo.scannedProperty).build();
        offset = 0;

        // Checked once when the screen opens: with no uploaded scans there is nothing to remove,
        // so the button is disabled.
        if (scanBox.query().equal(ScanInfo.uploadedProperty, true).build().count() == 0) {
            final Button button = findViewById(R.id.cancel);
            button.setEnabled(false);
        }
    }

    public void confirmButton(final View view) {
        finish();
    }

    public void removeAllHistory(final View view) {
        final String dialogMessage = getResources().getString(R.string.sure_remove_history);

        final ConfirmDialog dialog = new ConfirmDialog(HistoryActivity.this, R.layout.custom_dialog_yes_no_button, dialogMessage);
        final DisplayMetrics dm = new DisplayMetrics();
        final WindowManager windowManager = this.getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(dm);

        dialog.show();
        // Stretches the dialog window to the display's full pixel width and height, once the
        // dialog is shown.
        dialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);

        dialog.noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismiss();
            }
        });
        dialog.yesButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(final View v) {
                // The box delete runs off the UI thread; onPostExecute then updates the adapter on
                // the UI thread, so the list changes only after the stored scans are gone.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void[] objects) {
                        return removeAll(objects);
                    }

                    @Override
                    protected void onPostExecute(final Void aVoid) {
                        refreshList(aVoid);
                    }

                    protected Void removeAll(final Void... voids) {
                        scanBox.query().equal(ScanInfo.uploadedProperty, true).build().remove();
                        return null;
                    }

                    protected void refreshList(final Void aVoid) {
                        scanAdapter.removeUploaded();
                        scanAdapter.notifyDataSetChanged();
                        // Example: three loads leave offset at 150 with 120 scans listed; if 30 of
                        // them were uploaded, 90 remain and offset becomes 90, so the next
                        // find(90, 50) picks up right after them.
                        offset = scans.size();
                    }
                }.execute();
                dialog.dismiss();
            }
        });
    }

    // Called by the load-more adapter when the next page of scans is needed.
    @Override
    public void onLoadMoreRequested() {
        // Each request starts its own task; offset is advanced inside that task.
        new ScanPageTask().execute();
    }


    private class ScanPageTask extends AsyncTask<Void, Void, List<Scan>> {
        @Override
        protected List<Scan> doInBackground(final Void[] voids) {
            return loadNextPage(voids);
        }

        @Override
        protected void onPostExecute(final List<Scan> scans) {
            showPage(scans);
        }

        protected List<Scan> loadNextPage(final Void... voids) {
            // Returns up to 50 scans starting at offset, e.g. offset 100 gives the 101st to 150th
            // scan in scan order; offset grows by 50 even when fewer come back.
            final List<Scan> page = scanQuery.find(offset, 50);
            offset += 50;
            return page;
        }

        protected void showPage(final List<Scan> page) {
            scanAdapter.addScans(page);
            // An empty page tells the endless adapter there is no more data, so it stops asking; a
            // non-empty page lets it request the next one.
            if (page.isEmpty()) {
                loadMoreAdapter.onDataReady(false);
            } else {
                loadMoreAdapter.onDataReady(true);
            }
        }
    }

    private static class NonScrollingGridLayoutManager extends GridLayoutManager {
        public NonScrollingGridLayoutManager(final Context ctx) {
            // Span count 1 gives one scan per row.
            super(ctx, 1);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

}
