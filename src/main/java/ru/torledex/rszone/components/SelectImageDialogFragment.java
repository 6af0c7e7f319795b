/*
 * Offers a menu for taking a photo or picking files and hands every chosen Uri to an
 * OnImageSelectListener. The host fragment builds the dialog in its constructor, makes itself the
 * dialog's target and shows the dialog on first creation. The dialog starts camera and picker
 * activities through that target, so their results reach the host's onActivityResult, which passes
 * them back to the dialog. The dialog reads the result, takes read permission on picked content,
 * calls the listener once per Uri and dismisses itself. The static flags are read when the dialog
 * is built, so they must be set before the host is created.
 */
package ru.torledex.rszone.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.CustomCameraActivity;
import ru.torledex.rszone.activities.EditMessageActivity;
import ru.torledex.rszone.adapters.CustomAlertDialogAdapter;
import ru.torledex.rszone.data.Client;
import ru.torledex.rszone.fragments.FeedFragment;

public class SelectImageDialogFragment extends Fragment {

    private SelectImageDialog _selectImageDialog = null;

    /**
     * When true, the multi-photo item is left out of both menus. Being static, it applies to every
     * dialog built while it is set.
     */
    public static boolean singlePhoto = false;
    /**
     * When true, the menu gets a leading send-message item, so every photo item's position moves
     * up by one. Picking that item resets the flag.
     */
    public static boolean FeedFragmentAttach = false;
    public static boolean isAnketa = false;

    /**
     * Request code given with the target. Results are told apart by the codes of the launched
     * activities, not by this value.
     */
    private static final int REQUEST_CODE_SELF_CALL = -1;

    public SelectImageDialogFragment() { //---инициализаия основной диалоговой формы
        _selectImageDialog = new SelectImageDialog();
        // Launching through the target is what sends results to this host instead of to the
        // dialog.
        _selectImageDialog.setTargetFragment(this, REQUEST_CODE_SELF_CALL);//----результаты выбора возвращаются в этот фрагмент
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A host restored with its activity finds its dialog restored as well, or already closed.
        if (savedInstanceState == null) _selectImageDialog.show(getFragmentManager(), SelectImageDialogFragment.class.getName());	//--самое главное, без показа представления ничего работать не будет
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty state would reach a restored host as null.
        outState.putBoolean("shown", true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {		//-------после выбора из диадога передаем данные в диалогову форму
        // The framework delivers the result to the host that started the activity, so the dialog
        // only sees it through this call.
        _selectImageDialog.onActivityResult(requestCode, resultCode, data);
    }

    public void setOnImageSelectListener(OnImageSelectListener onImageSelectListener) {	//--определяет глобальный слушатель обратного вызова от диалоговой формы, если в приложении есть глобальны обработчки вызова
        // The listener lives only in a dialog field, so it must be set before a result comes back;
        // with none set, results are dropped.
        _selectImageDialog.setOnImageSelectListener(onImageSelectListener);
    }

    public static class SelectImageDialog extends DialogFragment {	//-----вспомогательный класс

        /**
         * Request codes for camera, single pick and multi pick. onActivityResult branches on them,
         * so they must stay distinct.
         */
        private static final int REQUEST_CODE_PHOTO_CAMERA = 0;		//------описание констант для обработки обратного вызова
        private static final int REQUEST_CODE_PHOTO_SELECT = 1;
        private static final int REQUEST_CODE_PHOTO_MULTISELECT = 2;

        private OnImageSelectListener _onImageSelectListener = null;		//--будет опеределен выше обработчик обратного вызова, если нужно

        public void setOnImageSelectListener(OnImageSelectListener onImageSelectListener) {
            _onImageSelectListener = onImageSelectListener;		//--если нужно задать обработчик вызова, то значение обработчика задается здесь-
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {		//--переопределение основного метода программного представления диалогового окна
            AlertDialog.Builder selectImageDialog = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme);		//-------описание нашего диалога

            if (!FeedFragmentAttach) {
                selectImageDialog.setTitle(R.string.select_photo);	//----------заголовок
                CharSequence selectOptions[];

                // Three items on KitKat and later when multi-select is allowed, otherwise two. For
                // example, with singlePhoto true the menu is take photo and add photo, and
                // position 2 is never offered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !singlePhoto )
                    selectOptions = new CharSequence[]{getResources().getString(R.string.take_photo), getResources().getString(R.string.add_photo), getResources().getString(R.string.add_photos)};
                else
                    selectOptions = new CharSequence[]{getResources().getString(R.string.take_photo), getResources().getString(R.string.add_photo)};

                selectImageDialog.setItems(selectOptions, new DialogInterface.OnClickListener() {		//-----если нажата кнопка в диалоговом окне
                    @Override
                    public void onClick(DialogInterface dialog, int selectedOption) {
                        if (selectedOption == 0) {	//----обработка нажатой позиции

                            Intent cameraIntent = new Intent(getContext(),CustomCameraActivity.class);
                            getTargetFragment().startActivityForResult(cameraIntent, REQUEST_CODE_PHOTO_CAMERA);

                        } else if (selectedOption == 1) {

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                photoPickerIntent.setType("*/*");

                                String[] mimetypes = {
                                        "image/*",
                                        "application/pdf",
                                        "video/*"
                                };
                                photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

                                getTargetFragment().startActivityForResult(photoPickerIntent, REQUEST_CODE_PHOTO_SELECT);
                            } else {
                                // Before KitKat the single pick falls back to ACTION_PICK and
                                // offers images only.
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                                photoPickerIntent.setType("image/*");
                                getTargetFragment().startActivityForResult(photoPickerIntent, REQUEST_CODE_PHOTO_SELECT);
                            }

                        } else if (selectedOption == 2) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // The multi pick here uses the open-document picker inside a
                                // chooser and asks for several images with EXTRA_ALLOW_MULTIPLE.
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                                intent.setType("image/*");

                                getTargetFragment().startActivityForResult(
                                        Intent.createChooser(intent,
                                                getResources().getString(R.string.add_photos)),
                                        REQUEST_CODE_PHOTO_MULTISELECT);
                            } else {
                                Toast.makeText(getContext(), R.string.inaccessible_in_current_version, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });
            } else {            //------FeedFragmentAttach

                selectImageDialog.setTitle(R.string.select_action);	//----------заголовок
                CharSequence selectOptions[];

                // Feed menu positions: 0 send message, 1 camera, 2 single photo, 3 several photos.
                // The fourth item appears only on KitKat and later without singlePhoto.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !singlePhoto )
                    selectOptions = new CharSequence[] {getResources().getString(R.string.send_message), getResources().getString(R.string.take_photo), getResources().getString(R.string.add_photo), getResources().getString(R.string.add_photos)};
                else
                    selectOptions = new CharSequence[] {getResources().getString(R.string.send_message), getResources().getString(R.string.take_photo), getResources().getString(R.string.add_photo)};

                // The labels are copied into a List<String> for CustomAlertDialogAdapter, which is
                // built with the main context from RunningParams.
                List<String> temp = new ArrayList<>();
                int length = selectOptions.length;
                for (int i = 0; i < length; i++) {
                    String x = selectOptions[i].toString();
                    temp.add(x);
                }


                CustomAlertDialogAdapter adapter = new CustomAlertDialogAdapter(RunningParams.getMainContext(), temp);

                selectImageDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });


                selectImageDialog.setItems(selectOptions, new DialogInterface.OnClickListener() {		//-----если нажата кнопка в диалоговом окне
                    @Override
                    public void onClick(DialogInterface dialog, int selectedOption) {
                        if (selectedOption == 0) {
                            // Reset before leaving, so the next dialog built shows the plain photo
                            // menu.
                            FeedFragmentAttach = false;
                            Intent intent = new Intent(getContext(), EditMessageActivity.class);
                            Client client = new Client();
                            client.setID(FeedFragment.clientID);
                            client.setName(FeedFragment.clientName);

                            Bundle bundle = new Bundle();
                            bundle.putParcelable("client", client);

                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        if (selectedOption == 1 ) {

                            Intent cameraIntent = new Intent(getContext(),CustomCameraActivity.class);
                            getTargetFragment().startActivityForResult(cameraIntent, REQUEST_CODE_PHOTO_CAMERA);

                        } else if (selectedOption == 2 ) {

                            // This single pick always uses ACTION_PICK on the external image
                            // store, whatever the platform version. Its result still goes through
                            // the SELECT branch and its permission step.
                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            getTargetFragment().startActivityForResult(photoPickerIntent, REQUEST_CODE_PHOTO_SELECT);

                        } else if (selectedOption == 3 ) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // This multi pick uses ACTION_GET_CONTENT, while the other menu
                                // uses ACTION_OPEN_DOCUMENT. A Uri without a lasting grant makes
                                // takePersistableUriPermission throw later, and the catch there
                                // logs it.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                                getTargetFragment().startActivityForResult(
                                        Intent.createChooser(intent,
                                                getResources().getString(R.string.add_photos)),
                                        REQUEST_CODE_PHOTO_MULTISELECT);
                            } else {
                                Toast.makeText(getContext(), R.string.inaccessible_in_current_version, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });


            }

            return selectImageDialog.create();
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {   //---собственно обратный вызов для главного класса из основного класса модуля
            // Only an OK result with data is handled, and only when a listener is set. Any other
            // result delivers nothing, but the dialog is still dismissed below.
            if (resultCode == Activity.RESULT_OK && data != null && _onImageSelectListener != null) {

                // The camera Uri is passed on as returned by CustomCameraActivity, without the
                // permission step used for picked files.
                if (requestCode == REQUEST_CODE_PHOTO_CAMERA) {

                    Uri uri = data.getData();
                    _onImageSelectListener.onImage(uri);
                } else if (requestCode == REQUEST_CODE_PHOTO_SELECT || (requestCode == REQUEST_CODE_PHOTO_MULTISELECT
                        && data.getClipData() == null && data.getData() != null)) {
                    // A single choice made in the multi-select picker may come back in getData
                    // only, without clip data, and is then delivered here like a single pick.

                    Uri uri=data.getData();
                    // Grants read access on the Uri to this app's own package through the main
                    // context.
                    RunningParams.getMainContext().grantUriPermission(RunningParams.getMainContext().getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Keeps only the read flag that the result intent carries. For example, flags
                    // of READ plus PERSISTABLE give READ alone; if the result has no READ flag,
                    // takeFlags is 0.
                    final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // takePersistableUriPermission exists only from KitKat on. A failure is logged
                    // and the Uri is still delivered.
                    try {
                        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            RunningParams.getMainContext().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    } catch (Exception ex) {
                        Helper.logException(ex);
                    }


                    _onImageSelectListener.onImage(uri);
                } else if (requestCode == REQUEST_CODE_PHOTO_MULTISELECT) {
                    // When clip data is absent here, getData was null too, because the branch
                    // above takes that case, so nothing is delivered.
                    ClipData results = data.getClipData();
                    if (results != null) {

                        // Each clip item gets the same grant and persist steps as a single pick,
                        // and the listener is called once per item. Empty clip data calls it zero
                        // times.
                        for (int i = 0; i < results.getItemCount(); i++) {
                            ClipData.Item item = results.getItemAt(i);
                            Uri uri = item.getUri();
                            RunningParams.getMainContext().grantUriPermission(RunningParams.getMainContext().getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // The flags come from the result intent, not from the item, so every
                            // item is tried with the same takeFlags.
                            final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                    RunningParams.getMainContext().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                            } catch (Exception ex) {
                                Helper.logException(ex);
                            }

                            // The listener is called even when taking the lasting permission
                            // failed for this item.
                            _onImageSelectListener.onImage(uri);
                        }
                    }
                }
            }


            super.onActivityResult(requestCode, resultCode, data);

            // Dismissed after every result, including a cancel, so each launch closes the menu.
            dismiss();
        }
    }

    /**
     * onImage receives one Uri per call, so picking n photos at once leads to n calls in clip
     * order.
     */
    public interface OnImageSelectListener {     //--обратный вызов для самой диалоговой формы, описание нужных значений
        public void onImage(Uri uri);
    }

}
