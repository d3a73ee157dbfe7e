/*
 * Shows a stored consumer's details in an editable form and saves the edits either to the server
 * or, when offline, to the local database. onCreate takes the Consumer from the "CONSUMER"
 * argument. onCreateView inflates the layout, and initUI fills the fields, starts a one-shot
 * location lookup and wires the buttons. The state, brand and comment buttons open selection
 * dialogs whose picks come back through UIHandler, which updates states_id, brand_id and comment.
 * The save button runs isValidated and then updateConsumer, which copies the form and those ids
 * into the Consumer before sending or storing it.
 */
package com.selderel.y3distribution_sd.fragments.consumer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.LocationAjaxCallback;
import com.selderel.y3distribution_sd.AppManager;
import com.selderel.y3distribution_sd.R;
import com.selderel.y3distribution_sd.SendDataToServerAsyncTask;
import com.selderel.y3distribution_sd.database.Y3QueryDataSource;
import com.selderel.y3distribution_sd.entities.consumer.Consumer;
import com.selderel.y3distribution_sd.entities.settings.Brands;
import com.selderel.y3distribution_sd.entities.settings.States;
import com.selderel.y3distribution_sd.fragments.SuperFragment;
import com.selderel.y3distribution_sd.utils.AppConstant;
import com.selderel.y3distribution_sd.utils.PickImageByCameraOrGallery;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment responsible for consumer edit screen.
 *
 */
public class ConsumerEditFragment extends SuperFragment {

    /**
     * Entity being edited; initUI reads it to fill the form, and updateConsumer writes the form
     * back into this same object before serialising it.
     */
    Consumer consumer;
    /**
     * Request codes passed to showSelectionAlertDialog and read back from msg.arg1 in UIHandler,
     * so the three values must stay distinct.
     */
    public static final int FLAG_SELECT_STATE = 101;
    public static final int FLAG_SELECT_BRAND = 102;
    public static final int FLAG_SELECT_COMMENT = 103;
    /**
     * Read from preferences in initUI and 0 when the preference is missing; a grade above 2 lets
     * isValidated skip the state check.
     */
    int userGrade = 0;

    View rootView;
    AQuery aq;
    UIHandler uiHandler;
    boolean[] selectedAssignToOptions;
    /**
     * Brand and comment ids kept as strings; "0" stays until initUI finds a non-empty stored id or
     * the user picks from a dialog.
     */
    String brand_id = "0";
    String comment = "0";
    /**
     * Set in initUI from the consumer's state, changed by a state pick, and copied into the state
     * entity on save.
     */
    String states_id;

    /**
     * Created in initUI and used both to start picking and to handle the activity result, so
     * onActivityResult relies on initUI having run.
     */
    PickImageByCameraOrGallery PickImageByCameraOrGalleryObj;

    public ConsumerEditFragment() {

    }

    /**
     * Posts the assignment to the UI thread, so consumer may change after this returns; views
     * already filled by initUI are not refreshed here.
     */
    public void setUIArguments(final Bundle args) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                consumer = args.getParcelable("CONSUMER");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with a "CONSUMER" parcelable argument, because initUI
        // dereferences consumer without a null check.
        consumer = getArguments().getParcelable("CONSUMER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.consumer_edit_fragment, container, false);
        // Created on the UI thread so the selection dialogs can post the user's picks back to it.
        uiHandler = new UIHandler();
        aq = new AQuery(rootView);
        initUI();
        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the picker together with the photo view, which the picker updates.
        PickImageByCameraOrGalleryObj.onActivityResult(requestCode, resultCode, data, aq.id(R.id.imageViewCoPhoto).getImageView());
    }

    /**
     * initialize UI elements.
     */
    private void initUI() {

        // Started before the stored coordinates are written into the fields; a non-null fix
        // arriving later makes locationCB overwrite them, including anything typed in the
        // meantime.
        addLatLong();

        // Preferences named "BGGeoCollector" hold the signed-in user's grade and a JSON user
        // object.
        SharedPreferences sp = getActivity().getSharedPreferences("BGGeoCollector", Context.MODE_PRIVATE);
        userGrade = sp.getInt("grade", 0);
        String user_object = sp.getString("user_object", "{}");

        try {
            // If "user_object" is missing, the JSON constructor gets "{}", which has no "state_id".
            states_id = new JSONObject(user_object).getString("state_id");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        aq.id(R.id.editTextCoFirstName).text(consumer.getConsumer().getFirst_name());
        aq.id(R.id.editTextCoLastName).text(consumer.getConsumer().getLast_name());
        aq.id(R.id.editTextCoEmail).text(consumer.getConsumer().getEmail());
        aq.id(R.id.editTextCoPhone).text(consumer.getConsumer().getPhone());
        aq.id(R.id.editTextCoAddress).text(consumer.getConsumer().getAddress());
        aq.id(R.id.editTextquantity).text(consumer.getConsumer().getQuantity());

        states_id = consumer.getConsumer().getState_id();

        // The value states_id keeps is the consumer's state entity id, which replaces both the
        // preference value and the consumer record's state_id.
        states_id = consumer.getState().getId();
        // An empty state name leaves the button with its existing text.
        if (!"".equals(consumer.getState().getState())) {
            aq.id(R.id.buttonCoState).text(consumer.getState().getState());
        }

        if (!"".equals(consumer.getBrand().getId())) {
            brand_id = consumer.getBrand().getId();

            // Brand ids are 1-based indexes into getBrandsNames, so id 3 shows brandNames[2]. When
            // no brands are available, the empty array puts every id out of range and the button
            // keeps its text.
            int brandID = Integer.parseInt(brand_id);
            Brands brand = AppManager.getInstance().getBrands(aq);
            String[] brandNames = brand != null ? brand.getBrandsNames() : new String[0];
            if (brandID >= 1 && brandID <= brandNames.length) {
                aq.id(R.id.buttonCoBrand).text(brandNames[brandID - 1]);
            }
        }
        if (!"".equals(consumer.getConsumer().getComment())) {
            comment = consumer.getConsumer().getComment();
            // Comment ids use the same 1-based scheme against AppManager.comments, matching the +1
            // applied in UIHandler.
            int commentID = Integer.parseInt(comment);

            String commentNames[] = AppManager.comments;
            if (commentID >= 1 && commentID <= commentNames.length) {
                aq.id(R.id.Buttoncomment).text(commentNames[commentID - 1]);
            }
        }

        aq.id(R.id.editTextCoLatitude).text(consumer.getConsumer().getLatitude());
        aq.id(R.id.editTextCoLongitude).text(consumer.getConsumer().getLongitude());
        aq.id(R.id.editTextCoDescription).text(consumer.getConsumer().getDescription());
        aq.id(R.id.checkBoxIsDisplayConsDetail).checked(consumer.getConsumer().getView_details());

        if (consumer.getConsumer().getImage_path() != null && consumer.getConsumer().getImage_path().length() > 0) {
            // Loads the image with memory and file caching, sized to the view's current width.
            aq.id(R.id.imageViewCoPhoto).image(consumer.getConsumer().getImage_path(), true, true,
                    aq.id(R.id.imageViewCoPhoto).getImageView().getWidth(), 0);
        }

        PickImageByCameraOrGalleryObj = new PickImageByCameraOrGallery(this);
        // The picker launches a camera or gallery activity whose result comes back through
        // onActivityResult.
        aq.id(R.id.buttonCoSelectPhoto).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickImageByCameraOrGalleryObj.pickImage();
            }
        });

        aq.id(R.id.buttonCoState).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog opens only when state names exist; otherwise a toast asks for a
                // state.
                boolean isStateSelectionAvailable = false;
                States state = AppManager.getInstance().getStates(aq);
                if (state != null) {
                    String[] _states = state.getStatesNameArr();
                    if (_states.length > 0) {
                        isStateSelectionAvailable = true;
                        AppManager.getInstance().showSelectionAlertDialog(getActivity(), uiHandler, FLAG_SELECT_STATE, _states);
                    }
                }
                if (!isStateSelectionAvailable) {
                    Toast.makeText(getActivity(), getString(R.string.state_req_mess), Toast.LENGTH_SHORT).show();
                }

            }
        });

        aq.id(R.id.Buttoncomment).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no comment names, a toast is shown instead of the dialog.
                String _comment[] = AppManager.comments;
                if (_comment.length > 0) {
                    AppManager.getInstance().showSelectionAlertDialog(getActivity(), uiHandler, FLAG_SELECT_COMMENT, _comment);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.Comment), Toast.LENGTH_SHORT).show();
                }
            }
        });

        aq.id(R.id.buttonCoBrand).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isBrandAvailable = false;
                Brands brand = AppManager.getInstance().getBrands(aq);
                if (brand != null) {
                    String[] brands = brand.getBrandsNames();
                    if (brands.length > 0) {
                        isBrandAvailable = true;
                        AppManager.getInstance().showSelectionAlertDialog(getActivity(), uiHandler, FLAG_SELECT_BRAND, brands);
                    }
                }
                if (!isBrandAvailable) {
                    Toast.makeText(getActivity(), getString(R.string.select_brand), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Saving validates first, and nothing is stored if any check fails.
        aq.id(R.id.buttonCoSave).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateConsumer();
            }
        });
    }

    /**
     * validate data.
     *
     * @return true if all fields are valid
     */
    private boolean isValidated() {
        // Checks run in order and stop at the first failure, which shows its toast and returns
        // false. First name, last name and address must be non-empty and must not start with a
        // space, so "  Ann" fails while "Ann " passes.
        if (aq.id(R.id.editTextCoFirstName).getEditText().getText().toString().length() > 0
                && !aq.id(R.id.editTextCoFirstName).getEditText().getText().toString().startsWith(" ")) {

        } else {
            Toast.makeText(getActivity(), getString(R.string.please_enter_fname), Toast.LENGTH_SHORT).show();

            return false;
        }
        if (aq.id(R.id.editTextCoLastName).getEditText().getText().toString().length() > 0
                && !aq.id(R.id.editTextCoLastName).getEditText().getText().toString().startsWith(" ")) {

        } else {
            Toast.makeText(getActivity(), getString(R.string.please_enter_lname), Toast.LENGTH_SHORT).show();

            return false;
        }

        // Email is optional: an empty field passes, and only non-empty text is checked with
        // isValidEmailId.
        if (aq.id(R.id.editTextCoEmail).getEditText().getText().toString().length() > 0
                && !AppManager.getInstance().isValidEmailId(aq.id(R.id.editTextCoEmail).getEditText().getText().toString())) {
            Toast.makeText(getActivity(), getString(R.string.please_enter_email_id), Toast.LENGTH_SHORT).show();

            return false;
        }

        // The phone must have exactly the length given by the phonemaxlength string resource, pass
        // isValidNumber and not equal "0".
        if (aq.id(R.id.editTextCoPhone).getEditText().getText().toString().length() == Integer.parseInt(getString(R.string.phonemaxlength))
                && AppManager.getInstance().isValidNumber(aq.id(R.id.editTextCoPhone).getEditText().getText().toString())
                && !aq.id(R.id.editTextCoPhone).getEditText().getText().toString().equals("0")) {
        } else {
            Toast.makeText(getActivity(), getString(R.string.please_enter_phn_number), Toast.LENGTH_SHORT).show();

            return false;
        }

        if (aq.id(R.id.editTextCoAddress).getEditText().getText().toString().length() > 0
                && !aq.id(R.id.editTextCoAddress).getEditText().getText().toString().startsWith(" ")) {

        } else {
            Toast.makeText(getActivity(), getString(R.string.please_enter_address), Toast.LENGTH_SHORT).show();

            return false;
        }

        // Quantity is only checked for being non-empty.
        if (aq.id(R.id.editTextquantity).getEditText().getText().toString().length() > 0) {

        } else {
            Toast.makeText(getActivity(), getString(R.string.enter_quantity), Toast.LENGTH_SHORT).show();

            return false;
        }

        // A choice button counts as set when its text is non-empty and does not start with the
        // select string; the state and brand checks use the same test.
        if (aq.id(R.id.Buttoncomment).getButton().getText().toString().length() > 0
                && !aq.id(R.id.Buttoncomment).getButton().getText().toString().startsWith(getString(R.string.select))) {

        } else {
            Toast.makeText(getActivity(), getString(R.string.please_select_comment), Toast.LENGTH_SHORT).show();

            return false;
        }

        // && binds tighter than ||, so a user grade above 2 passes this check with no state
        // chosen: grade 3 passes even while the button text starts with the select string.
        if (aq.id(R.id.buttonCoState).getButton().getText().toString().length() > 0
                && !aq.id(R.id.buttonCoState).getButton().getText().toString().startsWith(getString(R.string.select)) || userGrade > 2) {

        } else {
            Toast.makeText(getActivity(), getString(R.string.pls_select_state), Toast.LENGTH_SHORT).show();

            return false;
        }

        String latitude = aq.id(R.id.editTextCoLatitude).getEditText().getText().toString();

        // Latitude and longitude must both be non-empty and pass isValidNumber.
        if (latitude.length() > 0 && AppManager.getInstance().isValidNumber(latitude)) {

        } else {
            Toast.makeText(getActivity(), "Please enter valid latitude.", Toast.LENGTH_SHORT).show();

            return false;
        }

        String longitude = aq.id(R.id.editTextCoLongitude).getEditText().getText().toString();

        if (longitude.length() > 0 && AppManager.getInstance().isValidNumber(longitude)) {

        } else {
            Toast.makeText(getActivity(), "Please enter valid longitude.", Toast.LENGTH_SHORT).show();

            return false;
        }

        if (aq.id(R.id.buttonCoBrand).getButton().getText().toString().length() > 0
                && !aq.id(R.id.buttonCoBrand).getButton().getText().toString().startsWith(getString(R.string.select))) {
        } else {
            Toast.makeText(getActivity(), getString(R.string.select_brand), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * This method is responsible for calling async thread for updating the consumer,
     * or storing the change locally when offline.
     */
    private void updateConsumer() {
        if (isValidated()) {

        } else {
            return;
        }
        // Reached only after validation; copies every form field and the ids picked through
        // UIHandler into the consumer before serialising it.
        consumer.getConsumer().setFirst_name(aq.id(R.id.editTextCoFirstName).getEditText().getText().toString());
        consumer.getConsumer().setLast_name(aq.id(R.id.editTextCoLastName).getEditText().getText().toString());
        consumer.getConsumer().setEmail(aq.id(R.id.editTextCoEmail).getEditText().getText().toString());
        consumer.getConsumer().setPhone(aq.id(R.id.editTextCoPhone).getEditText().getText().toString());

        consumer.getConsumer().setAddress(aq.id(R.id.editTextCoAddress).getEditText().getText().toString());
        consumer.getConsumer().setQuantity(aq.id(R.id.editTextquantity).getEditText().getText().toString());
        consumer.getConsumer().setComment(comment);
        consumer.getConsumer().setBrand_id(brand_id);
        consumer.getBrand().setId(brand_id);
        // The brand and state entities also take the button texts as their names, so they match
        // what the form showed.
        consumer.getBrand().setBrand(aq.id(R.id.buttonCoBrand).getButton().getText().toString());
        consumer.getState().setId(states_id);
        consumer.getState().setState(aq.id(R.id.buttonCoState).getButton().getText().toString());
        consumer.getConsumer().setLatitude(aq.id(R.id.editTextCoLatitude).getEditText().getText().toString());
        consumer.getConsumer().setLongitude(aq.id(R.id.editTextCoLongitude).getEditText().getText().toString());
        consumer.getConsumer().setDescription(aq.id(R.id.editTextCoDescription).getEditText().getText().toString());
        consumer.getConsumer().setView_details(aq.id(R.id.checkBoxIsDisplayConsDetail).getCheckBox().isChecked());

        // The JSON is built before the image path below is set on the consumer; the picked path
        // travels separately as imagePath.
        String json = consumer.createJson(aq, false);
        Log.d("MTK", "edit consumer=" + json);

        String imagePath = null;
        // A non-null tag on the photo view is taken as the path of a newly picked image; without a
        // tag, imagePath stays null.
        if (aq.id(R.id.imageViewCoPhoto).getImageView().getTag() != null) {
            imagePath = aq.id(R.id.imageViewCoPhoto).getImageView().getTag().toString();
            consumer.getConsumer().setImage_path(imagePath);
            Log.d("MTK", "user selected image path:" + imagePath);
        }

        // Online, the async task posts json and imagePath to URL_UPDATE_CONSUMER; offline, the
        // change is written to the local database under the consumer's id and confirmed with a
        // dialog.
        if(AppManager.isOnline(getActivity())){
            new SendDataToServerAsyncTask<>(getActivity(), json, imagePath,
                    AppManager.getInstance().URL_UPDATE_CONSUMER, getString(R.string.consumer_updated), true, null, null, -1, AppConstant.CONSUMER_EDIT_OPCODE).execute();
        }else{
            Y3QueryDataSource datasource = new Y3QueryDataSource(getActivity());
            // The data source is opened just for this update and closed right after it.
            datasource.open();
            datasource.updateConsumerData(consumer, consumer.getConsumer().getId());
            datasource.close();
            showEditDialog();
        }
    }

    /**
     * The dialog is not cancellable, so only OK dismisses it, and OK also pops the back stack to
     * leave the edit screen.
     */
    private void showEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.consumer_updated))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void addLatLong() {
        try {
            LocationAjaxCallback cb = new LocationAjaxCallback();
            // weakHandler calls the method named "locationCB" on this fragment by name, so that
            // string must match the callback method; the weak reference does not keep the fragment
            // alive.
            cb.weakHandler(this, "locationCB");
            cb.async(getActivity());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void locationCB(String url, Location location, AjaxStatus status) {

        // With no fix the location is null and the fields stay. The numbers are turned into plain
        // decimal strings.
        if (location == null) {
            return;
        }
        String uiLatitude = location.getLatitude() + "";
        String uiLongitude = location.getLongitude() + "";

        aq.id(R.id.editTextCoLatitude).text(uiLatitude);
        aq.id(R.id.editTextCoLongitude).text(uiLongitude);
    }

    /**
     * Handler for state, brand and comment selection dialogs.
     */
    public class UIHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // msg.arg1 carries the flag the dialog was opened with, msg.arg2 the zero-based index
            // picked and msg.obj the picked text.
            switch (msg.arg1) {

                case FLAG_SELECT_STATE:
                    String state = (String) msg.obj;
                    // The button text changes even when getStates returns null, in which case
                    // states_id keeps its previous value.
                    aq.id(R.id.buttonCoState).text(state);
                    States _state = AppManager.getInstance().getStates(aq);
                    if (_state != null) {
                        // state ids start at 57
                        states_id = String.valueOf(msg.arg2 + 57);
                    }
                    break;

                case FLAG_SELECT_BRAND:
                    String brand = (String) msg.obj;
                    aq.id(R.id.buttonCoBrand).text(brand);
                    Brands _brand = AppManager.getInstance().getBrands(aq);
                    if (_brand != null) {
                        // Index 0 becomes brand_id "1", matching the 1-based lookup in initUI.
                        brand_id = String.valueOf(msg.arg2 + 1);
                    }
                    break;
                case FLAG_SELECT_COMMENT:
                    String comment_name = (String) msg.obj;
                    aq.id(R.id.Buttoncomment).text(comment_name);
                    // Comment ids are set with no null check and use index plus one, so the third
                    // entry gives "3".
                    comment = String.valueOf(msg.arg2 + 1);
                    break;

                default:
                    break;
            }
        }

    }

}
