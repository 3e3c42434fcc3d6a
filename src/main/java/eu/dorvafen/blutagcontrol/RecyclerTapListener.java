/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. Each intercepted
 * event is first matched to the child view under the touch point and then fed to a
 * GestureDetector. A completed single tap is reported and consumed here, while a long press is
 * reported from the detector's own callback. Both callbacks receive the child's adapter position.
 */
package eu.dorvafen.blutagcontrol;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTapListener implements RecyclerView.OnItemTouchListener
{
    public interface ItemClickListener
    {
        public void onItemClick(View view, int position);
        public void onItemLongClick(View view, int position);
    }

    private ItemClickListener listener;
    GestureDetector gestureDetector;

    public RecyclerTapListener(Context context, final RecyclerView recyclerView, ItemClickListener listener)
    {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // Returning true here is the signal onInterceptTouchEvent checks before it reports
                // a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && RecyclerTapListener.this.listener != null)
                    RecyclerTapListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e)
    {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The event reaches the detector only when a child is under it, and returning true
        // consumes the tap so the RecyclerView does not handle it.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e))
        {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e)
    {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b)
    {

    }
}
