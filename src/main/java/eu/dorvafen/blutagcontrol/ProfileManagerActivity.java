/*
 * Lets the user create, rename, delete, save and share profiles kept in the shared ProfileStore,
 * and edit and reorder the ConfigItem entries of one profile at a time. A spinner shows the
 * profile names and picks currentProfile; a ListView shows that profile's children through
 * ProfileEntryAdapter. The menu handlers, row-button handlers and dialog callbacks share three
 * fields: currentProfile, selectedPosition and modified. Entries are changed in place in
 * currentProfile.getChildren(), which is the store's own list, and are written out only when the
 * save menu item calls ProfileStore.save. Every change sets modified, which makes Up and Back ask
 * before leaving.
 */
package eu.dorvafen.blutagcontrol;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import java.util.ArrayList;
import java.util.List;

import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.datalogger.ConfigNode;
import eu.dorvafen.blulib.datalogger.ConfigNode.ConfigItem;
import eu.dorvafen.blulib.datalogger.ProfileStore;
import eu.dorvafen.blulib.datalogger.SettingsRegistry;

/**
 * The public methods that take a View ignore it; they act on currentProfile and selectedPosition.
 */
public class ProfileManagerActivity extends MainActivity2 {

    protected ListView entryList;
    protected ProfileEntryAdapter entryAdapter;
    /**
     * The profile whose children the list shows, taken from the store's list, so edits to it
     * change the store's data directly; null when the store is empty or its last profile was
     * deleted.
     */
    protected ConfigNode currentProfile;
    private Spinner profileSpinner;
    /** The spinner adapter's own list of names, in store order, so an entry is changed by index. */
    private List<String> profileNames;
    /**
     * Index of the highlighted row in currentProfile's children, or INVALID_POSITION (-1) when no
     * row is selected; ProfileEntryAdapter reads it to colour rows, and it is reset whenever the
     * list's adapter is replaced.
     */
    private int selectedPosition = AdapterView.INVALID_POSITION;

    /**
     * Set by every add, delete, rename or move, and cleared only by a successful save; confirmExit
     * reads it.
     */
    private boolean modified = false;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);

        setContentView(R.layout.activity_profile_manager);

        entryList = findViewById(R.id.listView);
        entryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The spinner is filled from the store before the first profile is taken, so spinner
        // position 0 and profiles.get(0) name the same profile.
        setupProfileSpinner();

        List<ConfigNode> profiles = ProfileStore.getInstance(this).getProfiles();
        // An empty store leaves currentProfile null and the list without an adapter, so the list
        // has no rows to click.
        currentProfile = profiles.isEmpty() ? null : profiles.get(0);

        if(currentProfile!=null){
            entryAdapter = new ProfileEntryAdapter(currentProfile.getChildren());
            entryList.setAdapter(entryAdapter);
        }

        setupActionBar();

        // A click toggles the selection: clicking the highlighted row clears it, and clicking any
        // other row moves it there. For example, with row 2 selected, clicking row 2 gives -1 and
        // clicking row 4 gives 4. notifyDataSetChanged is needed because getView colours rows from
        // selectedPosition, not from the ListView's checked state.
        entryList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        entryList.setItemChecked(position, true);
                        if(selectedPosition == position) {
                            selectedPosition = AdapterView.INVALID_POSITION;
                            entryList.setItemChecked(position, false);
                        } else {
                            entryList.setItemChecked(position, true);
                            selectedPosition = position;
                        }
                        entryAdapter.notifyDataSetChanged();
                    }
                }
        );
    }

    /**
     * With unsaved changes, asks before going up to the parent: OK leaves without saving and
     * cancel stays. With no changes, leaves at once.
     */
    public void confirmExit(){
        if (modified) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileManagerActivity.this);
            builder.setTitle(R.string.exit);
            builder.setMessage(R.string.exit_no_save_ack);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NavUtils.navigateUpFromSameTask(ProfileManagerActivity.this);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {
            NavUtils.navigateUpFromSameTask(ProfileManagerActivity.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile_manager, menu);
        return true;
    }

    /**
     * Back goes through the same check as the Up button, and only when a parent activity intent
     * exists.
     */
    @Override
    public void onBackPressed() {
        if (NavUtils.getParentActivityIntent(this) != null) {
            confirmExit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                if (NavUtils.getParentActivityIntent(this) != null) {
                    confirmExit();
                }
                return true;
            // Creates an empty ConfigNode with the typed name, accepted as typed even when empty.
            // It is appended both to the store and to the spinner's names, so both lists grow by
            // one and their last indexes match. For example, with 3 profiles the new one is at
            // index 3 in both.
            case R.id.add_new_profile: {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileManagerActivity.this);
                builder.setTitle(R.string.add_new_profile);
                builder.setMessage(R.string.enter_profile_name);
                final EditText input = (EditText)getLayoutInflater().inflate(R.layout.blu_edit_text, null);
                builder.setView(input);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String profileName = input.getText().toString();
                        currentProfile = new ConfigNode(profileName);
                        ProfileStore.getInstance(ProfileManagerActivity.this).getProfiles().add(currentProfile);
                        // The adapter is built over profileNames, so add also appends to that
                        // list.
                        ArrayAdapter<String> adapter = (ArrayAdapter<String>)profileSpinner.getAdapter();
                        adapter.add(profileName);
                        profileSpinner.setSelection(ProfileStore.getInstance(ProfileManagerActivity.this).getProfiles().size() - 1);
                        adapter.notifyDataSetChanged();
                        // The list is switched to the new, still empty profile here, and the old
                        // selection is dropped.
                        entryAdapter = new ProfileEntryAdapter(currentProfile.getChildren());
                        entryList.setAdapter(entryAdapter);
                        selectedPosition = AdapterView.INVALID_POSITION;
                        modified = true;
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
                return true;
            }
            // Writes the whole store. If the save fails, modified stays true and the message is
            // shown to the user.
            case R.id.save_profiles: {
                try {
                    ProfileStore.getInstance(ProfileManagerActivity.this).save(this.getApplicationContext());
                    ProfileManagerActivity.this.modified = false;
                } catch(BlulibException e) {
                    e.printStackTrace();
                    MessageBar.showMessage(ProfileManagerActivity.this, e.getMessage(), false);
                }
                return true;
            }
            // Removes the profile selected in the spinner from the store and from profileNames at
            // the same index, then shows a neighbour. The same index is kept if it is still in
            // range; otherwise the previous index is used. For example, with 3 profiles, deleting
            // index 2 leaves 2 profiles and selects index 1, and deleting the only profile gives
            // -1.
            case R.id.delete_profile: {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileManagerActivity.this);
                builder.setTitle(R.string.deletion);
                builder.setMessage(getString(R.string.profile_delete_ack));
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int index = profileSpinner.getSelectedItemPosition();
                        // A negative position means the spinner has no item selected, as when no
                        // profiles exist.
                        if(index < 0) {
                            return;
                        }
                        ProfileStore.getInstance(ProfileManagerActivity.this).getProfiles().remove(index);
                        ArrayAdapter<String> adapter = (ArrayAdapter<String>) profileSpinner.getAdapter();
                        profileNames.remove(index);
                        adapter.notifyDataSetChanged();
                        // select any profile
                        if(index >= ProfileStore.getInstance(ProfileManagerActivity.this).getProfiles().size())
                            index--;
                        if(index < 0) {
                            currentProfile = null;
                            // With no profile left, the list is given the children of a throwaway
                            // node, so it shows no rows.
                            entryAdapter = new ProfileEntryAdapter(new ConfigNode("empty").getChildren());
                        } else {
                            currentProfile = ProfileStore.getInstance(ProfileManagerActivity.this).getProfiles().get(index);
                            entryAdapter = new ProfileEntryAdapter(currentProfile.getChildren());
                        }
                        entryList.setAdapter(entryAdapter);
                        selectedPosition = AdapterView.INVALID_POSITION;
                        modified = true;
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
                return true;
            }
            // Renames the ConfigNode object itself; the store holds that same object, so only the
            // spinner's name list also needs changing.
            case R.id.edit_profile_name: {
                if(currentProfile == null) {
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileManagerActivity.this);
                builder.setTitle(R.string.edit_profile_name);
                builder.setMessage(R.string.enter_profile_name);
                // The old name fills the text field so the user edits it rather than retyping it.
                final String oldName = currentProfile.getName();
                final EditText input = (EditText)getLayoutInflater().inflate(R.layout.blu_edit_text, null);
                input.setText(oldName);
                builder.setView(input);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String profileName = input.getText().toString();
                        currentProfile.setName(profileName);
                        ArrayAdapter<String> adapter = (ArrayAdapter<String>)profileSpinner.getAdapter();
                        int index = profileSpinner.getSelectedItemPosition();
                        // The new name replaces the one at the spinner's current index so the
                        // adapter order still matches the store order.
                        profileNames.set(index, profileName);
                        adapter.notifyDataSetChanged();
                        modified = true;
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
                return true;
            }
            // Shares a fixed file name under this content authority through a chooser. Read access
            // is granted by the flag on the chooser intent, and read and write access is also
            // granted directly to one named package.
            case R.id.menu_item_share: {
                Uri fileUri = Uri.parse(
                        ContentResolver.SCHEME_CONTENT +
                                "://eu.dorvafen.blutagcontrol.ProfileManagerActivity" +
                                "/shared/"+"LogisticalProfiles.btp"
                );
                Intent shareIntent = androidx.core.app.ShareCompat.IntentBuilder.from(this)
                        .setType("text/plain")
                        .setSubject(getString(R.string.share_profile_subject))
                        .setStream(fileUri)
                        .setChooserTitle(R.string.share_profile_subject)
                        .createChooserIntent();
                // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the share activity from this task
                // when the task is reset.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                grantUriPermission("com.google.android.gm", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(shareIntent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds profileNames in store order and binds it to the spinner. The selection listener uses
     * the spinner position directly as the store index, so every add, delete and rename updates
     * both lists at the same index.
     */
    protected void setupProfileSpinner(){
        profileSpinner = findViewById(R.id.profilesList);

        profileNames = new ArrayList<String>();
        for(ConfigNode c: ProfileStore.getInstance(this).getProfiles()) {
            profileNames.add(c.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profileNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(adapter);

        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a profile rebuilds the entry adapter over that profile's own children
                // list.
                currentProfile = ProfileStore.getInstance(ProfileManagerActivity.this).getProfiles().get(position);
                entryAdapter = new ProfileEntryAdapter(currentProfile.getChildren());
                entryList.setAdapter(entryAdapter);
                // the previous selection belongs to the other profile's entries
                selectedPosition = AdapterView.INVALID_POSITION;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
  }

//------------------------------------------------------------ Profile handling

    private class ProfileEntryAdapter extends ArrayAdapter<ConfigItem> {

        /**
         * Row background colours, read once per adapter: the plain one for other rows and the
         * highlight for the row at selectedPosition.
         */
        private int backgroundColor;
        private int selectedColor;

        /**
         * The adapter is built over the profile's children list itself, so moves and inserts on
         * currentProfile.getChildren() appear after notifyDataSetChanged. The resource id is 0
         * because getView inflates its own row layout.
         */
        public ProfileEntryAdapter(ArrayList<ConfigItem> profileConfig){
            super(ProfileManagerActivity.this, 0, profileConfig);
            backgroundColor = getResources().getColor(R.color.background);
            selectedColor = getResources().getColor(R.color.Blu);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            if(null == convertView){
                convertView = getLayoutInflater().inflate(R.layout.list_item_profile, null);
            }

            // Both branches set the colour because a recycled row view may still carry another
            // row's highlight.
            if(position!=selectedPosition) {
                convertView.setBackgroundColor(backgroundColor);
            } else {
                convertView.setBackgroundColor(selectedColor);
            }

            ConfigItem entry = getItem(position);
            TextView nameTextView = convertView.findViewById(R.id.propertyName);
            // A predefined entry stores a string resource name, so its label is looked up by that
            // name in this package; a custom entry shows its name as typed.
            if(entry.isPreDefined()) {
                int id = getResources().getIdentifier(entry.getName(), "string", getPackageName());
                nameTextView.setText(getString(id));
            } else {
                nameTextView.setText(entry.getName());
            }

            TextView defValueTextView = convertView.findViewById(R.id.propertDefValue);
            defValueTextView.setText(entry.getDefaultValue());
            // With a null default the field is left empty and shows the noDefValue hint instead.
            if(entry.getDefaultValue() == null) {
                defValueTextView.setHint(getString(R.string.noDefValue));
            }

            return convertView;
        }
    }

    /**
     * Moves the selected entry to index 0 by shifting each entry above it down one place; the
     * selection follows the entry. For example, [A,B,C,D] with C selected (2) becomes [C,A,B,D]
     * with selectedPosition 0. The check <= 0 covers both no selection and an entry already at the
     * top.
     */
    public void topProfileEntry(View view) {
        if(currentProfile == null || selectedPosition <= 0) {
            return;
        }
        ArrayList<ConfigItem> entries = currentProfile.getChildren();
        ConfigItem entry = entries.get(selectedPosition);
        for (int index = selectedPosition; index >= 1; index--) {
            entries.set(index, entries.get(index - 1));
        }
        entries.set(0, entry);
        selectedPosition = 0;
        entryAdapter.notifyDataSetChanged();
        modified = true;
    }

    /**
     * Swaps the selected entry with the one above it and moves the selection with it. For example,
     * [A,B,C] with 2 selected becomes [A,C,B] with 1 selected.
     */
    public void upProfileEntry(View view) {
        if(currentProfile == null || selectedPosition <= 0) {
            return;
        }
        ArrayList<ConfigItem> entries = currentProfile.getChildren();
        ConfigItem entry = entries.get(selectedPosition);
        entries.set(selectedPosition, entries.get(selectedPosition - 1));
        selectedPosition--;
        entries.set(selectedPosition, entry);
        entryAdapter.notifyDataSetChanged();
        modified = true;
    }

    /**
     * With a null entry the dialog builds a new ConfigItem; otherwise it edits the given item in
     * place. Radio buttons switch between a free-text name and a spinner of registry keys, and the
     * OK handler works out the final name, the predefined flag and the default value.
     */
    public void showEntryDialog(final ConfigNode.ConfigItem entry){
        if(currentProfile == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileManagerActivity.this);
        builder.setTitle(R.string.define_profile_prop);

        LayoutInflater inflater = getLayoutInflater();
        ViewGroup dialogView = (ViewGroup)inflater.inflate(R.layout.dialog_add_logistical_entry, null);
        final EditText customPropertyET = dialogView.findViewById(R.id.customPropertyET);
        final EditText propertyDefValueET = dialogView.findViewById(R.id.propertyDefValueET);
        RadioButton customPropertyRB = dialogView.findViewById(R.id.customPropertyRB);

        // One-element arrays let the anonymous listeners below change these values, since inner
        // classes can only capture final locals.
        final boolean[] isPreDefined = {false};
        customPropertyRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                customPropertyET.setVisibility(isChecked? View.VISIBLE : View.INVISIBLE);
            }
        });

        final Spinner predefinedPropertiesSpinner = dialogView.findViewById(R.id.predefinedPropertiesSpinner);
        RadioButton predefinedPropertyRB = dialogView.findViewById(R.id.predefinedPropertyRB);
        predefinedPropertyRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPreDefined[0] = isChecked;
                predefinedPropertiesSpinner.setVisibility(isChecked? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Holds the name that OK will store: the registry key chosen in the spinner, or the custom
        // text for a custom entry.
        final String[] selectedPredefinedProperty = new String[1];

        // The spinner shows the display string for each registry key. A chosen position is turned
        // back into a key through getKey(position), and that key's name() is stored.
        List<String> settingsName = new ArrayList<String>();
        for(Integer NAME_ID : SettingsRegistry.getInstance().getKeysByIndex().keySet()) {
            settingsName.add(getString(NAME_ID));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, settingsName);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        predefinedPropertiesSpinner.setAdapter(adapter);

        predefinedPropertiesSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // This name is what ProfileEntryAdapter later resolves as a string
                        // resource name, and what parseKey reads back when the entry is edited
                        // again.
                        selectedPredefinedProperty[0] = SettingsRegistry.getInstance().getKey(position).name();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );

        builder.setView(dialogView);

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For a custom entry the typed text overwrites selectedPredefinedProperty, so one
                // variable holds the final name in both cases.
                String customPropertyName = null;
                if(isPreDefined[0]) {

                } else {
                    customPropertyName = customPropertyET.getText().toString();
                    selectedPredefinedProperty[0] = customPropertyName;
                }
                ConfigNode.ConfigItem configItem;
                if(entry == null) {
                    configItem = new ConfigNode.ConfigItem(selectedPredefinedProperty[0]);
                } else {
                    configItem = entry;
                    configItem.setName(selectedPredefinedProperty[0]);
                }
                configItem.setPreDefined(isPreDefined[0]);
                configItem.getName();
                // EditText text is turned into a String, so an empty field stores an empty string.
                configItem.setDefaultValue((propertyDefValueET.getText() == null) ? null : propertyDefValueET.getText().toString());
                if(entry == null) {
                    // A new item goes in front of the selected row, or at the top when nothing is
                    // selected, and is selected itself.
                    if (selectedPosition == AdapterView.INVALID_POSITION) selectedPosition = 0;
                    // The new item takes the selected row's index, pushing that row and all below
                    // it down one, and selectedPosition now points at the new item. For example,
                    // with row 3 selected, the new item goes to 3 and the old row 3 moves to 4.
                    currentProfile.getChildren().add(selectedPosition, configItem);
                }
                entryAdapter.notifyDataSetChanged();
                modified = true;
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // A new entry starts as predefined. For an existing entry, visibility, radio state, name
        // field or spinner position, and default value are filled from the entry before the dialog
        // is shown.
        if(entry == null) {
            isPreDefined[0] = true;
        } else {
            isPreDefined[0] = entry.isPreDefined();
            customPropertyET.setVisibility(entry.isPreDefined()? View.INVISIBLE : View.VISIBLE);
            predefinedPropertiesSpinner.setVisibility(entry.isPreDefined()? View.VISIBLE : View.INVISIBLE);
            customPropertyRB.setChecked(!entry.isPreDefined());
            predefinedPropertyRB.setChecked(entry.isPreDefined());
            if(!entry.isPreDefined()) {
                customPropertyET.setText(entry.getName());
            } else {
                // parseKey turns the stored name back into a registry key, and indexOf gives its
                // position in the spinner.
                predefinedPropertiesSpinner.setSelection(SettingsRegistry.getInstance().indexOf(
                        SettingsRegistry.parseKey(entry.getName())));
            }
            if(entry.getDefaultValue() != null) {
                propertyDefValueET.setText(entry.getDefaultValue());
            }
        }

        builder.show();
    }

    /**
     * Opens the entry dialog in add mode.
     */
    public void addProfileEntry(View view){
        showEntryDialog(null);
    }

    /**
     * Opens the dialog on the highlighted row; a negative selectedPosition means no row is
     * selected, so nothing happens.
     */
    public void editProfileEntry(View view){
        if(selectedPosition < 0) {
            return;
        }
        ConfigNode.ConfigItem entry = currentProfile.getChildren().get(selectedPosition);
        showEntryDialog(entry);
    }

    /**
     * After confirmation, removes the highlighted entry and clears the selection, since no row is
     * then highlighted.
     */
    public void deleteProfileEntry(View view) {
        if(currentProfile == null || selectedPosition < 0) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileManagerActivity.this);
        builder.setTitle(R.string.deletion);
        builder.setMessage(getString(R.string.entry_pos_ack));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses selectedPosition as it is when the user confirms.
                currentProfile.getChildren().remove(selectedPosition);
                selectedPosition = AdapterView.INVALID_POSITION;
                entryAdapter.notifyDataSetChanged();
                modified = true;
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Swaps the selected entry with the one below it; the last row stays where it is. For example,
     * [A,B,C] with 0 selected becomes [B,A,C] with 1 selected.
     */
    public void downProfileEntry(View view) {
        if(currentProfile == null || selectedPosition < 0) {
            return;
        }
        ArrayList<ConfigItem> entries = currentProfile.getChildren();
        if(selectedPosition == entries.size() - 1) {
            return;
        }
        ConfigItem entry = entries.get(selectedPosition);
        entries.set(selectedPosition, entries.get(selectedPosition + 1));
        selectedPosition++;
        entries.set(selectedPosition, entry);
        entryAdapter.notifyDataSetChanged();
        modified = true;
    }

    /**
     * Moves the selected entry to the last index by shifting each entry below it up one place; the
     * selection follows it. For example, [A,B,C,D] with B selected (1) becomes [A,C,D,B] with
     * selectedPosition 3.
     */
    public void bottomProfileEntry(View view) {
        if(currentProfile == null || selectedPosition < 0) {
            return;
        }
        ArrayList<ConfigItem> entries = currentProfile.getChildren();
        int bottom = entries.size() - 1;
        if(selectedPosition == bottom) {
            return;
        }
        ConfigItem entry = entries.get(selectedPosition);
        for (int index = selectedPosition; index < bottom; index++) {
            entries.set(index, entries.get(index + 1));
        }
        entries.set(bottom, entry);
        selectedPosition = bottom;
        entryAdapter.notifyDataSetChanged();
        modified = true;
    }
}
