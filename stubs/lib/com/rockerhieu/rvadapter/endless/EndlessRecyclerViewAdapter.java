/*
 * The loading row sits at the wrapped item count as a plain ProgressBar; dataPending stops repeat
 * requests until onDataReady.
 */
package com.rockerhieu.rvadapter.endless;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

// Stand-in for rv-adapter-endless' EndlessRecyclerViewAdapter: wraps an adapter and, while more
// may come, adds a loading row whose binding asks the listener for the next page.
public class EndlessRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PENDING = Integer.MIN_VALUE;

    public interface RequestToLoadMoreListener {
        void onLoadMoreRequested();
    }

    private final RecyclerView.Adapter wrapped;
    private final RequestToLoadMoreListener listener;
    private boolean keepOnAppending = true;
    private boolean dataPending;

    public EndlessRecyclerViewAdapter(RecyclerView.Adapter wrapped, RequestToLoadMoreListener listener) {
        this.wrapped = wrapped;
        this.listener = listener;
        // Only full changes pass through; unlike the library, which forwards range notifications,
        // this stub drops them.
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /** The requested page has arrived; false ends appending and removes the loading row. */
    public void onDataReady(boolean keepOnAppending) {
        dataPending = false;
        this.keepOnAppending = keepOnAppending;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == wrapped.getItemCount() ? TYPE_PENDING : wrapped.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_PENDING) {
            return wrapped.onCreateViewHolder(parent, viewType);
        }
        ProgressBar loading = new ProgressBar(parent.getContext());
        loading.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(loading) {
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != TYPE_PENDING) {
            wrapped.onBindViewHolder(holder, position);
        } else if (!dataPending) {
            dataPending = true;
            listener.onLoadMoreRequested();
        }
    }
}
