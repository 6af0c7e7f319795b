/*
 * Lets the user replace the stored GPS coordinates of one object. The factory packs the object id
 * and its old latitude and longitude into the fragment arguments. onCreateView shows the old
 * values in their own fields and pre-fills the new fields from the last known location. A shared
 * TextWatcher clamps typed values to the valid ranges. The send button validates the input, checks
 * connectivity and asks for confirmation. It then runs
 * ContentProvider.requestChangeObjectCoordinate on a SimpleAsyncTask and navigates back when the
 * server answers "OK".
 */
package ru.torledex.rszone.fragments;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ru.torledex.rszone.App;
import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class KDEObjectSettingsFragment extends Fragment {
    /**
     * Tag used when logging an exception thrown while handling the server answer.
     */
    public String TAG = "KDEObjectSettingsFrag";
    private View mView;

    /**
     * Editable fields for the new coordinates; both share coordinatesValidator, which tells them
     * apart by comparing the Editable instance.
     */
    EditText mEditCoordinateLatitude, mEditCoordinateLongitude;
    /**
     * Copied from the arguments in onCreateView; mIDObject identifies the object in the change
     * request, and the two GPS strings are only displayed as the old values.
     */
    String mIDObject;
    String mGPS_N;
    String mGPS_E;

    /**
     * The keys "iDObject", "GPS_N" and "GPS_E" must match the ones onCreateView looks up, or the
     * matching field stays null.
     */
    public static KDEObjectSettingsFragment newInstance(String iDObject, String GPS_N, String GPS_E) {

        KDEObjectSettingsFragment fragment = new KDEObjectSettingsFragment();

        Bundle args = new Bundle();
        args.putString("iDObject", iDObject);
        args.putString("GPS_N", GPS_N);
        args.putString("GPS_E", GPS_E);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called, so the tool, filter and search
        // items would stay visible.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        try {
            // The title is set on every resume; a missing action bar surfaces as a
            // NullPointerException, which is logged instead of crashing.
            Helper.getSupportActionBar(getActivity()).setTitle("Смена координат у объекта");
        } catch (NullPointerException ex) {
            Helper.logException(ex);
        }
        super.onResume();
        // Runs after super.onResume on every return to the foreground, not only on first creation.
        App.enableLocationManager(this.getActivity());

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Relies on the activity's menu already containing these three items; they are hidden only
        // while this fragment contributes to the menu.
        menu.findItem(R.id.main_menu_tool).setVisible(false);
        menu.findItem(R.id.main_menu_filter).setVisible(false);
        menu.findItem(R.id.main_menu_search).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached, so returning from the back stack reuses it and keeps the
        // user's edits; arguments and the last location are read only on the first pass.
        if (mView == null) {

            mView = inflater.inflate(R.layout.fragment_kdeobject_settings, container, false);


            mEditCoordinateLatitude = mView.findViewById(R.id.fragment_kdeobject_settings_coordinates_latitude);
            mEditCoordinateLatitude.addTextChangedListener(coordinatesValidator);
            mEditCoordinateLongitude = mView.findViewById(R.id.fragment_kdeobject_settings_coordinates_longitude);
            mEditCoordinateLongitude.addTextChangedListener(coordinatesValidator);

            // Each argument is read only when present, so a missing key leaves the field null
            // instead of overwriting it.
            if (getArguments() != null && getArguments().containsKey("iDObject"))
                mIDObject = getArguments().getString("iDObject");

            if (getArguments() != null && getArguments().containsKey("GPS_N"))
                mGPS_N = getArguments().getString("GPS_N");

            if (getArguments() != null && getArguments().containsKey("GPS_E"))
                mGPS_E = getArguments().getString("GPS_E");

            Log.e("test",mIDObject + " " + mGPS_N + " " + mGPS_E);

            // When no old value was passed, the old-coordinate field is left as the layout defines
            // it.
            if (mGPS_N != null) {
                EditText mEditCoordinateLatitudeOLD = mView.findViewById(R.id.fragment_kdeobject_settings_coordinates_latitude_old);
                mEditCoordinateLatitudeOLD.setText(mGPS_N);
            }

            if (mGPS_E != null) {
                EditText mEditCoordinateLongitudeOLD = mView.findViewById(R.id.fragment_kdeobject_settings_coordinates_longitude_old);
                mEditCoordinateLongitudeOLD.setText(mGPS_E);
            }

            // If no location is known yet, the new fields stay empty and the send button rejects
            // them; setText also runs the validator.
            Location location  = App.getLastLocation();
            if (location != null ){
                mEditCoordinateLatitude.setText(String.valueOf(location.getLatitude()));
                mEditCoordinateLongitude.setText(String.valueOf(location.getLongitude()));

            }

            Button sendButton = (Button) mView.findViewById(R.id.fragment_kdeobject_settings_send_button);

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the exact text "0" or an empty string is rejected here; ranges are
                    // already enforced while typing by coordinatesValidator.
                    if (mEditCoordinateLatitude.getText().toString().equals("0") ||
                            mEditCoordinateLatitude.getText().toString().equals("") ||
                            mEditCoordinateLongitude.getText().toString().equals("0") ||
                            mEditCoordinateLongitude.getText().toString().equals("")) {
                        Toast.makeText(getActivity(), "Неверные координаты", Toast.LENGTH_SHORT).show();

                    } else {
                        // Connectivity is checked before showing the dialog and again on confirm,
                        // because it may change while the dialog is open.
                        if (HttpHelper.isOnline()) {
                            // The dialog is built on the main context from RunningParams with the
                            // app dialog theme, not on this fragment's activity.
                            AlertDialog.Builder builder = new AlertDialog.Builder(RunningParams.getMainContext(), R.style.GWDDialogTheme);

                            builder.setTitle("Подтверждение изменения координат");
                            // The message echoes the values exactly as typed, so the user confirms
                            // what will be sent.
                            builder.setMessage("У объекта будут новые координаты: \n \n Широта: " + mEditCoordinateLatitude.getText().toString() + "\n" +
                                    " Долгота: " + mEditCoordinateLongitude.getText().toString());

                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (HttpHelper.isOnline()) {
                                        new SimpleAsyncTask(KDEObjectSettingsFragment.this.getContext(), true) {
                                            String request;
                                            String id;
                                            boolean success = false;

                                            @Override
                                            protected void asyncWork() {
                                                try {
                                                    // The text is read again here, so the request
                                                    // carries the field contents at the moment the task
                                                    // runs. If the call throws, request stays null.
                                                    request = ContentProvider.requestChangeObjectCoordinate(mIDObject,
                                                            mEditCoordinateLatitude.getText().toString(),
                                                            mEditCoordinateLongitude.getText().toString()
                                                    );
                                                } catch (Exception ex) {
                                                    Helper.logException(ex);
                                                }
                                            }

                                            @Override
                                            protected void doOnPreExecute() {
                                            }

                                            @Override
                                            protected void doOnPostExecute() {
                                                try {
                                                    // Any answer other than "OK" is treated as an error
                                                    // text and shown to the user. A null request throws
                                                    // here and is only logged by the catch below.
                                                    if (!request.equals("OK")) {
                                                        Toast.makeText(KDEObjectSettingsFragment.this.getActivity(), request, Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(RunningParams.getMainContext(), "Координаты объекта изменены", Toast.LENGTH_SHORT).show();

                                                        // On success the fragment leaves itself through the
                                                        // activity's back handling, returning to the
                                                        // previous screen.
                                                        getActivity().onBackPressed();
                                                    }
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Exception "+e);
                                                }
                                            }
                                        }.execute();
                                    } else {
                                        Toast.makeText(RunningParams.getMainContext(), "Для изменения координат необходимо интернет-соединение. Пожалуйста, подключите устройство к интернету.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            // The negative button does nothing beyond the dialog's default
                            // dismissal.
                            builder.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        } else {
                            Toast.makeText(RunningParams.getMainContext(), "Для изменения координат необходимо интернет-соединение. Пожалуйста, подключите устройство к интернету.", Toast.LENGTH_LONG).show();

                        }
                    }
                }
            });
        }
        return mView;
    }

    /**
     * Shared by both coordinate fields: latitude is limited to ±90, longitude to ±180.
     */
    private final TextWatcher coordinatesValidator = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Partial input such as "", "-" or "." fails to parse; the empty catch ignores it
                // so the user can keep typing.
                double coordinateDbl = Double.parseDouble(s.toString());
                // Values beyond the limit are clamped, e.g. a longitude of 200.5 becomes "180" and
                // a latitude of -95 becomes "-90".
                final int limit = s == mEditCoordinateLatitude.getText() ? 90 : 180;
                // Replacing the text fires afterTextChanged again, but the inserted limit is
                // within range, so the second pass changes nothing and the recursion stops.
                if (Math.abs(coordinateDbl) > limit) {
                    s.clear();
                    s.insert(0, (coordinateDbl > 0 ? "" : "-") + limit);
                }
            } catch (Exception exception) {
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The home (up) arrow acts as a back press; other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
