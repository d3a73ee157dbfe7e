/*
 * Robolectric tests that drive MainActivity's consumer view and edit screens end to end. Each test
 * builds a fixture consumer and launches the activity with it as the "CONSUMER" extra. It can
 * first switch the network off, set the "grade" preference, or start a stub server that the shared
 * AppManager URL is pointed at. List dialogs report picks through a Handler, and uploads and photo
 * loads run off the main thread, so the helpers idle the main looper and poll before asserting.
 * Results are checked through view texts, toasts, the stub server's maps, or direct SQL on the app
 * database.
 */
package com.selderel.y3distribution_sd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.selderel.y3distribution_sd.database.Y3QueryDataSource;
import com.selderel.y3distribution_sd.entities.consumer.Consumer;
import com.selderel.y3distribution_sd.fragments.consumer.ConsumerEditFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import y3stub.Y3StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConsumerScreensTest {

    /**
     * activity and aq are replaced on each launch, so a test that launches twice works with the
     * second screen.
     */
    private MainActivity activity;
    private AQuery aq;
    private Y3StubServer server;

    /**
     * Only tests that called startServer have a server to stop.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void viewShowsConsumer() throws Exception {
        Consumer c = consumer();
        // The path points at a real PNG so that the view has a file to load.
        c.getConsumer().setImage_path(pngFile("shop.png").getPath());
        // The screens get the consumer back from a Parcel when the activity is recreated.
        Parcel parcel = Parcel.obtain();
        c.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The consumer read back from the Parcel shows every field that the fixture set, which
        // checks writeToParcel and CREATOR together.
        launch(Consumer.CREATOR.createFromParcel(parcel), Intent.ACTION_VIEW);

        // The comment value "2" is expected to show as "Not interested", the second of
        // AppManager.comments, and brand id 3 as "Fresh Valley".
        assertEquals(Arrays.asList("Asha Patel", "12 Market Road, Maharashtra", "asha@example.com", "9876543210",
                "Maharashtra", "25", "Corner shop", "Fresh Valley", "Not interested"),
                texts(R.id.textViewCoName, R.id.textViewCoAddress, R.id.textViewCoEmail, R.id.textViewCoPhone,
                        R.id.textViewCoState, R.id.textViewCoQuantity, R.id.textViewCoDescription,
                        R.id.textViewCoBrand, R.id.textViewCoComment));
        final ImageView photo = aq.id(R.id.imageViewUserPhoto).getImageView();
        // The photo does not appear immediately, so the test polls for a drawable before
        // asserting.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photo.getDrawable() != null;
            }
        });
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void editFillsEveryField() {
        launch(consumer(), Intent.ACTION_EDIT);

        assertEquals(Arrays.asList("Asha", "Patel", "asha@example.com", "9876543210", "12 Market Road", "25",
                "Maharashtra", "Fresh Valley", "Not interested", "19.07", "-72.87", "Corner shop"),
                texts(R.id.editTextCoFirstName, R.id.editTextCoLastName, R.id.editTextCoEmail, R.id.editTextCoPhone,
                        R.id.editTextCoAddress, R.id.editTextquantity, R.id.buttonCoState, R.id.buttonCoBrand,
                        R.id.Buttoncomment, R.id.editTextCoLatitude, R.id.editTextCoLongitude, R.id.editTextCoDescription));
        // The box is checked because the fixture sets view_details to true.
        assertTrue(aq.id(R.id.checkBoxIsDisplayConsDetail).isChecked());
    }

    @Test
    public void picksSetLabelsAndSavedIds() {
        goOffline();
        launch(consumer(), Intent.ACTION_EDIT);
        // The saved ids trace as follows: state index 1 gives 1 + 57 = 58, brand index 0 gives 1,
        // and comment index 3 gives 4.
        pick(R.id.buttonCoState, 1);
        pick(R.id.buttonCoBrand, 0);
        pick(R.id.Buttoncomment, 3);
        assertEquals(Arrays.asList("Karnataka", "Aqua Pure", "Order placed"),
                texts(R.id.buttonCoState, R.id.buttonCoBrand, R.id.Buttoncomment));

        aq.id(R.id.buttonCoSave).click();
        // The query joins the three columns of the single row offline save wrote, giving "58,1,4".
        assertEquals("58,1,4", query("SELECT state_id || ',' || brand_id || ',' || comment FROM consumer"));
    }

    @Test
    public void validationShowsTheFirstBadFieldAndSavesNothing() {
        goOffline();
        // The grade is written before launch, so the edit screen starts with grade 2.
        setGrade(2);
        launch(consumer(), Intent.ACTION_EDIT);
        // The checks run in the order the messages are expected, and each one restores its field,
        // so each save fails on exactly one bad field.
        assertRefused(R.id.editTextCoFirstName, "", activity.getString(R.string.please_enter_fname));
        assertRefused(R.id.editTextCoEmail, "asha@", activity.getString(R.string.please_enter_email_id));
        assertRefused(R.id.editTextCoPhone, "98765", activity.getString(R.string.please_enter_phn_number));
        assertRefused(R.id.Buttoncomment, "Select comment", activity.getString(R.string.please_select_comment));
        assertRefused(R.id.buttonCoState, "Select state", activity.getString(R.string.pls_select_state));
        assertRefused(R.id.editTextCoLatitude, "north", "Please enter valid latitude.");
        assertRefused(R.id.buttonCoBrand, "Select brand", activity.getString(R.string.select_brand));
        // No database file exists, so none of the refused saves reached the database.
        assertFalse(activity.getDatabasePath(Y3QueryDataSource.DATABASE_NAME).exists());

        // From grade 3 on, a consumer without a state passes.
        setGrade(3);
        Consumer noState = consumer();
        // An empty name built at runtime, as one read from JSON would be, is not the "" literal.
        noState.getState().setState(new String(""));
        launch(noState, Intent.ACTION_EDIT);
        // An empty state name leaves the button on its "Select state" label.
        assertEquals("Select state", text(R.id.buttonCoState));
        aq.id(R.id.buttonCoSave).click();
        assertEquals("1", query("SELECT count(*) FROM consumer"));
    }

    @Test
    public void saveOnlineSendsTheEditAndShowsItInTheView() throws Exception {
        startServer();
        launch(consumer(), Intent.ACTION_EDIT);
        aq.id(R.id.editTextCoFirstName).text("Ravi");
        // Index 2 gives state id 59, shown as "Kerala"; brand index 0 gives 1, and comment index 0
        // gives "1".
        pick(R.id.buttonCoState, 2);
        pick(R.id.buttonCoBrand, 0);
        pick(R.id.Buttoncomment, 0);
        saveAndWaitForToast();

        assertEquals(activity.getString(R.string.consumer_updated), ShadowToast.getTextOfLatestToast());
        // The stub server keeps each received consumer under its id, which is "42" in the fixture.
        JSONObject stored = server.consumers.get("42");
        assertEquals("Ravi", stored.getString("first_name"));
        assertEquals("59", stored.getString("state_id"));
        assertEquals("1", stored.getString("brand_id"));
        assertEquals("1", stored.getString("comment"));
        // After a successful save the edit screen is popped, and the view shows the edited values.
        assertEquals(Arrays.asList("Ravi Patel", "Kerala", "Aqua Pure", "Interested"),
                texts(R.id.textViewCoName, R.id.textViewCoState, R.id.textViewCoBrand, R.id.textViewCoComment));
    }

    @Test
    public void consumerWithoutIdIsRefusedAndTheEditStays() throws Exception {
        startServer();
        Consumer c = consumer();
        c.getConsumer().setId("");
        launch(c, Intent.ACTION_EDIT);
        saveAndWaitForToast();

        // This text comes from the stub server's reply message, which the toast shows when the
        // status is not success.
        assertEquals("The consumer has no id.", ShadowToast.getTextOfLatestToast());
        // popBackStack runs only on success, so the edit screen and its save button remain.
        assertNotNull(activity.findViewById(R.id.buttonCoSave));
    }

    @Test
    public void saveOfflineStoresTheRowAndReplacesIt() {
        // Offline, the save goes to the local table instead of the server.
        goOffline();
        launch(consumer(), Intent.ACTION_EDIT);
        aq.id(R.id.editTextCoFirstName).text("Ravi");
        aq.id(R.id.buttonCoSave).click();
        aq.id(R.id.editTextCoLastName).text("Shah");
        aq.id(R.id.buttonCoSave).click();

        // Two saves under id 42 leave a single row, and group_concat over it gives "42 Ravi Shah
        // 60", where 60 is the fixture's state id.
        assertEquals("42 Ravi Shah 60", query("SELECT group_concat(id || ' ' || first_name || ' ' || last_name || ' ' || state_id) FROM consumer"));

        // Clicking the positive button of the latest dialog the save showed leaves the edit
        // screen, and the view then shows the edited name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(activity.findViewById(R.id.buttonCoSave));
        assertEquals("Ravi Shah", text(R.id.textViewCoName));
    }

    @Test
    public void photoFromGalleryThenCameraIsShownAndSaved() throws Exception {
        startServer();
        launch(consumer(), Intent.ACTION_EDIT);
        File picked = pngFile("gallery.png");
        // Item 1 is the gallery; its result carries a file URI, whose bytes must reach the new
        // file unchanged.
        String galleryPath = pickPhoto(1, Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(picked)));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(galleryPath).toPath()));

        // An 8 by 8 bitmap in the "data" extra stands in for what the camera returns.
        Intent camera = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        String cameraPath = pickPhoto(0, MediaStore.ACTION_IMAGE_CAPTURE, camera);
        saveAndWaitForToast();
        // The server receives the camera file, the last one picked, not the gallery file.
        assertArrayEquals(Files.readAllBytes(new File(cameraPath).toPath()), server.photos.get("42"));
    }

    @Test
    public void locationFillsLatitudeAndLongitude() {
        // The location permission is granted before launch so that the edit screen can start its
        // location request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch(consumer(), Intent.ACTION_EDIT);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.97);
        location.setLongitude(77.59);
        // The simulated fix is expected to fill the fields with 12.97 and 77.59.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();

        // With no fix the callback gets null and the fields stay.
        ((ConsumerEditFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .locationCB(null, null, null);
        assertEquals("12.97", text(R.id.editTextCoLatitude));
        assertEquals("77.59", text(R.id.editTextCoLongitude));
    }

    /**
     * This fixture's values are the expected texts in the tests: id 42, comment "2", brand id 3
     * and state 60 "Maharashtra".
     */
    private static Consumer consumer() {
        Consumer c = new Consumer();
        c.getConsumer().setId("42");
        c.getConsumer().setFirst_name("Asha");
        c.getConsumer().setLast_name("Patel");
        c.getConsumer().setEmail("asha@example.com");
        c.getConsumer().setPhone("9876543210");
        c.getConsumer().setAddress("12 Market Road");
        c.getConsumer().setQuantity("25");
        c.getConsumer().setComment("2");
        c.getConsumer().setLatitude("19.07");
        c.getConsumer().setLongitude("-72.87");
        c.getConsumer().setDescription("Corner shop");
        c.getConsumer().setView_details(true);
        c.getBrand().setId("3");
        c.getState().setId("60");
        c.getState().setState("Maharashtra");
        return c;
    }

    /**
     * setup() runs the whole start of the lifecycle, so the screens are ready and filled when
     * launch returns.
     */
    private void launch(Consumer consumer, String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(action).putExtra("CONSUMER", consumer);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        aq = new AQuery(activity);
    }

    /**
     * The stub's port replaces the host part of the shared singleton's URL, so saves made after
     * this call reach the stub.
     */
    private void startServer() throws Exception {
        server = new Y3StubServer(0);
        AppManager.getInstance().URL_UPDATE_CONSUMER = "http://localhost:" + server.getPort() + Y3StubServer.UPDATE_CONSUMER_PATH;
    }

    /**
     * With no active network, AppManager.isOnline returns false, which sends saves to the local
     * database.
     */
    private static void goOffline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /**
     * The value is committed synchronously, so a launch right after this call already sees it.
     */
    private static void setGrade(int grade) {
        RuntimeEnvironment.getApplication().getSharedPreferences("BGGeoCollector", Context.MODE_PRIVATE)
                .edit().putInt("grade", grade).commit();
    }

    /**
     * This runs the tasks waiting on the main looper, such as the Handler message a dialog pick
     * sends.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * It polls up to 200 times with 50 ms sleeps, about 10 seconds in all, and returns quietly on
     * timeout, so callers still assert afterwards.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            idle();
            Thread.sleep(50);
        }
    }

    private String text(int viewId) {
        return aq.id(viewId).getText().toString();
    }

    private List<String> texts(int... viewIds) {
        List<String> texts = new ArrayList<>();
        for (int viewId : viewIds) {
            texts.add(text(viewId));
        }
        return texts;
    }

    /** Clicks a button, then the item at index in the list dialog that it opens. */
    private void pick(int buttonId, int index) {
        aq.id(buttonId).click();
        // The item click sends a Handler message, and only the idle below delivers it to the
        // screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /**
     * Item 0 is Camera and item 1 is Gallery; the method returns the path that the image view is
     * tagged with.
     */
    private String pickPhoto(int item, String expectedAction, Intent result) {
        pick(R.id.buttonCoSelectPhoto, item);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(expectedAction, started.getAction());
        // The result goes back to the screen that started the request, which writes the file and
        // fills the image view.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        ImageView photo = aq.id(R.id.imageViewCoPhoto).getImageView();
        assertNotNull(photo.getDrawable());
        return (String) photo.getTag();
    }

    private void saveAndWaitForToast() throws Exception {
        aq.id(R.id.buttonCoSave).click();
        // Any toast ends the wait, whether it reports success or failure.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    /** Saves with one field set to bad, expects that field's message, then puts the field back. */
    private void assertRefused(int viewId, String bad, String message) {
        // The current text is read first so that it can be restored, leaving one bad field per
        // check.
        String good = text(viewId);
        aq.id(viewId).text(bad);
        aq.id(R.id.buttonCoSave).click();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        aq.id(viewId).text(good);
    }

    private static File pngFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // This writes a real 8 by 8 PNG, so both the decoding and the byte comparisons have valid
        // image data.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static String query(String sql) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath(Y3QueryDataSource.DATABASE_NAME).getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        // stringForQuery returns the first column of the first row as text.
        String answer = DatabaseUtils.stringForQuery(db, sql, null);
        db.close();
        return answer;
    }
}
