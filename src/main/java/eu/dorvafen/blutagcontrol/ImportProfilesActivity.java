/*
 * Shows the profiles from a shared file and copies the ones the user picks into the app's profile
 * store. onCreate takes the file URI from the saved state or the launching intent. readProfiles
 * reads the whole file as text and parses it as JSON into parsedProfiles, and ProfileAdapter lists
 * those profiles with multiple choice, colouring checked rows. The import menu item appends each
 * checked profile to the stored list and saves it. Without a URI the screen stays empty, and a
 * failed read closes it.
 */
package eu.dorvafen.blutagcontrol;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.datalogger.ConfigNode;
import eu.dorvafen.blulib.datalogger.ProfileStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ImportProfilesActivity extends MainActivity2 {

    private ListView profilesList;
    Uri profilesUri;
    private ProfileStore parsedProfiles = null;

    @Override
    public void onSaveInstanceState(final Bundle savedIState) {
        super.onSaveInstanceState(savedIState);
        // Keeps the file URI across recreation; onCreate reads it back under the same key instead
        // of the intent data.
        savedIState.putParcelable("LOGISTICAL_PROFILES_URI", profilesUri);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_profiles);
        setupActionBar();

        if (savedInstanceState != null) {
            profilesUri = savedInstanceState.getParcelable("LOGISTICAL_PROFILES_URI");
        } else {
            profilesUri = getIntent().getData();
        }

        // parsedProfiles is null on a new instance, so a URI from either source is what lets the
        // screen go on. The intent's data is then cleared, so getIntent().getData() returns null
        // afterwards.
        if (profilesUri != null || parsedProfiles != null) {
            getIntent().setData(null);
        } else {
            // No URI: the layout stays shown with no list filled in.
            return;
        }

        // When readProfiles leaves parsedProfiles null (unreadable file or another scheme), the
        // getProfiles call below throws and this catch closes the screen; any other exception here
        // ends the same way.
        try {
            readProfiles(profilesUri);
            profilesList = findViewById(R.id.profilesList);
            profilesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            final ProfileAdapter adapter = new ProfileAdapter(parsedProfiles.getProfiles());
            profilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                    profilesList.getCheckedItemPositions();
                    // Redraws the rows so getView recolours the tapped row to its new checked
                    // state.
                    adapter.notifyDataSetChanged();
                }
            });
            profilesList.setAdapter(adapter);

        } catch (final Exception e) {
            finish();
        }

    }

    /**
     * Only content and file URIs are opened; for any other scheme parsedProfiles keeps its value.
     */
    private void readProfiles(final Uri profilesUri) {
        final String scheme = profilesUri.getScheme();
        if ("content".equals(scheme) || "file".equals(scheme)) {
            InputStream inputStream = null;
            try {
                try {
                    inputStream = getContentResolver().openInputStream(profilesUri);
                    // openInputStream can return null; then nothing is parsed.
                    if (inputStream == null)
                        return;
                    final StringBuffer sb = new StringBuffer();

                    final BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                    if (inputStream != null) {
                        String line = null;
                        // Each line is logged and appended with a newline, so the parsed text is
                        // the file with line ends turned into \n.
                        while ((line = rd.readLine()) != null) {
                            sb.append(line + "\n");
                            Log.i("import", line);
                        }
                    }
                    // Parsed only after the whole file has been read.
                    parsedProfiles = ProfileStore.fromJson(new JsonObject(sb.toString()));

                } finally {
                    // Closed whether reading and parsing succeeded or not; an IOException from
                    // close is caught by the outer catch too.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (final IOException e) {
                // parsedProfiles stays null when the file cannot be read
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_import_profiles, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.import_profiles) {

            // Acts only when a file was parsed; otherwise the item falls through to the
            // superclass.
            if (parsedProfiles != null) {
                final ArrayList<ConfigNode> storedProfiles = ProfileStore.getInstance(this).getProfiles();
                for (int i = 0; i < parsedProfiles.getProfiles().size(); i++) {
                    // List positions match indexes in parsedProfiles, as the adapter shows that
                    // list in order.
                    if (profilesList.isItemChecked(i)) {
                        storedProfiles.add(parsedProfiles.getProfiles().get(i));
                    }
                }
                try {
                    // Saved with the application context after all checked profiles are added.
                    ProfileStore.getInstance(this).save(getApplicationContext());
                } catch (final BlulibException e) {
                    e.printStackTrace();
                }
                MessageBar.showMessage(this, R.string.profiles_successfully_imported, true);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders each profile as its toString text in a one-line row, with the Blu colour as
     * background when the row is checked and the normal background otherwise.
     */
    private class ProfileAdapter extends ArrayAdapter<ConfigNode> {
        private int backgroundColor;
        private int bluColor;

        public ProfileAdapter(final ArrayList<ConfigNode> theValues) {
            super(ImportProfilesActivity.this, 0, theValues);
            backgroundColor = getResources().getColor(R.color.background);
            bluColor = getResources().getColor(R.color.Blu);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
            }
            // The parent is the ListView this adapter is set on, which holds the checked state.
            final ListView lv = (ListView) parent;
            if (!lv.isItemChecked(position))
                convertView.setBackgroundColor(backgroundColor);
            else
                convertView.setBackgroundColor(bluColor);

            // Lookup view for data population
            final TextView tvTitle = convertView.findViewById(android.R.id.text1);
            // Populate the data into the template view using the data object
            final ConfigNode profile = getItem(position);
            tvTitle.setText(profile.toString());
            // Return the completed view to render on screen
            return convertView;
        }
    }

}
