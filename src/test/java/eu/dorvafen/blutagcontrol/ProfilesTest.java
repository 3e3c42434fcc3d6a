/*
 * Drives the profile manager, the importer and the store through their screens under Robolectric,
 * then checks the result by building a fresh store from the saved file with reloadedProfiles. The
 * small helpers all act on the latest shown AlertDialog: they fill its fields, press its buttons
 * and let posted work run, so each dialog step must be finished before the next one opens. The
 * store starts as Default, Basic and Shipping, and the expected lists in each test follow from
 * that start. All four tests write through the same saved file path.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import eu.dorvafen.blulib.datalogger.ConfigNode;
import eu.dorvafen.blulib.datalogger.ProfileStore;
import eu.dorvafen.blulib.datalogger.SettingsRegistry;
import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static AlertDialog dialog() {
        // The latest dialog is whichever one opened last, even if it has since been dismissed, so
        // callers read it right after the action that shows it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void ok() {
        // Pressing the positive button only posts part of the dialog's work, and Screens.idle runs
        // it so the next assertion sees the change.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /** The name field of the profile name dialog. */
    private static EditText nameField() {
        // The dialog's custom view container holds the text field as its first child, so this
        // breaks if the dialog layout gains a view before it.
        return (EditText) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    private static void selectRow(ProfileManagerActivity manager, int position) {
        ListView list = manager.findViewById(R.id.listView);
        // getChildAt counts only rows that are on screen, so the position works as an index only
        // while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, position);
        Screens.idle();
    }

    /** A new store, as a fresh process reads it from the saved file (or builds the defaults). */
    private static List<ConfigNode> reloadedProfiles() {
        Screens.nfcPhone();
        return ProfileStore.getInstance(app()).getProfiles();
    }

    @Test
    public void managerEditsEntriesAndProfilesThenSavesAndSharesThem() throws Exception {
        Activity list = Screens.open(RecordingListActivity.class);
        shadowOf(list).clickMenuItem(R.id.start_profile_manager);
        // Only peeks at the intent, so the same started activity can still be taken by
        // Screens.next on the following line.
        Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
        ProfileManagerActivity manager = Screens.next(list);
        assertEquals(ProfileManagerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(Screens.text(manager).contains("Product description"));

        // a custom entry with its default value goes to the top, selected; Bottom moves it last
        Screens.clickText(manager, manager.getString(R.string.add));
        // The custom radio button turns the dialog from a predefined key to a free name, so the
        // name and default fields below belong to a custom entry.
        dialog().findViewById(R.id.customPropertyRB).performClick();
        ((EditText) dialog().findViewById(R.id.customPropertyET)).setText("Pallet");
        ((EditText) dialog().findViewById(R.id.propertyDefValueET)).setText("P-7");
        ok();
        // The new entry was placed first and selected, so Bottom acts on it. That is why the later
        // asserts find Pallet as the last child.
        Screens.clickText(manager, manager.getString(R.string.bottom));
        // the first entry (product description) is deleted after its confirmation
        selectRow(manager, 0);
        Screens.clickText(manager, manager.getString(R.string.deletion));
        assertTrue(Screens.text(manager).contains(manager.getString(R.string.entry_pos_ack)));
        ok();
        // the predefined entry now first (producer, shown by its label) gets a default value
        selectRow(manager, 0);
        Screens.clickText(manager, manager.getString(R.string.edit));
        ((EditText) dialog().findViewById(R.id.propertyDefValueET)).setText("ACME");
        ok();
        // Predefined entries show their label rather than their key, so the row reads Producer
        // even though the stored name is __producerName.
        assertTrue(Screens.text(manager).contains("Producer\nACME"));

        // profiles: a new one, renamed; Basic deleted after its confirmation
        shadowOf(manager).clickMenuItem(R.id.add_new_profile);
        nameField().setText("Frozen");
        ok();
        shadowOf(manager).clickMenuItem(R.id.edit_profile_name);
        assertEquals("Frozen", nameField().getText().toString());
        nameField().setText("Deep frozen");
        ok();
        Spinner profiles = manager.findViewById(R.id.profilesList);
        assertEquals("Deep frozen", profiles.getSelectedItem());
        // The spinner now lists Default, Basic, Shipping, Deep frozen, so position 1 picks Basic
        // for the deletion below.
        profiles.setSelection(1);
        Screens.idle();
        shadowOf(manager).clickMenuItem(R.id.delete_profile);
        ok();
        // Selection goes back to Default, so the reload below checks the profile the entry edits
        // were made in.
        profiles.setSelection(0);
        Screens.idle();

        // unsaved changes: Back asks first
        manager.onBackPressed();
        assertTrue(Screens.text(manager).contains(manager.getString(R.string.exit_no_save_ack)));
        // The negative button keeps the manager open with its changes, so the save below still has
        // them to write.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();

        shadowOf(manager).clickMenuItem(R.id.save_profiles);
        File saved = new File(app().getFilesDir(), "shared/LogisticalProfiles.btp");
        assertTrue(saved.exists());
        shadowOf(manager).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(manager).getNextStartedActivity();
        // The share intent wraps the send intent in a chooser, so the stream Uri sits one level
        // down under EXTRA_INTENT.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app().getContentResolver().openInputStream(stream)) {
            // The shared content must match the saved file byte for byte, as UTF-8 text, so
            // sharing sends the file that was just saved.
            assertEquals(new String(Files.readAllBytes(saved.toPath()), "UTF-8"), new String(in.readAllBytes(), "UTF-8"));
        }
        // saved: Up leaves without asking
        shadowOf(manager).clickMenuItem(android.R.id.home);
        // Because the profiles were saved, Up opens no new dialog. The latest dialog is still the
        // dismissed exit question.
        assertFalse(dialog().isShowing());

        List<ConfigNode> reloaded = reloadedProfiles();
        // Basic is gone, and the new profile follows the defaults in store order.
        assertEquals("[Default, Shipping, Deep frozen]", reloaded.toString());
        ConfigNode profile = reloaded.get(0);
        // Pallet should be last in Default, with its default value and its custom kind kept
        // through saving and loading.
        ConfigNode.ConfigItem last = profile.getChildren().get(profile.getChildren().size() - 1);
        assertEquals("Pallet", last.getName());
        assertEquals("P-7", last.getDefaultValue());
        assertFalse(last.isPreDefined());
        assertEquals("__producerName", profile.getChildren().get(0).getName());
        assertEquals("ACME", profile.getChildren().get(0).getDefaultValue());
        assertTrue(profile.getChildren().get(0).isPreDefined());
    }

    /**
     * Same-named profiles show that rename and delete act on the selected position, not on the
     * first profile with that name.
     */
    @Test
    public void sameNamedProfilesKeepTheSpinnerInStoreOrderAndAnEmptyStoreOpens() throws Exception {
        ProfileManagerActivity manager = Screens.open(ProfileManagerActivity.class);
        Spinner spinner = manager.findViewById(R.id.profilesList);
        // a second "Basic", renamed; then a third, deleted: each change at its own position
        for (String action : new String[]{"rename", "delete"}) {
            shadowOf(manager).clickMenuItem(R.id.add_new_profile);
            nameField().setText("Basic");
            ok();
            // The new Basic is selected after it is added. Renaming it must leave the original
            // Basic at index 1, and deleting the third one must remove index 4 only.
            shadowOf(manager).clickMenuItem(action.equals("rename") ? R.id.edit_profile_name : R.id.delete_profile);
            if (action.equals("rename")) nameField().setText("Cold");
            ok();
            StringBuilder names = new StringBuilder();
            // Builds the spinner's items in the List.toString form, so the check below fails if
            // the spinner and the store order differ.
            for (int i = 0; i < spinner.getCount(); i++) names.append(i == 0 ? "[" : ", ").append(spinner.getItemAtPosition(i));
            assertEquals(ProfileStore.getInstance(app()).getProfiles().toString(), names + "]");
        }
        // Of the two added profiles, only the renamed one is left, and it sits at the position
        // where it was added.
        assertEquals("[Default, Basic, Shipping, Cold]", ProfileStore.getInstance(app()).getProfiles().toString());

        // all deleted and saved: the manager opens on the empty store
        ProfileStore.getInstance(app()).getProfiles().clear();
        ProfileStore.getInstance(app()).save(app());
        manager = Screens.open(ProfileManagerActivity.class);
        assertEquals(0, ((Spinner) manager.findViewById(R.id.profilesList)).getCount());
    }

    /**
     * The importer reads a .btp file through ACTION_VIEW, lets the user pick profiles, adds them
     * to the store and saves the store. A new recording form can then use an imported profile.
     */
    @Test
    public void importedProfilesJoinTheStoreAndGiveTheirRowsToANewRecording() throws Exception {
        // another phone's saved profiles, received as a .btp file
        Screens.nfcPhone();
        ConfigNode coldChain = new ConfigNode("Cold chain");
        ConfigNode.ConfigItem pallet = new ConfigNode.ConfigItem("Pallet");
        pallet.setPreDefined(false);
        pallet.setDefaultValue("P-7");
        coldChain.getChildren().add(pallet);
        ConfigNode.ConfigItem carrier = new ConfigNode.ConfigItem("__carrier");
        carrier.setDefaultValue("Polar Freight");
        coldChain.getChildren().add(carrier);
        // Saving the three defaults plus Cold chain gives a four-profile file, the same shape
        // another phone would send.
        ProfileStore.getInstance(app()).getProfiles().add(coldChain);
        ProfileStore.getInstance(app()).save(app());
        File saved = new File(app().getFilesDir(), "shared/LogisticalProfiles.btp");
        File received = new File(app().getCacheDir(), "received.btp");
        // Moving the file leaves no saved store, so the reload rebuilds the three defaults and
        // Cold chain is only in the received file.
        Files.move(saved.toPath(), received.toPath());
        assertEquals(3, reloadedProfiles().size());

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(received), "application/octet-stream");
        // The handler is found by resolving the intent, so this also checks that the app declares
        // an activity for viewing this kind of file.
        android.content.pm.ActivityInfo handler = app().getPackageManager().resolveActivity(view, 0).activityInfo;
        view.setClassName(handler.packageName, handler.name);
        Activity importer = Screens.start(view);
        assertTrue(importer instanceof ImportProfilesActivity);
        ListView profiles = importer.findViewById(R.id.profilesList);
        // The importer lists all four profiles in the file. Clicking position 3 selects Cold
        // chain, the only one missing from the store.
        assertEquals(4, profiles.getCount());
        profiles.performItemClick(null, 3, 3);
        shadowOf(importer).clickMenuItem(R.id.import_profiles);
        Screens.idle();
        assertTrue(Screens.text(importer).contains(importer.getString(R.string.profiles_successfully_imported)));
        // saved: the store that a fresh start loads has it too
        List<ConfigNode> store = reloadedProfiles();
        // The store now has the three defaults and Cold chain appended at index 3, and a fresh
        // process still sees it, so importing saved the store.
        assertEquals(4, store.size());
        assertEquals("Cold chain", store.get(3).getName());

        // a read logger, then its new recording's form, with the imported profile chosen
        Activity list = Screens.start(new Intent(app(), RecordingListActivity.class));
        // A logger read on the list enables the start recording button, which opens the form.
        Screens.tap(list, new SimLogger());
        Screens.click(list, R.id.startRecordingButton);
        Activity form = Screens.next(list);
        ((android.widget.Spinner) form.findViewById(R.id.profilesList)).setSelection(3);
        // Picking index 3 should fill the form's rows with Cold chain's defaults: the custom
        // Pallet value and the predefined carrier value.
        Screens.idle();
        String text = Screens.text(form);
        assertTrue(text, text.contains("P-7") && text.contains("Polar Freight"));
    }

    /**
     * Checks the built-in defaults, a save and reload round trip, fallback to defaults when the
     * file is broken, and the SettingsRegistry key lookups.
     */
    @Test
    public void storeDefaultsRoundTripAndPredefinedKeys() throws Exception {
        List<ConfigNode> defaults = reloadedProfiles();
        assertEquals("Default", defaults.get(0).getName());
        assertEquals("Basic", defaults.get(1).getName());
        ConfigNode shipping = defaults.get(2);
        // In Shipping, child 1 is the minimum temperature key with default 2, and child 2 has
        // default 8. These match the 2.0 to 8.0 °C limits the read tests expect.
        assertEquals("__minTemp", shipping.getChildren().get(1).getName());
        assertEquals("2", shipping.getChildren().get(1).getDefaultValue());
        assertEquals("8", shipping.getChildren().get(2).getDefaultValue());

        // saved and read back by a new store: order, names, defaults (also none) and kinds
        ConfigNode.ConfigItem custom = new ConfigNode.ConfigItem("Dock");
        custom.setPreDefined(false);
        // Inserting at 0 pushes the product description to index 1, and the asserts below check
        // that both kinds keep their order.
        defaults.get(1).getChildren().add(0, custom);
        ProfileStore.getInstance(app()).save(app());
        List<ConfigNode> loaded = reloadedProfiles();
        assertEquals(3, loaded.size());
        ConfigNode basic = loaded.get(1);
        assertEquals("Basic", basic.getName());
        assertEquals("Dock", basic.getChildren().get(0).getName());
        assertFalse(basic.getChildren().get(0).isPreDefined());
        // A custom entry with no default must come back as null, not as an empty value.
        assertEquals(null, basic.getChildren().get(0).getDefaultValue());
        assertEquals("__productDescription", basic.getChildren().get(1).getName());
        assertTrue(basic.getChildren().get(1).isPreDefined());
        assertEquals("480", loaded.get(2).getChildren().get(3).getDefaultValue());

        // a saved file cut short, or without its list: the defaults again
        for (String broken : new String[]{"{\"\":1,\"profiles\":[{\"Basic\":[", "{\"\":1}"}) {
            // Each broken text overwrites the saved file, and the reload must fall back to the
            // three defaults instead of failing or returning a partial list.
            Files.write(new File(app().getFilesDir(), "shared/LogisticalProfiles.btp").toPath(), broken.getBytes("UTF-8"));
            assertEquals("[Default, Basic, Shipping]", reloadedProfiles().toString());
        }

        // predefined keys: parsed from either key set, found again by index, each with a label
        assertEquals(SettingsRegistry.ProductField.__carrier, SettingsRegistry.parseKey("__carrier"));
        // parseKey searches both the product field and the measurement parameter enums, and throws
        // IllegalArgumentException for any other name.
        assertEquals(SettingsRegistry.MeasurementParam.__minTemp, SettingsRegistry.parseKey("__minTemp"));
        try {
            SettingsRegistry.parseKey("Dock");
            throw new AssertionError("a custom name is no predefined key");
        } catch (IllegalArgumentException expected) {
        }
        SettingsRegistry registry = SettingsRegistry.getInstance();
        // For every registered key, the index must map back to the same key. Each key name must
        // also be the name of a string resource, which is where its label comes from.
        for (SettingsRegistry.ParamKey key : registry.getKeysByIndex().values()) {
            assertEquals(key, registry.getKey(registry.indexOf(key)));
            assertTrue(key.name(), app().getResources().getIdentifier(key.name(), "string", app().getPackageName()) != 0);
        }
    }
}
