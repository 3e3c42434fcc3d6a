package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * A list fragment representing a list of Recordings.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class RecordingListFragment extends ListFragment {

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks DUMMY_CALLBACKS = new Callbacks() {
    };
    /**
     * The current activated item position.
     */
    private int activatedPosition;

    /**
     * The fragment's current callback object.
     */
    private Callbacks callbacks;

    /**
     * Shared logger singleton whose measurement list backs this list's adapter.
     */
    protected TdlLogger recordingManager;

    public RecordingListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // for adding custom items to options menu

        recordingManager = TdlLogger.getInstance();
        // Adapter rows follow getMeasurements() order, so a row position is also the record index
        // passed to the detail screen.
        setListAdapter(new RecordingAdapter(recordingManager.getMeasurements()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_recording_list, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("activated_position")) {
            setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Fails at attach time instead of on the first callback use.
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        callbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        callbacks = DUMMY_CALLBACKS;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
                                long id) {
        super.onListItemClick(listView, view, position, id);

        Intent intent = new Intent(getActivity(), RecordingDetailActivity.class);
        // The row position is sent as the record index; it matches only while the list order
        // equals getMeasurements().
        intent.putExtra(RecordingDetailFragment.ARG_POSITION, position);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt("activated_position", activatedPosition);
        }
    }

    /**
     * Marks the given list position as checked, or unchecks the current one
     * for an invalid position.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            // An invalid position clears the check on the previously activated row instead.
            getListView().setItemChecked(activatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        activatedPosition = position;
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement.
     */
    public interface Callbacks {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();

        // On RESULT_OK the list activity is started again and this one finished, so the list is
        // rebuilt.
        if (resultCode == Activity.RESULT_OK) {
            // refresh the fragment
            startActivity(new Intent(getActivity(), RecordingListActivity.class));
            getActivity().finish();

        }
    }

    /**
     * Each getView call sets every text field, since a recycled row still holds the previous
     * record's text.
     */
    class RecordingAdapter extends ArrayAdapter<TemperatureRecord> {
        public RecordingAdapter(ArrayList<TemperatureRecord> records) {
            // Resource id 0 is never inflated, because getView below supplies its own layout.
            super(getActivity(), 0, records);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if we weren't given a view, inflate one
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_recording, null);

            // configure the view for this recording
            final TemperatureRecord r = getItem(position);

            TextView recordingNoTextView = convertView.findViewById(R.id.recording_item_recording_no);
            // Numbering is 1-based: position 0 shows the recordingNo text followed by 1.
            recordingNoTextView.setText(getString(R.string.recordingNo) + (position + 1));

            TextView recordingStartDateTextView = convertView.findViewById(R.id.recording_item_recording_start_date);

            DateFormat format = DateFormat.getDateTimeInstance();

            // A start time of 0 shows the waitingForManualStart text instead of a date.
            if (r.getRegistrationStartDate().getTime() != 0) {
                recordingStartDateTextView.setText(format.format(r.getRegistrationStartDate()));
            } else {
                recordingStartDateTextView.setText(getResources().getText(R.string.waitingForManualStart));
            }

            TextView recordingFinishDateTextView = convertView.findViewById(R.id.recording_item_recording_finish_date);

            // Starts empty so a recycled row clears its old finish date; a null or 0 finish date
            // stays blank.
            String dateString = "";
            if(r.getRegistrationFinishDate() != null && r.getRegistrationFinishDate().getTime() != 0) {
                dateString = format.format(r.getRegistrationFinishDate());
            }

            recordingFinishDateTextView.setText(dateString);

            return convertView;
        }
    }

}
