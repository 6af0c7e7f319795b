/*
 * Shows one object's details: its name, client, address, square, direction, coordinates, village,
 * district and a count of attached files, with links to a map, the file list, messages and check
 * lists, and an object settings screen. The static kdeObject must be set before the view is
 * created. onCreateView binds the views, fills them from the local store through updateView, then
 * starts a background fetch and calls updateView again when it finishes. updateView also parses
 * the coordinate text into mLatitude and mLongitude, which the map click and the settings menu
 * item read. Later screens get their data through static fields or setters before the fragment
 * transaction commits.
 */
package ru.torledex.rszone.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.torledex.rszone.App;
import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.VerticalScrollview;
import ru.torledex.rszone.data.KDE;
import ru.torledex.rszone.data.ObjectInfo;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class KDEObjectFragment extends Fragment {

    /**
     * Static, so it is set from outside before this fragment is shown and is shared by every
     * instance. onCreateView, updateView and the settings menu item all read its id.
     */
    public static KDE kdeObject;
    ObjectInfo objectInfo;
    AsyncTask task;
    public String TAG = "KDEObjectFragment";
    TextView txtClient,
            txtAddress,
            txtObject,
            txtSquare,
            txtCoordinate,
            txtVillage,
            txtDirection,
            txtDistrict,
            attachFiles;
    RelativeLayout coordinateLayout;
    VerticalScrollview scrollview;
    MenuItem changeCoordinateItemMenu;
    /**
     * Last parsed coordinates, 0.0 until a parse succeeds. updateView and the map click write
     * them, and the settings menu item reads them.
     */
    double mLatitude;
    double mLongitude;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the system does not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
        App.enableLocationManager(getActivity());
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume ");
        // The title is set on every resume, so it is shown again when the user returns to this
        // screen from one pushed over it.
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.list_objects));
        super.onResume();
        App.enableLocationManager(getActivity());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The activity's shared menu is adjusted for this screen: tool and search are hidden, and
        // the filter item is shown with a settings icon and acts as the edit-object action handled
        // in onOptionsItemSelected.
        menu.findItem(R.id.main_menu_tool).setVisible(false);
        menu.findItem(R.id.main_menu_filter).setVisible(true);
        changeCoordinateItemMenu = menu.findItem(R.id.main_menu_filter).setIcon(R.drawable.ic_settings_white_24dp);
        menu.findItem(R.id.main_menu_search).setVisible(false);

    }

    /**
     * Reloads objectInfo from getObjectInfoDB on each call, so the call made after the background
     * task shows whatever the store holds then. It must only run after onCreateView has bound the
     * text views.
     */
    void updateView(){
        // Every field is shown, with a placeholder text when it is empty, and the file count is
        // written. The coordinate parsing below runs on whatever txtCoordinate holds.
        objectInfo = ContentProvider.getObjectInfoDB(kdeObject.getId());
                // The length thresholds differ by field: the address needs more than two
                // characters, the square at least one, and the other fields more than one. Shorter
                // values show a placeholder.
                if (objectInfo.getAddress().length()>2){
                    txtAddress.setText(objectInfo.getAddress());
                } else txtAddress.setText("не указан");

                // An empty square gets its placeholder text.
                if (objectInfo.getSquare().length()>0) {
                    txtSquare.setText(objectInfo.getSquare());
                } else txtSquare.setText("не указана");

                if (objectInfo.getDirection().length()>1) {
                    txtDirection.setText(objectInfo.getDirection());
                } else txtDirection.setText("не указано");

                if (objectInfo.getCoordinates().length()>1) {
                    txtCoordinate.setText(objectInfo.getCoordinates());
                } else txtCoordinate.setText("не указаны");

                if (objectInfo.getVillage().length()>1) {
                    txtVillage.setText(objectInfo.getVillage());
                } else txtVillage.setText("не указан");

                if (objectInfo.getDistrict().length()>1) {
                    txtDistrict.setText(objectInfo.getDistrict());
                } else txtDistrict.setText("не указан");

                // The number in brackets is the size of the file link list; for example, three
                // links give the label followed by " (3)".
                attachFiles.setText(getString(R.string.attaches_project_files) + " (" + objectInfo.getFileLinks().size() + ")");
        try {
            // The text is read back from the view. When a placeholder was written it fails to
            // parse, the exception is only logged, and mLatitude and mLongitude keep their earlier
            // values.
            String tmpCoordinate = txtCoordinate.getText().toString();
            if (!tmpCoordinate.equals("")) {
                // Commas become decimal points and a single space separates the two numbers, so
                // "55,75 37,61" gives latitude 55.75 and longitude 37.61.
                String[] coordinates = tmpCoordinate.replace(",", ".").split(" ");
                mLatitude = Double.parseDouble(coordinates[0]);
                mLongitude = Double.parseDouble(coordinates[1]);
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.kde_object_fragment, container, false);

        // Every view must be bound before updateView runs, since updateView writes into them.
        scrollview = (VerticalScrollview) rootView.findViewById(R.id.scroll);

        txtClient = (TextView) rootView.findViewById(R.id.kde_object_client);
        txtObject = (TextView) rootView.findViewById(R.id.kde_object_object);
        txtAddress = (TextView) rootView.findViewById(R.id.kde_object_address);
        txtSquare = (TextView) rootView.findViewById(R.id.kde_object_square);
        txtDirection = (TextView) rootView.findViewById(R.id.kde_object_direction);
        txtCoordinate = (TextView) rootView.findViewById(R.id.kde_object_coordinate);
        txtVillage = (TextView) rootView.findViewById(R.id.kde_object_village);
        txtDistrict = (TextView) rootView.findViewById(R.id.kde_object_district);
        coordinateLayout = (RelativeLayout) rootView.findViewById(R.id.kde_object_fragment_coordinate_layout);
        attachFiles = (TextView) rootView.findViewById(R.id.kde_objects_files);

        TextView objectName = (TextView) rootView.findViewById(R.id.kde_object_name);
        objectName.setText(kdeObject.getName());
        // The client name comes from the shared running parameters, not from objectInfo.
        txtClient.setText(RunningParams.clientName);
        updateView();
        // The object's messages and check lists come only from the server (GetObjectInfo), which
        // stores them with the object; the screen is then filled again.
        task = new SimpleAsyncTask(getContext(), false) {
            @Override
            protected void asyncWork() {
                try {
                    // Errors from the fetch are logged and swallowed, so the refresh after
                    // execution still runs and shows the locally stored data.
                    ContentProvider.getObjectInfo(kdeObject.getId());
                } catch (Exception e) {
                    Helper.logException(e);
                }
            }

            @Override
            protected void doOnPostExecute() {
                // getString in updateView needs the fragment to be attached, so the refresh is
                // skipped if the user left the screen before the fetch ended.
                if (isAdded()) updateView();
            }
        }.execute();

        coordinateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //открытие карты с местоположением
                String tmpCoordinate = txtCoordinate.getText().toString();
                // The text is parsed again here, separately from updateView. A failed parse resets
                // both values to 0.0, which the check below treats as missing coordinates.
                if (!tmpCoordinate.equals("")) {
                    String[] coordinates = tmpCoordinate.replace(",", ".").split(" ");
                    try {
                        mLatitude = Double.parseDouble(coordinates[0]);
                        mLongitude = Double.parseDouble(coordinates[1]);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                        // текст не является координатами, считаем их не указанными
                        mLatitude = 0.0;
                        mLongitude = 0.0;
                    }

                    // An axis equal to exactly 0.0 counts as missing. The non-short-circuit &
                    // evaluates both sides but gives the same result as &&.
                    if (mLatitude != 0.0 & mLongitude != 0.0) {
                        // The geo URI puts the point in the query, e.g. geo:0,0?q=55.75,37.61, so
                        // map apps search for that position.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=" + mLatitude + "," + mLongitude));
                        Intent chooser = Intent.createChooser(intent, "Выберете приложение");

                        // The plain intent is resolved, not the chooser. If no app can handle it,
                        // a toast is shown instead of starting the chooser.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            try {
                                startActivity(chooser);
                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), "Google карты не найдены. Для построения маршрута необходимо установить Google Maps.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Google карты не найдены. Для построения маршрута необходимо установить Google Maps.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Не указаны координаты объекта. Построение маршрута невозможно. Укажите координаты в 1с. Обратитесь к главному менеджеру.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Не указаны координаты объекта. Построение маршрута невозможно. Укажите координаты в 1с. Обратитесь к главному менеджеру.", Toast.LENGTH_LONG).show();
                }
            }
        });

        attachFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // objectInfo is whatever updateView loaded last, so the count can change after the
                // background refresh.
                if (objectInfo.getFileLinks().size()>0) {
                    DocsObjectListFragment fragment = new DocsObjectListFragment();
                    // The list is handed over through a static field, which is set before the
                    // transaction commits so it is in place before the new fragment runs.
                    DocsObjectListFragment.list = objectInfo.getFileLinks();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.containerView, fragment, "DocsObjectListFragment")
                            .addToBackStack("DocsObjectListFragment")
                            .commit();
                }else
                 Toast.makeText(getActivity(), getResources().getString(R.string.list_empty), Toast.LENGTH_SHORT).show();
            }
        });

        // One listener serves both buttons and branches on the id of the clicked view.
        View.OnClickListener openDocuments = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KDECheckListfragment fragment = new KDECheckListfragment();
                // The messages button passes type 0 with the message ids. Any other view, here the
                // check lists button, passes type 2 with the check list ids.
                if (v.getId() == R.id.kde_object_messages) fragment.setType(0, objectInfo.getListMessagesIDs());
                else fragment.setType(2, objectInfo.getListCheckIDs());
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.containerView, fragment, "KDECheckListfragment")
                        .addToBackStack("KDECheckListfragment")
                        .commit();
            }
        };
        rootView.findViewById(R.id.kde_object_messages).setOnClickListener(openDocuments);
        rootView.findViewById(R.id.kde_object_check_lists).setOnClickListener(openDocuments);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home is handled as a back press through the activity.
                getActivity().onBackPressed();
                break;

            case R.id.main_menu_filter:// изменить объект
                // Latitude (GPS_N) is passed before longitude (GPS_E), in the order newInstance
                // takes them. Both come from the last successful parse, or are 0.0 if none succeeded.
                KDEObjectSettingsFragment objectSettingsFragment = KDEObjectSettingsFragment.newInstance(kdeObject.getId(),String.valueOf(mLatitude),String.valueOf(mLongitude));
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.containerView, objectSettingsFragment, "KDEObjectSettingsFragment")
                        .addToBackStack("KDEObjectSettingsFragment")
                        .commit();
                break;
            default:
                // Items not handled here fall back to the default handling, and its result is
                // returned.
                found = super.onOptionsItemSelected(item);
                break;
        }
        return found;
    }

}
