/*
 * Shows the attachments of one record as a grid, built from a static string of entries joined by
 * "!;!", where each entry is a URL that may carry a comment after "#". Image entries are drawn as
 * thumbnails and other files as a name with a type icon. A tap opens the shared WebViewFragment
 * viewer with the list of image URLs. A long press offers a download through DownloadManager, or
 * shows the comment. When created through newInstance with either flag set, the grid instead shows
 * checkbox cards that flip the send flag of matching entries in
 * AKMessageActivity.ListURLMessagePhoto or CheckListActivity.ListURLCheckListPhoto; the static
 * message must be set before the fragment is created.
 */
package ru.torledex.rszone.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.MalformedURLException;
import java.net.URL;

import ru.torledex.rszone.App;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.ListUtils;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.AKMessageActivity;
import ru.torledex.rszone.activities.CheckListActivity;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.data.ImagesSendURL;
import ru.torledex.rszone.data.PhotoResize;
import ru.torledex.rszone.data.UniversalLoader;

public class ImagesFragment extends Fragment {

    public String TAG ="ImagesFragment";
    /**
     * Joined attachment string that the caller assigns before creating the fragment; it is static,
     * so every instance reads the same value, and it is saved into the instance state so it can be
     * restored later.
     */
    public static String message;

    GridView gridView;
    public static FragmentManager fragmentManager;
    /**
     * Entries of message after splitting; the adapter indexes it directly, so grid positions equal
     * indexes into this array.
     */
    public String[] arrayUrls;

    /**
     * Separator between entries in message; it is passed to String.split as a regular expression.
     */
    String separatorItem="!;!";

    FireBaseLoader fb = FireBaseLoader.getInstance();

    /**
     * Selection mode flags read from the fragment arguments in onCreateView; getView may rewrite
     * them so that at most one stays true.
     */
    boolean isClientShow = false;
    boolean isClientShowAK = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the fragment for options menu callbacks so that onCreateOptionsMenu can change
        // the visibility of the host's toolbar items.
        setHasOptionsMenu(true);

        Log.e(TAG,"onCreate "+message);
        // overriding toolbar title
        getActivity().setTitle(getString(R.string.attaches_photo));
        // Throws a NullPointerException if the static message was not set before the fragment was
        // first created; a restored fragment reads it back from its saved state. split treats the
        // separator as a regular expression; "!;!" has no special characters, so it matches
        // literally. An empty message yields a one-element array holding
        // "", which the adapter treats as "nothing to show".
        if (message == null && savedInstanceState != null) {
            message = savedInstanceState.getString("message");
        }
        arrayUrls = message.split(separatorItem);

        // Clears the static open flags of the checklist, AK message and ZNR fragments while this
        // fragment is being created.
        CheckListFragment.openCheckList=false;
        AKMessageFragment.openAKList=false;
        ZNRFragment.openZNRList=false;

    }

    /**
     * Creates the fragment and stores both selection flags in its arguments; onCreateView reads
     * them back, so they must be set here and not assigned to the fields directly.
     */
    public static ImagesFragment newInstance(boolean _isClientShow, boolean isClientShowAK) {
        ImagesFragment imagesFragment = new ImagesFragment();
        Bundle args = new Bundle();
        args.putBoolean("isClientShow",_isClientShow);
        args.putBoolean("isClientShowAK",isClientShowAK);
        imagesFragment.setArguments(args);
        return imagesFragment;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);


        // findItem returns null for an item that is not in the host menu, so a missing item throws
        // here; each block is caught on its own so that a missing toolbar item does not stop the
        // upload item from being shown.
        try {
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);
            menu.findItem(R.id.main_menu_search).setVisible(false);

        }
        catch (NullPointerException ex){
            Helper.logException(ex);
        }

        try {
            menu.findItem(R.id.menu_upload_files_item).setVisible(true);

        }
        catch (NullPointerException ex){
            Helper.logException(ex);
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The flags are read here rather than in onCreate because the adapter built below reads
        // them in its constructor and in getView.
        if(getArguments()!=null) {
            if (getArguments().containsKey("isClientShow")) {
                isClientShow = getArguments().getBoolean("isClientShow");
            }
        }

        if(getArguments()!=null) {
            if (getArguments().containsKey("isClientShowAK")) {
                isClientShowAK = getArguments().getBoolean("isClientShowAK");
            }
        }

        Log.e(TAG,"onCreateView "+(message!=null));


        View view = inflater.inflate(R.layout.files_fragment, container, false);
        gridView = (GridView) view.findViewById(R.id.grid_files);
        // The adapter is created after both flags are set; its constructor shows the selection
        // hint only when one of them is true.
        gridView.setAdapter(new ImagesFragment.ImageAdapter(getActivity()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // When the image is already stored, getImageFullInternalPath returns a local path,
                // and the viewer opens that path; the value "error" means the image is not stored,
                // and the viewer falls back to the remote URL.
                String fileName = UniversalLoader.getInstance().GenerateImageName(arrayUrls[position]);
                fileName= ImageStorage.getImageFullInternalPath(fileName);
                Fragment webViewFragment = new WebViewFragment();
                if(!fileName.equals("error")){
                    WebViewFragment.url =  fileName;
                }
                else{
                    WebViewFragment.url = arrayUrls[position];
                }

                // The viewer's static list is rebuilt on every tap from the image entries only, so
                // its indexes differ from grid positions; for example, with entries doc.pdf,
                // a.jpg, b.png, tapping b.png gives list [a.jpg, b.png] and pos 1.
                WebViewFragment.arrayUrls1.clear();
                for (int i1=0; i1<arrayUrls.length;i1++){
                    String lowURL = arrayUrls[i1].toLowerCase();
                    if(lowURL.contains(".jpg")||lowURL.contains(".png")||lowURL.contains(".jpeg")||lowURL.contains(".JPG")){
                        WebViewFragment.arrayUrls1.add(arrayUrls[i1]);
                        // Only a tapped image sets pos, to its place among the images. A tapped
                        // entry that is not an image leaves pos at -1, so the viewer does not page.
                        if(i1==position){
                            WebViewFragment.pos=WebViewFragment.arrayUrls1.size()-1;
                        }
                    }
                }
                // Replaces the container content with the viewer and adds the step to the back
                // stack, so that Back returns to this grid.
                getActivity().getSupportFragmentManager()
                        .beginTransaction().replace(R.id.containerView, webViewFragment, "WebViewFragment")
                        .addToBackStack("WebViewFragment")
                        .commit();
            }
        });



        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, final int position, long id) {
                // Builds a popup anchored to the pressed cell, with a download item and a comment
                // item.
                PopupMenu popupMenu = new PopupMenu(getContext(), view, Gravity.TOP | Gravity.START);
                popupMenu.inflate(R.menu.grid_item_download_menu);
                final int mposition= position;
                String text = "";
                // Only the text between the first and second "#" counts as the comment; for
                // "x.jpg#crack" it is "crack". Entries with an empty comment, or with none, hide
                // the comment item.
                if(arrayUrls[position].contains("#")) {
                    String[] splitURL = arrayUrls[position].split("#");
                    if (splitURL.length > 1) {
                        if(!splitURL[1].equals("")){
                            text = splitURL[1];
                        }
                    }
                }
                // Copied into a final local so that the anonymous menu listener can read it after
                // this method returns.
                final String textComment = text;
                if(!textComment.equals("")){
                    popupMenu.getMenu().findItem(R.id.grid_item_download_menu_comments_grid_item).setVisible(true);
                }
                else popupMenu.getMenu().findItem(R.id.grid_item_download_menu_comments_grid_item).setVisible(false);

                popupMenu.setOnMenuItemClickListener(

                        new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                switch(item.getItemId()){
                                    case R.id.download_grid_item:
                                        onDownloadPhotoClick(mposition);
                                        return true;
                                    case R.id.grid_item_download_menu_comments_grid_item:
                                        onCommentsPhotoClick(textComment);
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        }
                );

                popupMenu.show();

                // Returning true consumes the long press, so the normal click listener does not
                // also open the viewer.
                return true;
            }
        });
        return view;
    }

    /**
     * Shows the comment text in a cancelable dialog whose single button only closes it.
     */
    private void onCommentsPhotoClick(String textComment) {
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity(),R.style.GWDDialogTheme);
        builder.setTitle("Комментарий к фотографии").setMessage(textComment).setCancelable(true).
                setNegativeButton("ОК",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Queues the entry URL with the system DownloadManager into the public Downloads folder; when
     * the device is offline nothing is queued and a toast says so.
     */
    private void onDownloadPhotoClick(int position) {
        if(HttpHelper.isOnline()) {
            try {
                // Uri.parse receives the full entry including any "#comment", which Uri treats as
                // the fragment part of the URL.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(arrayUrls[position]));
                String fileName = "";
                // The last path segment, without the "#" comment, becomes the saved file name; for
                // "a/b/c.jpg#text" that is "c.jpg". A URL ending in "/" produces an empty name, and
                // the file is then saved as "gz".
                String[] splitURL = arrayUrls[position].split("#")[0].split("/");
                if (splitURL.length > 0) {
                    fileName = splitURL[splitURL.length-1];
                }

                if(!fileName.equals("")){
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                }
                else request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "gz");
                // Lets the media scanner index the downloaded file; visibility 1 is the
                // DownloadManager value that keeps the notification visible after the download
                // completes.
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(1);
                // The service is taken from RunningParams' stored context, not from getActivity();
                // any exception from building or queueing the request is caught and reported with
                // an error toast.
                DownloadManager dm = (DownloadManager)RunningParams.getMainContext().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getActivity(), "Файл загружается", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Toast.makeText(getActivity(), "Ошибка при загрузке", Toast.LENGTH_SHORT).show();
                Helper.logException(ex);
            }
        }
        else Toast.makeText(getActivity(), "Отсутствует подключение к интернету. " +
                "Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue = false;
        switch(item.getItemId()){
            case android.R.id.home:
                getActivity().onBackPressed();
                returnValue=true;
                break;
            default:
                returnValue=super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;

    }

    /**
     * Serves one grid cell per entry of arrayUrls and builds each cell in getView in one of three
     * modes chosen by the two selection flags.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;

            // The hint toast is shown once per adapter, which means once per onCreateView, and
            // only in the selection modes.
            if(isClientShow || isClientShowAK) {
                Toast.makeText(getContext(), "Выберите фотографии для отображения " +
                        "в Личном кабинете Клиента", Toast.LENGTH_SHORT).show();
            }
        }

        public int getCount() {
            return arrayUrls.length;
        }

        public Object getItem(int i) {
            return arrayUrls[i];
        }

        /**
         * Every item reports id 0, so the click listeners use position and never id.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Each position gets its own view type, so the grid only hands back a recycled view that
         * was built for that same position.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * When convertView is null, inflates the cell and creates its holder; otherwise it reuses
         * the holder stored in the view tag. It then sets the comment marker and fills the cell
         * for the current mode.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            VHolder holder;
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.item_image_description, null);

                holder = new ImagesFragment.VHolder();
                holder.cardView = (CardView) convertView.findViewById(R.id.item_cardview_description);
                // The card and the checkbox start hidden and are only shown by the selection
                // branches below.
                holder.cardView.setVisibility(View.GONE);

                holder.txtName = (TextView) convertView.findViewById(R.id.item_textView_description);
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_imageView_description);
                holder.imageViewCheckbox = (CheckBox) convertView.findViewById(R.id.item_checkbox_description);
                holder.imageViewCheckbox.setVisibility(View.GONE);


                // A message that is empty splits into a single empty entry; that one cell hides
                // its image, so the grid shows nothing visible.
                if (arrayUrls.length==1 &&arrayUrls[0].length() == 0)
                    holder.imageView.setVisibility(View.GONE);
                else holder.imageView.setVisibility(View.VISIBLE);

                convertView.setTag(holder);
            } else {
                holder = (ImagesFragment.VHolder) convertView.getTag();
            }

            UniversalLoader universalLoader = UniversalLoader.getInstance();

            // The comment marker is looked up again on every call, not cached at inflation, and
            // starts hidden; it turns visible only when the entry has text after "#".
            holder.commentsImageView = (ImageView) convertView.findViewById(R.id.item_image_description_image_comments);
            holder.commentsImageView.setVisibility(View.GONE);

            if(arrayUrls[position].contains("#")) {
                String[] splitURL = arrayUrls[position].split("#");
                if (splitURL.length > 1) {
                    if(!splitURL[1].equals("")){
                        holder.commentsImageView.setVisibility(View.VISIBLE);
                    }
                    else holder.commentsImageView.setVisibility(View.GONE);
                }
            }


            // Normal mode: a stored copy under the generated name is shown with memory and disk
            // caching turned on; without a stored copy the entry URL is loaded with the rounded
            // display options, which have no caching set.
            if ( !isClientShow && !isClientShowAK) {

                DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(10)).build();
                String fileName = universalLoader.GenerateImageName(arrayUrls[position]);
                if (ImageStorage.imageExist(fileName)) {
                    options = new DisplayImageOptions.Builder()
                            .displayer(new RoundedBitmapDisplayer(10))
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();
                    universalLoader.GetImage(fileName,holder.imageView,options);
                } else {
                    universalLoader.LoadImage(arrayUrls[position], holder.imageView, universalLoader.GenerateImageName(arrayUrls[position]),true, options);
                }

                // The extension test runs on the lowercased full entry, so ".jpg" anywhere in the
                // URL, including inside the comment, counts as an image and hides the label.
                String lowURL = arrayUrls[position].toLowerCase();
                if(lowURL.contains(".jpg")||lowURL.contains(".png")||lowURL.contains(".jpeg")||lowURL.contains(".JPG")){
                    holder.txtName.setVisibility(View.GONE);
                }
                else {
                    // For non-images the label is the file name before its first dot; for example,
                    // ".../report.v2.pdf" becomes "report". The icon is then chosen from that
                    // text after the last dot of the file name.
                    String ext = "";
                    String[] splitURL=lowURL.split("/");

                    if(splitURL.length>0){
                        lowURL=splitURL[splitURL.length-1];
                        String[] splitName=lowURL.split("\\.");
                        if(splitName.length>0){
                            ext=splitName[splitName.length-1];
                            lowURL=splitName[0];
                            holder.txtName.setText(lowURL);
                        }
                    }

                    // contains is used instead of equals, so an extension that includes "pdf",
                    // "mp4", "qt" or "avi" as a substring also picks that icon; any other
                    // extension gets the document icon.
                    if(ext.contains("pdf"))
                        holder.imageView.setImageResource(R.drawable.pdf_icon);
                    else if(ext.contains("mp4")||ext.contains("qt")||ext.contains("avi"))
                        holder.imageView.setImageResource(R.drawable.video_icon);
                    else holder.imageView.setImageResource(R.drawable.document_icon);
                }
            } else {
                // Normalizes the flags in the field itself, and the result stays for later calls:
                // if isClientShowAK is true, isClientShow becomes false and the CheckListActivity
                // branch runs; otherwise isClientShow stays true and the AKMessageActivity branch
                // runs.
                isClientShow = !isClientShowAK;
                if (isClientShow) {
                    // мы в клиентском приложении и нам нужно показать включаемые для показа фотографии
                holder.imageView.setVisibility(View.GONE);
                holder.cardView.setVisibility(View.VISIBLE);
                // The checkbox shows the photo as its background, and its checked state mirrors
                // the send flag of the matching entry in AKMessageActivity.ListURLMessagePhoto.
                final CheckBox imageViewCheckboxFinal = holder.imageViewCheckbox;
                holder.imageViewCheckbox.setVisibility(View.VISIBLE);

                String fileName = universalLoader.GenerateImageName(arrayUrls[position]);
                    final String filenameFinal = fileName;
                    final String urlFinal = arrayUrls[position];
                // нужно сначала проверить свойство для фотографии в структуре, возможно фотка включена для показа
                for (ImagesSendURL element : AKMessageActivity.ListURLMessagePhoto) {
                    if (element.getUrl().equals(urlFinal)) {
                        imageViewCheckboxFinal.setChecked(element.isSend());
                    }
                }

                // A stored copy is loaded from its local path by Universal Image Loader, and the
                // result is applied only while the fragment is attached, because getResources
                // needs an attached fragment.
                if (ImageStorage.imageExist(fileName)) {
                    String imagePath = ImageStorage.getImageFullInternalPath(fileName);
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.loadImage(imagePath, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (!isAdded()) return;
                            Drawable d;
                            d = new BitmapDrawable(getResources(), loadedImage);
                            imageViewCheckboxFinal.setBackground((d));
                        }
                    });
                } else {
                    final String img = arrayUrls[position];
                    // PhotoResize is run as an AsyncTask. doInBackground only builds the server
                    // thumbnail address from the URL-encoded entry through HttpHelper.toServer and
                    // returns it, or an empty string if the URL is malformed. onPostExecute then
                    // loads that address on the main thread.
                    PhotoResize loadImages = new PhotoResize(App.getAppContext(), img) {
                        @Override
                        protected String doInBackground(String... arg0) {
                            String requestURL = "https://photos.example/photo/small.php?file=" +
                                    ListUtils.URLEncode(img) + "&trumb=475&url=N";
                            URL url = null;
                            String s = "";
                            try {
                                url = new URL(HttpHelper.toServer(requestURL));
                                s = String.valueOf(url);

                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                            return s;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            ImageLoader imageLoader = ImageLoader.getInstance();
                            imageLoader.loadImage(s, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // The background is set only while attached, but the bitmap is
                                    // saved under the generated name either way, so the next
                                    // getView finds it through imageExist.
                                    if (isAdded()) {
                                        Drawable d;
                                        d = new BitmapDrawable(getResources(), loadedImage);
                                        imageViewCheckboxFinal.setBackground((d));
                                    }
                                    // когда загрузили картинку то сохраняем ее
                                    if (!ImageStorage.imageExist(filenameFinal)) {
                                        ImageStorage.saveToSdCard(loadedImage, filenameFinal);
                                    }
                                }
                            });
                        }
                    };
                    // executeOnExecutor runs the tasks on the thread pool, so thumbnails for
                    // several cells resolve in parallel instead of one after another.
                    loadImages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Each tap writes the checkbox's new state into the send flag of every element
                // whose URL equals this entry.
                imageViewCheckboxFinal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (imageViewCheckboxFinal.isChecked()) {
                            for (ImagesSendURL element : AKMessageActivity.ListURLMessagePhoto) {
                                if (element.getUrl().equals(urlFinal)){
                                    element.setSend(true);
                                }
                            }

                        } else {
                            for (ImagesSendURL element : AKMessageActivity.ListURLMessagePhoto) {
                                if (element.getUrl().equals(urlFinal)){
                                    element.setSend(false);
                                }
                            }
                        }
                    }
                });
            } else {
                    // Reached only when isClientShow was just set to false, so this assignment
                    // always yields true and the checklist branch runs.
                    isClientShowAK = !isClientShow;
                    if (isClientShowAK)
                {
                    // мы в клиентском приложении и нам нужно показать включаемые для показа фотографии
                    holder.imageView.setVisibility(View.GONE);
                    holder.cardView.setVisibility(View.VISIBLE);
                    // Same card and checkbox flow as the branch above, but the send state lives in
                    // CheckListActivity.ListURLCheckListPhoto.
                    final CheckBox imageViewCheckboxFinal = holder.imageViewCheckbox;
                    holder.imageViewCheckbox.setVisibility(View.VISIBLE);

                    String fileName = universalLoader.GenerateImageName(arrayUrls[position]);
                    final String filenameFinal = fileName;
                    final String urlFinal = arrayUrls[position];
                    // нужно сначала проверить свойство для фотографии в структуре, возможно фотка включена для показа
                    for (ImagesSendURL element : CheckListActivity.ListURLCheckListPhoto) {
                        if (element.getUrl().equals(urlFinal)) {
                            imageViewCheckboxFinal.setChecked(element.isSend());
                        }
                    }

                    if (ImageStorage.imageExist(fileName)) {
                        String imagePath = ImageStorage.getImageFullInternalPath(fileName);
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        // This loader callback calls no isAdded check and uses the BitmapDrawable
                        // constructor that takes no Resources.
                        imageLoader.loadImage(imagePath, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                Drawable d;
                                d = new BitmapDrawable(loadedImage);
                                imageViewCheckboxFinal.setBackground((d));
                            }
                        });
                    } else {
                        final String img = arrayUrls[position];
                        // Same two-step thumbnail fetch as above: the background step builds the
                        // server address, and the main-thread step loads the bitmap, sets it as
                        // the checkbox background and stores it if it is not saved yet.
                        PhotoResize loadImages = new PhotoResize(App.getAppContext(), img) {
                            @Override
                            protected String doInBackground(String... arg0) {
                                String requestURL = "https://photos.example/photo/small.php?file=" +
                                        ListUtils.URLEncode(img) + "&trumb=475&url=N";
                                URL url = null;
                                String s = "";
                                try {
                                    url = new URL(HttpHelper.toServer(requestURL));
                                    s = String.valueOf(url);

                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                                return s;
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                super.onPostExecute(s);
                                ImageLoader imageLoader = ImageLoader.getInstance();
                                imageLoader.loadImage(s, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        if (isAdded()) {
                                            Drawable d;
                                            d = new BitmapDrawable(getResources(), loadedImage);
                                            imageViewCheckboxFinal.setBackground((d));
                                        }
                                        // когда загрузили картинку то сохраняем ее
                                        if (!ImageStorage.imageExist(filenameFinal)) {
                                            ImageStorage.saveToSdCard(loadedImage, filenameFinal);
                                        }
                                    }
                                });
                            }
                        };
                        loadImages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // Each tap copies the checkbox's new state into the send flag of every
                    // matching element of the checklist photo list.
                    imageViewCheckboxFinal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (imageViewCheckboxFinal.isChecked()) {
                                for (ImagesSendURL element : CheckListActivity.ListURLCheckListPhoto) {
                                    if (element.getUrl().equals(urlFinal)) {
                                        element.setSend(true);
                                    }
                                }

                            } else {
                                for (ImagesSendURL element : CheckListActivity.ListURLCheckListPhoto) {
                                    if (element.getUrl().equals(urlFinal)) {
                                        element.setSend(false);
                                    }
                                }
                            }
                        }
                    });
                }
            }

            }

            // The same convertView is returned whether it was inflated now or recycled; the view
            // type rule above means a recycled view always belongs to this position.
            return convertView;
        }
    }
    /**
     * Holds the views of one cell so that getView can reach them from the view tag without calling
     * findViewById again; commentsImageView is filled in on every getView call, not at inflation.
     */
    private static class VHolder {
        TextView txtName;
        ImageView imageView;
        CheckBox imageViewCheckbox;
        ImageView commentsImageView;
        CardView cardView;
    }
}
