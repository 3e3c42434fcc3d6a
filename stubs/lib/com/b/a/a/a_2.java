package com.b.a.a;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

// Stand-in for an endless RecyclerView adapter (com.b.a.a.a_2): wraps an adapter and, while more
// may come, adds a loading row whose binding asks the listener for the next page.
public class a_2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PENDING = Integer.MIN_VALUE;

    /** Listener asked for the next page. */
    public interface b_2 {
        void a();
    }

    private final RecyclerView.Adapter wrapped;
    private final b_2 listener;
    private boolean keepOnAppending = true;
    private boolean dataPending;

    public a_2(RecyclerView.Adapter wrapped, b_2 listener) {
        this.wrapped = wrapped;
        this.listener = listener;
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /** The requested page has arrived; false ends appending and removes the loading row. */
    public void b(boolean keepOnAppending) {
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
            listener.a();
        }
    }
}
