/*
 * Collects the files attached to a message being edited: a general grid of photos, plus, for one
 * title value, a single route photo and a single spot photo shown as thumbnails. The three lists
 * are seeded once from the fragment arguments and then grown by SelectImageDialogFragment picks or
 * rewritten by PhotoEditActivity results. Each edit goes out through startActivityForResult with a
 * request code for its list, and onActivityResult writes the returned URI back into that list.
 * Grid and thumbnail taps open a popup menu whose items go by position to view, comment, change or
 * delete handlers. The retained instance keeps the lists and mArgumentsLoaded alive past the view,
 * and the handlers read views that exist only once onCreateView has built _view; the host reads
 * the results back through getPhotos, getRoutePhotos and getSpotPhotos.
 */
package ru.torledex.rszone.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.PhotoEditActivity;
import ru.torledex.rszone.adapters.GridImageAdapter;
import ru.torledex.rszone.components.SelectImageDialogFragment;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.MessagePhoto;

/**
 * The fragment that owns the attachment lists for the visit being created; the host asks it for
 * the lists instead of reading the views.
 */
public class EditMessageFragmentCreateVisitFiles extends Fragment {

    /**
     * Tag for every Log call in this fragment.
     */
    private static final String TAG = "AK_EDIT_FMT_CREATE_FILE";
    private static final int PERMISSION_REQUEST_CODE = 1099;
    /**
     * The three edit request codes must stay distinct, since onActivityResult uses them alone to
     * decide which list a returned photo belongs to.
     */
    private static final int REQUEST_CODE_PHOTO_EDIT = 1000;
    private static final int REQUEST_CODE_ROUTE_PHOTO_EDIT = 1001;
    private static final int REQUEST_CODE_SPOT_PHOTO_EDIT = 1002;

    /**
     * Backs the general grid; every GridImageAdapter built here wraps this same instance, and
     * getPhotos returns it, so a caller holding it sees later additions and deletions.
     */
    private final List<MessagePhoto> _photos = new ArrayList<>();

    /**
     * The route and spot lists hold at most one photo after a pick, because each picker assigns a
     * fresh list with the single new entry; a reference taken earlier from a getter is not updated
     * by that replacement.
     */
    private List<MessagePhoto> mRoutePhotos = new ArrayList<MessagePhoto>();
    private List<MessagePhoto> mSpotPhotos = new ArrayList<MessagePhoto>();

    /**
     * Kept in a field because pick callbacks, the mode toggle and the comment dialog rebuild or
     * refresh its adapter after onCreateView returns.
     */
    private GridView _gridView;
    private TextView mChangeModeTextView, mPhotoCountTextView;
    private Button mChangeGridModeButton;
    private Button mAddPhotoToGridViewButton;
    /**
     * These image views act both as add buttons and as thumbnails of the first route or spot
     * photo.
     */
    private ImageView mAddPhotoRouteImageView, mAddPhotoSpotImageView;

    private GridView mRouteGridView;
    private GridView mSpotGridView;

    private LinearLayout mSchemaLinearLayout;
    private View _view;
    /**
     * Turns true at the end of the first view build; later builds read it to skip re-adding the
     * argument lists and to restore mSpotVisibility.
     */
    private boolean mArgumentsLoaded;
    /**
     * Visibility of the spot section saved in onDestroyView during a configuration change and
     * applied again when the view is rebuilt.
     */
    private int mSpotVisibility;

    /**
     * Universal Image Loader settings shared by all thumbnail loads: the document icon stands in
     * while loading, for an empty URI and on failure, results are cached in memory and on disk,
     * EXIF orientation is applied, and RGB_565 stores 2 bytes per pixel instead of the 4 of
     * ARGB_8888.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.document_icon)
            .showImageForEmptyUri(R.drawable.document_icon)
            .showImageOnFail(R.drawable.document_icon)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * The framework re-creates fragments through a public no-argument constructor, so inputs come
     * only through the arguments bundle.
     */
    public EditMessageFragmentCreateVisitFiles() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the three photo lists and the pending dialog listeners
        // alive across configuration changes, so onCreateView rebuilds the view without
        // reloading the lists from the arguments.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a configuration change builds the view again, on the new activity; the spot section
        // keeps the visibility that the check type gave it.
        if (getActivity().isChangingConfigurations()) {
            // Read here, while spotLinearLayout still refers to the old view, because the rebuild
            // sets the section's visibility again from the title and contract and then overrides
            // it with this value.
            mSpotVisibility = spotLinearLayout.getVisibility();
            // Dropping the cached view makes the next onCreateView inflate and wire everything
            // again; outside a configuration change _view is kept, so returning to this fragment
            // from the back stack returns the same view with its listeners.
            _view = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Create (view " + _view + ")");

        // The view is inflated and wired once per activity; the list contents are loaded from the
        // arguments only once per instance, so they are not loaded twice when the fragment is
        // shown again.
        if (_view == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            _view = inflater.inflate(R.layout.fragment_edit_message_create_visit_files, container, false);

            _gridView = (GridView) _view.findViewById(R.id.edit_message_photo_grid);
            // The listener is a field initialised with the instance, so it is already set when
            // this runs.
            _gridView.setOnItemClickListener(onGridItemClickListener);

            mChangeModeTextView = (TextView) _view.findViewById(R.id.fragment_edit_message_create_visit_files_mode_textview);
            mChangeGridModeButton = (Button) _view.findViewById(R.id.fragment_edit_message_create_visit_files_mode_button);
            mAddPhotoToGridViewButton = (Button) _view.findViewById(R.id.fragment_edit_message_create_visit_files_add_button);
            mAddPhotoRouteImageView = (ImageView) _view.findViewById(R.id.fragment_edit_message_create_visit_files_add_route_button);
            mAddPhotoSpotImageView = (ImageView) _view.findViewById(R.id.fragment_edit_message_create_visit_files_add_spot_button);
            mSchemaLinearLayout = (LinearLayout) _view.findViewById(R.id.fragment_edit_message_create_visit_files_schema_layout);
            spotLinearLayout = (LinearLayout) _view.findViewById(R.id.fragment_edit_message_create_visit_files_spot_layout);
            mPhotoCountTextView = (TextView) _view.findViewById(R.id.fragment_edit_message_files_count_textview);

            // With a route photo present, a tap opens the popup acting on index 0; with none, it
            // opens the picker, whose pick becomes the only route photo.
            mAddPhotoRouteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRoutePhotos.size() > 0) {
                        showRoutePopupMenu();
                    } else {
                        SelectImageDialogFragment sidf = new SelectImageDialogFragment();
                        // singlePhoto is set through the class, not the instance, so it is set
                        // before each show; the general add button sets it to false, which is why
                        // every picker sets it again.
                        SelectImageDialogFragment.singlePhoto = true;
                        sidf.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                            @Override
                            public void onImage(Uri uri) {
                                MessagePhoto messagePhoto = new MessagePhoto();
                                messagePhoto.setName(Helper.getFileNameType(uri));
                                messagePhoto.setLocalUrl(uri.toString());
                                mRoutePhotos = new ArrayList<>();
                                mRoutePhotos.add(messagePhoto);
                                if (mRoutePhotos.size() > 0) {
                                    // The load runs asynchronously; only when the bitmap arrives
                                    // does the view switch to CENTER_CROP with adjusted bounds, so
                                    // the placeholder icon keeps the layout's scaling.
                                    ImageLoader.getInstance().displayImage(mRoutePhotos.get(0).getLocalUrl(), mAddPhotoRouteImageView, options, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            mAddPhotoRouteImageView.setAdjustViewBounds(true);
                                            mAddPhotoRouteImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                    }, new ImageLoadingProgressListener() {
                                        @Override
                                        public void onProgressUpdate(String imageUri, View view, int current, int total) {

                                        }
                                    });
                                }
                            }
                        });
                        // The picker is added without a container, tagged with its class name, so
                        // it shows as a dialog over this fragment.
                        getFragmentManager()
                                .beginTransaction()
                                .add(sidf, SelectImageDialogFragment.class.getName())
                                .commit();
                    }
                }
            });

            // Same flow as the route thumbnail: a tap opens the popup when a spot photo exists, or
            // otherwise the single-photo picker, which replaces mSpotPhotos.
            mAddPhotoSpotImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSpotPhotos.size() > 0) {
                        showSpotPopupMenu();
                    } else {
                        SelectImageDialogFragment sidf = new SelectImageDialogFragment();
                        SelectImageDialogFragment.singlePhoto = true;
                        sidf.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                            @Override
                            public void onImage(Uri uri) {
                                MessagePhoto messagePhoto = new MessagePhoto();
                                messagePhoto.setName(Helper.getFileNameType(uri));
                                messagePhoto.setLocalUrl(uri.toString());
                                mSpotPhotos = new ArrayList<>();
                                mSpotPhotos.add(messagePhoto);

                                if (mSpotPhotos.size() > 0) {
                                    ImageLoader.getInstance().displayImage(mSpotPhotos.get(0).getLocalUrl(), mAddPhotoSpotImageView, options, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            mAddPhotoSpotImageView.setAdjustViewBounds(true);
                                            mAddPhotoSpotImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                    }, new ImageLoadingProgressListener() {
                                        @Override
                                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                        }
                                    });
                                }
                            }
                        });
                        getFragmentManager()
                                .beginTransaction()
                                .add(sidf, SelectImageDialogFragment.class.getName())
                                .commit();
                    }
                }
            });

            mChangeGridModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between 3 columns and 1; any count other than 3, including the
                    // layout's initial value, leads to 3, and the icon and label are swapped on
                    // each switch.
                    if (_gridView.getNumColumns() == 3) {
                        _gridView.setNumColumns(1);
                        mChangeGridModeButton.setBackgroundResource(R.drawable.apps_gray3);
                        mChangeModeTextView.setText("сетка");
                    } else {
                        _gridView.setNumColumns(3);
                        mChangeGridModeButton.setBackgroundResource(R.drawable.list_gray3);
                        mChangeModeTextView.setText("список");

                    }
                }
            });

            // The bundle carries the seed lists under "photos", "spotPhotos" and "routePhotos",
            // the "titleName" string and an optional "contract".
            Bundle currentModule = getArguments();
            List<MessagePhoto> photos = currentModule.getParcelableArrayList("photos");
            // When no "photos" list is passed, the first build sets no adapter, so the grid stays empty and the
            // count label keeps its layout text until a photo is added.
            if (photos != null || mArgumentsLoaded) {
                // On the first build the argument photos are copied in; on later builds _photos
                // already holds them plus any changes made since.
                if (!mArgumentsLoaded) {
                    _photos.addAll(photos);
                }
                _gridView.setAdapter(new GridImageAdapter(getContext(), _photos));
                // The label shows the list size, e.g. four photos gives "файлов: 4", and an empty
                // list gives "файлов: 0".
                try {
                    if (_photos != null && _photos.size() > 0) {
                        mPhotoCountTextView.setText("файлов: " + _photos.size());
                    } else
                        mPhotoCountTextView.setText("файлов: 0");
                } catch (Exception ex) {
                    mPhotoCountTextView.setText("");
                }
            }
            // "titleName" is required, since equals is called on it directly.
            String titleName = getArguments().getString("titleName");
            // Only this title wires the spot button and grid and loads the spot and route seed
            // lists; for it and for every other title the spot section starts invisible.
            if (titleName.equals("Выезд ИТН")) {
                spotLinearLayout.setVisibility(View.INVISIBLE);
                // Called before mSpotGridView is assigned, which is harmless because the picker
                // callback that reads it runs only after a later tap.
                setupAddSpotPhotoButton();
                mSpotGridView = (GridView) _view.findViewById(R.id.fragment_edit_message_photo_spot_grid);
                mSpotGridView.setOnItemClickListener(onGridSpotItemClickListener);
                List<MessagePhoto> photosSpot = currentModule.getParcelableArrayList("spotPhotos");
                if (photosSpot != null || mArgumentsLoaded) {
                    if (!mArgumentsLoaded) {
                        mSpotPhotos.addAll(photosSpot);
                    }

                    // The first spot photo, if any, becomes the thumbnail on the spot image view.
                    if (mSpotPhotos.size() > 0) {
                        ImageLoader.getInstance().displayImage(mSpotPhotos.get(0).getLocalUrl(), mAddPhotoSpotImageView, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                mAddPhotoSpotImageView.setAdjustViewBounds(true);
                                mAddPhotoSpotImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }, new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            }
                        });
                    }
                }
            } else {
                spotLinearLayout.setVisibility(View.INVISIBLE);
            }

            // A contract whose ID equals "000" shows the spot section whatever the title.
            if (currentModule.getParcelable("contract") != null) {
                Contract contract = currentModule.getParcelable("contract");
                if (contract.getID().equals("000")) {
                    spotLinearLayout.setVisibility(View.VISIBLE);
                }
            }
            // On a rebuild the saved visibility overrides both the title and contract decisions
            // above, so the section looks as it did before the configuration change.
            if (mArgumentsLoaded) {
                spotLinearLayout.setVisibility(mSpotVisibility);
            }

            routeLayout = (LinearLayout) _view.findViewById(R.id.route_layout);
            if (titleName.equals("Выезд ИТН")) {
                // The schema layout with the route thumbnail is shown only for this title;
                // INVISIBLE hides it but keeps its space in the layout.
                mSchemaLinearLayout.setVisibility(View.VISIBLE);
                List<MessagePhoto> photosRoute = currentModule.getParcelableArrayList("routePhotos");
                if (photosRoute != null || mArgumentsLoaded) {
                    if (!mArgumentsLoaded) {
                        mRoutePhotos.addAll(photosRoute);
                    }

                    // The first route photo, if any, becomes the route thumbnail, loaded the same
                    // way as the spot one.
                    if (mRoutePhotos.size() > 0) {
                        ImageLoader.getInstance().displayImage(mRoutePhotos.get(0).getLocalUrl(), mAddPhotoRouteImageView, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                mAddPhotoRouteImageView.setAdjustViewBounds(true);
                                mAddPhotoRouteImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }, new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            }
                        });
                    }
                }
            } else {
                mSchemaLinearLayout.setVisibility(View.INVISIBLE);
            }

            // The general add button opens the picker in multi-photo mode; each onImage call
            // appends one MessagePhoto named from its URI, rebuilds the adapter over the same list
            // and updates the count.
            mAddPhotoToGridViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectImageDialogFragment sidf = new SelectImageDialogFragment();
                    SelectImageDialogFragment.singlePhoto = false;
                    sidf.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                        @Override
                        public void onImage(Uri uri) {
                            MessagePhoto messagePhoto = new MessagePhoto();
                            messagePhoto.setName(Helper.getFileNameType(uri));
                            messagePhoto.setLocalUrl(uri.toString());
                            _photos.add(messagePhoto);
                            _gridView.setAdapter(new GridImageAdapter(getContext(), _photos));

                            try {
                                if (_photos != null && _photos.size() > 0)
                                    mPhotoCountTextView.setText("файлов: " + _photos.size());
                                else
                                    mPhotoCountTextView.setText("файлов: 0");
                            } catch (Exception ex) {
                                mPhotoCountTextView.setText("");
                            }
                        }
                    });
                    getFragmentManager()
                            .beginTransaction()
                            .add(sidf, SelectImageDialogFragment.class.getName())
                            .commit();
                }
            });

            // Set only after every branch above has read the false value, so the first build alone
            // copies the argument lists.
            mArgumentsLoaded = true;
        }
        return _view;
    }

    private void setupAddPhotoButton() {
        ImageButton button = (ImageButton) _view.findViewById(R.id.edit_message_add_photo_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "setupAddPhotoButton ");
                SelectImageDialogFragment sidf = new SelectImageDialogFragment();
                SelectImageDialogFragment.singlePhoto = false;
                sidf.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                    @Override
                    public void onImage(Uri uri) {
                        MessagePhoto messagePhoto = new MessagePhoto();
                        messagePhoto.setName(Helper.getFileNameType(uri));
                        messagePhoto.setLocalUrl(uri.toString());
                        _photos.add(messagePhoto);
                        _gridView.setAdapter(new GridImageAdapter(getContext(), _photos));
                    }
                });
                getFragmentManager()
                        .beginTransaction()
                        .add(sidf, SelectImageDialogFragment.class.getName())
                        .commit();
            }
        });
    }

    /**
     * Only RESULT_OK is handled, so a cancelled edit leaves all three lists untouched; super is
     * called after the lists are updated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult requestCode " + requestCode);
        Log.e(TAG, "onActivityResult resultCode " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PHOTO_EDIT) {
                // The position extra is the list index that the open…ForEdit method sent with the
                // request and PhotoEditActivity returns.
                int position = data.getIntExtra("position", -1);
                if (position != -1) {
                    MessagePhoto photo = _photos.get(position);
                    // The name comes from the entry's URI before its local URL is overwritten with
                    // the edited image's URI from data.getData().
                    Uri selectedImage = Uri.parse(_photos.get(position).getLocalUrl());
                    photo.setName(Helper.getFileNameType(selectedImage));
                    photo.setLocalUrl(data.getData().toString());
                } else {
                    MessagePhoto photo = new MessagePhoto();
                    Uri selectedImage = Uri.parse(_photos.get(position).getLocalUrl());
                    photo.setName(Helper.getFileNameType(selectedImage));
                    photo.setLocalUrl(data.getData().toString());
                    _photos.add(photo);
                }
                // A new adapter over the same list makes the grid redraw the changed entry.
                _gridView.setAdapter(new GridImageAdapter(getContext(), _photos));
            }
            if (requestCode == REQUEST_CODE_ROUTE_PHOTO_EDIT) {
                // For the route list the index is 0 when the edit started from the thumbnail
                // popup.
                int position = data.getIntExtra("position", -1);
                if (position != -1) {
                    MessagePhoto photo = mRoutePhotos.get(position);
                    Uri selectedImage = Uri.parse(mRoutePhotos.get(position).getLocalUrl());
                    photo.setName(Helper.getFileNameType(selectedImage));
                    photo.setLocalUrl(data.getData().toString());
                } else {
                    MessagePhoto photo = new MessagePhoto();
                    Uri selectedImage = Uri.parse(mRoutePhotos.get(position).getLocalUrl());
                    photo.setName(Helper.getFileNameType(selectedImage));
                    photo.setLocalUrl(data.getData().toString());
                    mRoutePhotos = new ArrayList<>();
                    mRoutePhotos.add(photo);
                }
                // The thumbnail is reloaded from index 0 so it shows the edited route image.
                ImageLoader.getInstance().displayImage(mRoutePhotos.get(0).getLocalUrl(), mAddPhotoRouteImageView, options, new SimpleImageLoadingListener() {
                                                           @Override
                                                           public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                               mAddPhotoRouteImageView.setAdjustViewBounds(true);
                                                               mAddPhotoRouteImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                           }
                                                       }, new ImageLoadingProgressListener() {
                                                           @Override
                                                           public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                                           }
                                                       }
                );
            }
            if (requestCode == REQUEST_CODE_SPOT_PHOTO_EDIT) {
                // Mirrors the route case for the spot list and its thumbnail.
                int position = data.getIntExtra("position", -1);
                if (position != -1) {
                    MessagePhoto photo = mSpotPhotos.get(position);
                    Uri selectedImage = Uri.parse(mSpotPhotos.get(position).getLocalUrl());
                    photo.setName(Helper.getFileNameType(selectedImage));
                    photo.setLocalUrl(data.getData().toString());
                } else {
                    MessagePhoto photo = new MessagePhoto();
                    Uri selectedImage = Uri.parse(mSpotPhotos.get(position).getLocalUrl());
                    photo.setName(Helper.getFileNameType(selectedImage));
                    photo.setLocalUrl(data.getData().toString());
                    mSpotPhotos = new ArrayList<>();
                    mSpotPhotos.add(photo);
                }
                ImageLoader.getInstance().displayImage(mSpotPhotos.get(0).getLocalUrl(), mAddPhotoSpotImageView, options, new SimpleImageLoadingListener() {
                                                           @Override
                                                           public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                               mAddPhotoSpotImageView.setAdjustViewBounds(true);
                                                               mAddPhotoSpotImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                           }
                                                       }, new ImageLoadingProgressListener() {
                                                           @Override
                                                           public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                                           }
                                                       }
                );
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private final AdapterView.OnItemClickListener onGridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

            // For the first cell the popup anchors to the whole grid; for any other cell it
            // anchors to the tapped cell, aligned top and start.
            PopupMenu popup = new PopupMenu(getContext(), (position == 0 ? _gridView : view), Gravity.TOP | Gravity.START);
            popup.inflate(R.menu.grid_item_context_menu);

            MessagePhoto photo = _photos.get(position);
            // The MIME value is lowercased before comparing, so "PNG" matches "png"; only jpg,
            // jpeg and png keep the change item, and a null value hides it.
            String mimeType = Helper.getMimeType(RunningParams.getMainContext(), Uri.parse(photo.getLocalUrl()));
            if (mimeType != null) {
                mimeType = mimeType.toLowerCase();
                if (!mimeType.equals("jpg") && !mimeType.equals("jpeg") && !mimeType.equals("png")) {
                    popup.getMenu().findItem(R.id.change_grid_item).setVisible(false);
                } else {
                    popup.getMenu().findItem(R.id.change_grid_item).setVisible(true);
                    // The comments item is set visible only in this branch; for other types it
                    // keeps the visibility given by the menu resource.
                    popup.getMenu().findItem(R.id.comments_grid_item).setVisible(true);
                }
            }
            else
                popup.getMenu().findItem(R.id.change_grid_item).setVisible(false);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // position is final so each menu item acts on the entry that was tapped, not
                    // on a later selection.
                    switch (item.getItemId()) {
                        case R.id.viewing_grid_item:
                            onViewingPhotoClick(position);
                            return true;
                        case R.id.comments_grid_item:
                            onCommentsPhotoClick(position);
                            return true;
                        case R.id.change_grid_item:
                            onChangePhotoClick(position);
                            return true;
                        case R.id.delete_grid_item:
                            onDeletePhotoClick(position);
                            return true;
                        default:
                            return false;
                    }
                }
            });

            popup.show();
        }
    };

    /**
     * Removing by index shifts later entries down by one; the grid found again here is the same
     * one held in _gridView, and the count is redrawn, e.g. 3 photos become "файлов: 2".
     */
    private void onDeletePhotoClick(final int position) {
        _photos.remove(position);
        GridView gridView = (GridView) _view.findViewById(R.id.edit_message_photo_grid);
        gridView.setAdapter(new GridImageAdapter(getContext(), _photos));

        try {
            if (_photos != null && _photos.size() > 0)
                mPhotoCountTextView.setText("файлов: " + _photos.size());
            else
                mPhotoCountTextView.setText("файлов: 0");
        } catch (Exception ex) {
            mPhotoCountTextView.setText("");
        }
    }

    /**
     * Starts the edit round trip; the result comes back to onActivityResult under
     * REQUEST_CODE_PHOTO_EDIT with the same position.
     */
    private void onChangePhotoClick(int position) {
        MessagePhoto photo = _photos.get(position);
        openPhotoForEdit(photo.getLocalUrl(), position);
    }

    /**
     * Opens the photo's local URL in WebViewFragment, whose url is set through the class before
     * the transaction, replacing this fragment in containerView.
     */
    private void onViewingPhotoClick(int position) {
        MessagePhoto photo = _photos.get(position);

        Fragment fragment;
        FragmentManager fragmentManager;
        fragment = new WebViewFragment();
        WebViewFragment.url = photo.getLocalUrl();
        fragmentManager = getActivity().getSupportFragmentManager();
        // The back-stack entry lets Back return to this fragment, which then reuses its kept
        // _view.
        fragmentManager.beginTransaction()
                .replace(R.id.containerView, fragment, "WebViewFragment")
                .addToBackStack("WebViewFragment")
                .commit();
    }

    /**
     * Edits the comment stored on the photo object itself, so the change is visible through
     * _photos and getPhotos without copying.
     */
    private void onCommentsPhotoClick(int position) {
        final MessagePhoto photo = _photos.get(position);
        String comments = photo.getComments();

        LayoutInflater li = getActivity().getLayoutInflater();
        final View promptView = li.inflate(R.layout.dialog_message_comments, null);
        final EditText editText = (EditText) promptView.findViewById(R.id.dialog_message_comments_edittext);
        Button saveButton = (Button) promptView.findViewById(R.id.dialog_message_comments_save_button);
        Button cancelButton = (Button) promptView.findViewById(R.id.dialog_message_comments_cancel_button);

        // A null comment leaves the field empty instead of setting the text "null".
        if (comments != null)
            editText.setText(comments);

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.GWDDialogTheme);
        alert.setView(promptView);
        // The dialog is not cancelable, so only the save and cancel buttons close it.
        alert.setCancelable(false);
        // show() returns the dialog that the button listeners below dismiss; they are attached
        // after showing because the buttons live inside promptView.
        final AlertDialog ad = alert.show();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photo.setComments(String.valueOf(editText.getText()));
                ad.dismiss();
                try {
                    // The adapter is told to redraw instead of being replaced; any exception while
                    // doing so is logged and the comment is still saved.
                    GridImageAdapter adapter = (GridImageAdapter) _gridView.getAdapter();
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    Helper.logException(ex);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
    }

    /**
     * Sends the URI and list index to PhotoEditActivity; if starting it throws, the exception is
     * logged and no result arrives.
     */
    private void openPhotoForEdit(String uri, int listPosition) {
        try {
            Intent editIntent = new Intent(getContext(), PhotoEditActivity.class);
            editIntent.putExtra("uri", uri);
            editIntent.putExtra("position", listPosition);
            startActivityForResult(editIntent, REQUEST_CODE_PHOTO_EDIT);
        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }

    public void requestMultiplePermissions() {
    }

    public boolean isValid() {
        boolean isValid = true;
        return isValid;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<MessagePhoto> getPhotos() {
        return _photos;
    }
    LinearLayout routeLayout;
    /**
     * Public and assigned on each view build; onDestroyView reads its visibility before the view
     * is dropped.
     */
    public LinearLayout spotLinearLayout;

    /**
     * The route popup anchors to the thumbnail and acts only on index 0; only the change and
     * delete items are handled here.
     */
    private void showRoutePopupMenu() {
        PopupMenu popup = new PopupMenu(getContext(), mAddPhotoRouteImageView);
        popup.inflate(R.menu.grid_item_context_menu);

        MessagePhoto photo = mRoutePhotos.get(0);
        String mimeType = Helper.getMimeType(RunningParams.getMainContext(), Uri.parse(photo.getLocalUrl()));
        mimeType = mimeType.toLowerCase();
        // Same type rule as the general grid: the change item stays only for jpg, jpeg and png.
        if (!mimeType.equals("jpg") && !mimeType.equals("jpeg") && !mimeType.equals("png")) {
            popup.getMenu().findItem(R.id.change_grid_item).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.change_grid_item).setVisible(true);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.change_grid_item:
                        onChangeRoutePhotoClick(0);
                        return true;
                    case R.id.delete_grid_item:
                        onDeleteRoutePhotoClick(0);
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

    private void setupAddRoutePhotoButton() {
        ImageButton button = (ImageButton) _view.findViewById(R.id.fragment_edit_message_add_photo_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "setupAddPhotoButton ");
                SelectImageDialogFragment sidf = new SelectImageDialogFragment();
                sidf.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                    @Override
                    public void onImage(Uri uri) {
                        MessagePhoto messagePhoto = new MessagePhoto();
                        messagePhoto.setName(Helper.getFileNameType(uri));
                        messagePhoto.setLocalUrl(uri.toString());
                        mRoutePhotos = new ArrayList<>();
                        mRoutePhotos.add(messagePhoto);
                        mRouteGridView.setAdapter(new GridImageAdapter(getContext(), mRoutePhotos));
                    }
                });
                getFragmentManager()
                        .beginTransaction()
                        .add(sidf, SelectImageDialogFragment.class.getName())
                        .commit();
            }
        });
    }

    private final AdapterView.OnItemClickListener onGridRouteItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

            PopupMenu popup = new PopupMenu(getContext(), (position == 0 ? mRouteGridView : view), Gravity.TOP | Gravity.START);
            popup.inflate(R.menu.grid_item_context_menu);

            MessagePhoto photo = mRoutePhotos.get(position);
            String mimeType = Helper.getMimeType(RunningParams.getMainContext(), Uri.parse(photo.getLocalUrl()));
            mimeType = mimeType.toLowerCase();
            if (!mimeType.equals("jpg") && !mimeType.equals("jpeg") && !mimeType.equals("png")) {
                popup.getMenu().findItem(R.id.change_grid_item).setVisible(false);
            } else {
                popup.getMenu().findItem(R.id.change_grid_item).setVisible(true);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.change_grid_item:
                            onChangeRoutePhotoClick(position);
                            return true;
                        case R.id.delete_grid_item:
                            onDeleteRoutePhotoClick(position);
                            return true;
                        default:
                            return false;
                    }
                }
            });

            popup.show();
        }
    };

    /**
     * After removal the thumbnail is cleared to transparent over a gray background; the empty list
     * makes the next tap open the picker again.
     */
    private void onDeleteRoutePhotoClick(final int position) {
        mRoutePhotos.remove(position);
        mAddPhotoRouteImageView.setImageResource(android.R.color.transparent);
        mAddPhotoRouteImageView.setBackgroundResource(R.drawable.apps_gray4);
    }

    /**
     * Edits go out under REQUEST_CODE_ROUTE_PHOTO_EDIT so the result is written back into
     * mRoutePhotos.
     */
    private void onChangeRoutePhotoClick(int position) {
        MessagePhoto photo = mRoutePhotos.get(position);
        openRoutePhotoForEdit(photo.getLocalUrl(), position);
    }

    private void openRoutePhotoForEdit(String uri, int listPosition) {
        try {
            Intent editIntent = new Intent(getContext(), PhotoEditActivity.class);
            editIntent.putExtra("uri", uri);
            editIntent.putExtra("position", listPosition);
            startActivityForResult(editIntent, REQUEST_CODE_ROUTE_PHOTO_EDIT);
        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }

    /**
     * Returns the current list object; because picks replace it, callers should fetch it again
     * after the user changes the route photo.
     */
    public List<MessagePhoto> getRoutePhotos() {
        return mRoutePhotos;
    }

    //------------------SPOT PHOTOS--------------------
    private void showSpotPopupMenu() {
        PopupMenu popup = new PopupMenu(getContext(), mAddPhotoSpotImageView);
        popup.inflate(R.menu.grid_item_context_menu);

        MessagePhoto photo = mSpotPhotos.get(0);
        String mimeType = Helper.getMimeType(RunningParams.getMainContext(), Uri.parse(photo.getLocalUrl()));
        mimeType = mimeType.toLowerCase();
        if (!mimeType.equals("jpg") && !mimeType.equals("jpeg") && !mimeType.equals("png")) {
            popup.getMenu().findItem(R.id.change_grid_item).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.change_grid_item).setVisible(true);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.change_grid_item:
                        onChangeSpotPhotoClick(0);
                        return true;
                    case R.id.delete_grid_item:
                        onDeleteSpotPhotoClick(0);
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

    /**
     * Wires the add button in the spot section; a pick replaces mSpotPhotos with one entry and
     * shows it in mSpotGridView.
     */
    private void setupAddSpotPhotoButton() {
        ImageButton button = (ImageButton) _view.findViewById(R.id.fragment_edit_message_add_photo_spot_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "setupAddPhotoButton ");
                SelectImageDialogFragment sidf = new SelectImageDialogFragment();
                SelectImageDialogFragment.singlePhoto = true;
                sidf.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                    @Override
                    public void onImage(Uri uri) {
                        MessagePhoto messagePhoto = new MessagePhoto();
                        messagePhoto.setName(Helper.getFileNameType(uri));
                        messagePhoto.setLocalUrl(uri.toString());
                        mSpotPhotos = new ArrayList<>();
                        mSpotPhotos.add(messagePhoto);
                        mSpotGridView.setAdapter(new GridImageAdapter(getContext(), mSpotPhotos));
                    }
                });
                getFragmentManager()
                        .beginTransaction()
                        .add(sidf, SelectImageDialogFragment.class.getName())
                        .commit();
            }
        });
    }

    /**
     * Attached to mSpotGridView in onCreateView; it offers only change and delete for the tapped
     * spot photo.
     */
    private final AdapterView.OnItemClickListener onGridSpotItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

            // As in the general grid, the first cell anchors the popup to the whole spot grid.
            PopupMenu popup = new PopupMenu(getContext(), (position == 0 ? mSpotGridView : view), Gravity.TOP | Gravity.START);
            popup.inflate(R.menu.grid_item_context_menu);

            MessagePhoto photo = mSpotPhotos.get(position);
            String mimeType = Helper.getMimeType(RunningParams.getMainContext(), Uri.parse(photo.getLocalUrl()));
            mimeType = mimeType.toLowerCase();
            if (!mimeType.equals("jpg") && !mimeType.equals("jpeg") && !mimeType.equals("png")) {
                popup.getMenu().findItem(R.id.change_grid_item).setVisible(false);
            } else {
                popup.getMenu().findItem(R.id.change_grid_item).setVisible(true);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.change_grid_item:
                            onChangeSpotPhotoClick(position);
                            return true;
                        case R.id.delete_grid_item:
                            onDeleteSpotPhotoClick(position);
                            return true;
                        default:
                            return false;
                    }
                }
            });

            popup.show();
        }
    };

    /**
     * Clears the spot thumbnail the same way as the route delete, so the next tap opens the
     * picker.
     */
    private void onDeleteSpotPhotoClick(final int position) {
        mSpotPhotos.remove(position);
        mAddPhotoSpotImageView.setImageResource(android.R.color.transparent);
        mAddPhotoSpotImageView.setBackgroundResource(R.drawable.apps_gray4);
    }

    /**
     * Edits go out under REQUEST_CODE_SPOT_PHOTO_EDIT so the result is written back into
     * mSpotPhotos.
     */
    private void onChangeSpotPhotoClick(int position) {
        MessagePhoto photo = mSpotPhotos.get(position);
        openSpotPhotoForEdit(photo.getLocalUrl(), position);
    }

    private void openSpotPhotoForEdit(String uri, int listPosition) {
        try {
            Intent editIntent = new Intent(getContext(), PhotoEditActivity.class);
            editIntent.putExtra("uri", uri);
            editIntent.putExtra("position", listPosition);
            startActivityForResult(editIntent, REQUEST_CODE_SPOT_PHOTO_EDIT);
        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }

    /**
     * Returns the current spot list object, which a new pick replaces.
     */
    public List<MessagePhoto> getSpotPhotos() {
        return mSpotPhotos;
    }
}
