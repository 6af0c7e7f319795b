/*
 * Turns a list of ChatMessage objects into RecyclerView rows, choosing an incoming or outgoing
 * layout per message and lighter variants of each below Lollipop. The list is kept by reference,
 * so what add() or the caller puts into it is what gets rendered. Binding fills in the text, a
 * timestamp, the author, an avatar for incoming messages, a read indicator and a preview of the
 * first attached file. That preview is drawn from the local image cache, a remote URL or a device
 * URI. Long-pressing the preview offers a download of that file through the system
 * DownloadManager.
 */
package ru.torledex.rszone.adapters;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.ChatMessage;
import ru.torledex.rszone.data.GenerateImageAvatar;
import ru.torledex.rszone.data.UniversalLoader;
import ru.torledex.rszone.fragments.WebViewFragment;

public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.ViewHolder>{

    String TAG = "ChatMessagesAdapter";
    Context _context;
    List<ChatMessage> _chatMessageList;
    /**
     * View-type codes returned by getItemViewType and passed back to onCreateViewHolder to pick
     * the layout.
     */
    final static int IN_TYPE = 1;
    final static int OUT_TYPE = 2;

    public ChatMessagesAdapter(Context context, List<ChatMessage> chatMessageList)
    {
        _context = context;
        _chatMessageList = chatMessageList;
    }

    public void add(ChatMessage chatMessage)
    {
        _chatMessageList.add(chatMessage);
        notifyDataSetChanged(); // to render the list we need to notify
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage item = _chatMessageList.get(position);
        // Incoming and outgoing messages get different view types, so RecyclerView never reuses a
        // row of one layout for the other.
        if (item.isIncoming()) {
            return IN_TYPE;
        } else{
            return OUT_TYPE;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ViewHolder vh;
        View view;
        boolean isIn = (viewType == IN_TYPE);
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Inflating with a null parent means layout params declared on the XML root are not
            // applied; the row gets RecyclerView's default params.
            view = inflater.inflate((isIn) ? R.layout.client_chat_message_item_in : R.layout.client_chat_message_item_out, null);
        }else {
            view = inflater.inflate((isIn) ? R.layout.client_chat_message_item_in_lite : R.layout.client_chat_message_item_out_lite, null);
        }

        vh = new ViewHolder(view, isIn);
        return vh;
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView textView;
        public TextView timeView;
        public TextView authorView;
        public TextView attachNameView;
        public CircleImageView avatarView;
        public ImageView imgAuthorPhotoGenerated;
        public ImageView checkView;
        public ImageView attachImageView;
        public ProgressBar progressBar;
        public RelativeLayout attachImageLayout;
        public boolean isIncoming;

        public ViewHolder(View itemView, boolean isIncoming)
        {
            super(itemView);
            this.isIncoming = isIncoming;
            textView = (TextView) itemView.findViewById(R.id.chat_message_text_view);
            timeView = (TextView) itemView.findViewById(R.id.chat_message_time_view);
            authorView = (TextView) itemView.findViewById(R.id.chat_message_author_view);
            attachNameView = (TextView) itemView.findViewById(R.id.client_chat_message_item_attach_name);
            avatarView = (CircleImageView) itemView.findViewById(R.id.chat_message_avatar_view);
            imgAuthorPhotoGenerated = (ImageView) itemView.findViewById(R.id.client_chat_message_item_in_generated);
            checkView = (ImageView) itemView.findViewById(R.id.chat_message_readed_check_view);
            attachImageView = (ImageView) itemView.findViewById(R.id.chat_message_attach_image);
            progressBar = (ProgressBar) itemView.findViewById(R.id.chat_progressBar_image);
            ImageView checkView = (ImageView) itemView.findViewById(R.id.chat_message_readed_check_view);
            attachImageLayout = (RelativeLayout)itemView.findViewById(R.id.chat_message_attach_image_layout);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int pos)
    {

        ChatMessage chatMessage = _chatMessageList.get(pos);
        viewHolder.textView.setText(chatMessage.getText());
        // The file-name label is hidden on every bind and shown again only for non-image
        // attachments, because a recycled row may still display it from an earlier message.
        viewHolder.attachNameView.setVisibility(View.GONE);
        // The literal text "none" marks a message without text, so the text view is hidden rather
        // than showing that word.
        if (chatMessage.getText().equals("none")){
            viewHolder.textView.setVisibility(View.GONE);
        }else{
            viewHolder.textView.setVisibility(View.VISIBLE);
        }
        Log.e("!!!",viewHolder.textView.getText()+" "+chatMessage.getText());
        // A preformatted date string takes priority; the Date object chooses the format only when
        // that string is empty.
        if (TextUtils.isEmpty(chatMessage.getDateString()))
        {
            if (chatMessage.getDate() != null)
            {
                // Messages from today show only hours and minutes; older ones also show day, month
                // and a two-digit year.
                if (DateUtils.isToday(chatMessage.getDate().getTime()))
                {
                    viewHolder.timeView.setText(Helper.formatDate(chatMessage.getDate(), "HH:mm"));
                }
                else
                {
                    viewHolder.timeView.setText(Helper.formatDate(chatMessage.getDate(), "dd-MM-yy HH:mm"));
                }
            }
            else
            {
                viewHolder.timeView.setText("");
            }
        }
        else
        {
            String vremyax = chatMessage.getDateString().substring(0, chatMessage.getDateString().length() - 3);
            vremyax.replace("T", " ");
            viewHolder.timeView.setText(Helper.getDateFeed(chatMessage.getDateString()));
        }

        viewHolder.authorView.setText(chatMessage.getSenderFIO());
        // Same "none" convention as the message text: the author line is hidden instead of showing
        // the placeholder.
        if (chatMessage.getSenderFIO().equals("none")){
            viewHolder.authorView.setVisibility(View.GONE);
        }else{
            viewHolder.authorView.setVisibility(View.VISIBLE);
        }
        UniversalLoader universalLoader = UniversalLoader.getInstance();

        // Avatar views are set only for incoming messages; outgoing rows are not touched here.
        if (chatMessage.isIncoming())
        {
            // Order of preference: an image already stored under the client id, then a sender
            // photo whose URL contains "https", loaded with the client id as its image name, and
            // finally a drawable generated from the sender's name.
            if(ImageStorage.imageExist(chatMessage.getClientId())){
                viewHolder.imgAuthorPhotoGenerated.setVisibility(View.GONE);
                viewHolder.avatarView.setVisibility(View.VISIBLE);
                universalLoader.GetImage(chatMessage.getClientId(), viewHolder.avatarView);
            }else {
                if (!chatMessage.getSenderFoto().contains("https")) {
                    viewHolder.avatarView.setVisibility(View.GONE);
                    viewHolder.imgAuthorPhotoGenerated.setImageDrawable(GenerateImageAvatar.GenerateAvatar(chatMessage.getSenderFIO()));
                    viewHolder.imgAuthorPhotoGenerated.setVisibility(View.VISIBLE);
                } else {

                    viewHolder.imgAuthorPhotoGenerated.setVisibility(View.GONE);
                    viewHolder.avatarView.setVisibility(View.VISIBLE);
                    String urlFile = chatMessage.getSenderFoto();
                    String imageName = chatMessage.getClientId();
                    universalLoader.LoadImage(urlFile, viewHolder.avatarView, imageName);
                }
            }
        }
        // Only a message read by both client and manager gets ic_check_black; every other
        // combination, including read by just one side, shows ic_check_black_24px.
        if (chatMessage.isReadedByClient() && chatMessage.isReadedByManager())
        {
            viewHolder.checkView.setImageResource(R.mipmap.ic_check_black);
        }
        else if (!chatMessage.isReadedByClient() && !chatMessage.isReadedByManager())
        {
            viewHolder.checkView.setImageResource(R.mipmap.ic_check_black_24px);
        }
        else
        {
            viewHolder.checkView.setImageResource(R.mipmap.ic_check_black_24px);
        }
        // Listeners are attached again on every bind, replacing those left from the row's previous
        // message.
        viewHolder.attachImageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                PopupMenu popup = new PopupMenu(_context, v, Gravity.TOP | Gravity.START);
                popup.inflate(R.menu.grid_item_download_menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        switch (item.getItemId()) {
                            case R.id.download_grid_item:
                                // pos is the position captured at bind time, so the download
                                // targets the message that was bound when this listener was set.
                                onDownloadPhotoClick(pos);
                                return true;
                            default:
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
                // Returning true consumes the long press, so releasing the finger does not also
                // fire the click listener below.
                return true;
            }
        });
        viewHolder.attachImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full-screen viewing happens only when the adapter was created with a
                // MainActivity context; in any other host the tap does nothing.
                if (_context instanceof MainActivity) {
                    String localPath = ImageStorage.getImageFullInternalPath(_chatMessageList.get(pos).getFiles().get(0).getName());
                    // ImageStorage reports a missing cached file as the string "error"; in that
                    // case the remote URL is opened instead of the cached name.
                    if (!localPath.equals("error")) {
                        WebViewFragment.arrayUrls1.clear();
                        ((MainActivity) _context).fullScreenImage(_chatMessageList.get(pos).getFiles().get(0).getName());
                    } else {
                        ((MainActivity) _context).fullScreenImage(_chatMessageList.get(pos).getFiles().get(0).getExternalUrl());
                    }
                }
            }
        });
        // The preview is cleared and reset to wrap_content before any branch runs, so a recycled
        // row never keeps the previous message's image or its fixed 150- or 200-pixel size.
        viewHolder.attachImageView.setImageDrawable(null);
        viewHolder.attachImageView.setImageResource(android.R.color.transparent);
        FrameLayout.LayoutParams layoutParams=
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewHolder.attachImageView.setLayoutParams(layoutParams);
        viewHolder.attachImageView.requestLayout();
        // The file count is a string; any value other than exactly "0" means the message has an
        // attachment.
        if (!_chatMessageList.get(pos).getFileCount().equals("0"))
        {
            viewHolder.attachImageLayout.setVisibility(View.VISIBLE);
            // When a count is reported but the files list is still empty, only the progress bar is
            // shown in place of the preview.
            if (_chatMessageList.get(pos).getFiles().size() == 0)
            {
                viewHolder.attachImageView.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                // Only the first file of a message is ever previewed.
                String localPath = ImageStorage.getImageFullInternalPath(_chatMessageList.get(pos).getFiles().get(0).getName());
                if (!localPath.equals("error")) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .build();
                    universalLoader.GetImage(_chatMessageList.get(pos).getFiles().get(0).getName(), viewHolder.attachImageView);
                    viewHolder.attachImageView.setVisibility(View.VISIBLE);
                } else {
                    String externalUrlPhoto = _chatMessageList.get(pos).getFiles().get(0).getExternalUrl();
                    // An external URL containing "http" counts as remote; anything else is treated
                    // as a device URI and loaded in the final else branch.
                    if (externalUrlPhoto.contains("http")) {
                        // Image extensions are matched as substrings anywhere in the URL, not only
                        // at its end.
                        if (externalUrlPhoto.contains(".jpg") | externalUrlPhoto.contains(".png") | externalUrlPhoto.contains(".jpeg") | externalUrlPhoto.contains(".JPG")) {
                            viewHolder.attachImageView.setImageDrawable(null);
                            viewHolder.attachImageView.setImageResource(android.R.color.transparent);
                            viewHolder.progressBar.setVisibility(View.GONE);
                            viewHolder.attachImageView.setVisibility(View.VISIBLE);
                            _chatMessageList.get(pos).getFiles().get(0).getExternalUrl();
                            // The file's name goes along as the image name, the same name GetImage
                            // uses above to find the cached copy.
                            universalLoader.LoadImage(_chatMessageList.get(pos).getFiles().get(0).getExternalUrl(), viewHolder.attachImageView, _chatMessageList.get(pos).getFiles().get(0).getName(), true);
                        } else {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            viewHolder.attachImageView.setVisibility(View.VISIBLE);
                            // Non-image files get a fixed 150 by 150 icon instead of a preview.
                            viewHolder.attachImageView.getLayoutParams().width = 150;
                            viewHolder.attachImageView.getLayoutParams().height = 150;
                            viewHolder.attachImageView.requestLayout();

                            // The type is judged by substrings: ".pdf" gives the PDF icon, ".mp4",
                            // ".qt" or ".avi" give the video icon, and anything else gives the
                            // generic document icon.
                            if (externalUrlPhoto.contains(".pdf")) {
                                viewHolder.attachImageView.setImageResource(R.drawable.pdf_icon);
                            } else if (externalUrlPhoto.contains(".mp4") || externalUrlPhoto.contains(".qt") || externalUrlPhoto.contains(".avi")) {
                                viewHolder.attachImageView.setImageResource(R.drawable.video_icon);
                            } else {
                                viewHolder.attachImageView.setImageResource(R.drawable.document_icon);
                            }

                            viewHolder.attachNameView.setVisibility(View.VISIBLE);
                            String fileName;
                            // The label comes from the lowercased URL. For example, a URL ending
                            // in /docs/Report.Final.PDF gives the last segment "report.final.pdf";
                            // splitting on dots and joining the first and last pieces shows
                            // "report.pdf".
                            fileName = externalUrlPhoto.toLowerCase();
                            String[] splitURL = fileName.split("/");

                            // split drops trailing empty strings, so a URL made only of slashes
                            // yields an empty array; this check avoids indexing into it.
                            if (splitURL.length > 0) {
                                fileName = splitURL[splitURL.length - 1];
                                String[] splitName = fileName.split("\\.");
                                if (splitName.length > 0) {
                                    fileName = splitName[0];
                                    String type = splitName[splitName.length - 1];
                                    viewHolder.attachNameView.setText(splitName.length > 1 ? fileName + "."+ type : fileName);
                                }
                            }
                        }
                    } else { // загрузка из файла
                        try {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            String path = _chatMessageList.get(pos).getFiles().get(0).getExternalUrl();
                            String decodedImage = path;
                            // If the URI yields no drawable, getDrawable() below returns null, and
                            // the resulting exception sends control to the catch block's document
                            // icon.
                            viewHolder.attachImageView.setImageURI(Uri.parse(decodedImage));

                            // Scale the image to a width of 200 keeping its aspect ratio
                            int intendedWidth = 200;
                            int originalWidth = viewHolder.attachImageView.getDrawable().getIntrinsicWidth();
                            int originalHeight = viewHolder.attachImageView.getDrawable().getIntrinsicHeight();
                            // For example, a 400 by 300 drawable gives a scale of 200/400 = 0.5
                            // and a height of round(300 × 0.5) = 150, so the view becomes 200 by
                            // 150.
                            float scale = (float) intendedWidth / originalWidth;
                            int nh = Math.round(originalHeight * scale);

                            FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            viewHolder.attachImageView.setLayoutParams(layoutParams1);
                            viewHolder.attachImageView.getLayoutParams().width = intendedWidth;
                            viewHolder.attachImageView.getLayoutParams().height = nh;
                            viewHolder.attachImageView.requestLayout();
                            viewHolder.attachImageView.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            // Any failure on the local-file path falls back to a 150 by 150
                            // document icon, with the progress bar left visible.
                            Helper.logException(ex);
                            viewHolder.progressBar.setVisibility(View.VISIBLE);

                            layoutParams =
                                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            viewHolder.attachImageView.setLayoutParams(layoutParams);
                            viewHolder.attachImageView.getLayoutParams().width = 150;
                            viewHolder.attachImageView.getLayoutParams().height = 150;
                            viewHolder.attachImageView.requestLayout();

                            viewHolder.attachImageView.setImageResource(R.drawable.document_icon);
                            viewHolder.attachImageView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
        else
        {
            // No attachment: the whole preview area is hidden, including any spinner or image left
            // from a recycled row.
            viewHolder.attachImageLayout.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.attachImageView.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        // The count reads the shared list directly, so changes made to it elsewhere appear only
        // after a notify call.
        return _chatMessageList.size();
    }

    /**
     * Queues the first file of the message at position for download to the public Downloads
     * folder, named after the URL's last path segment, and reports the outcome in a toast.
     */
    private void onDownloadPhotoClick(int position) {

        Uri link;
        // When the device is offline, only a toast is shown and no request is built.
        if (HttpHelper.isOnline()) {
            try {
                link = Uri.parse(_chatMessageList.get(position).getFiles().get(0).getExternalUrl());
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(_chatMessageList.get(position).getFiles().get(0).getExternalUrl()));
                String fileName = "";
                // For example, a URL ending in "/files/photo.jpg" is saved as "photo.jpg"; when no
                // segment is found, the fixed name "gz" is used.
                String[] splitURL = _chatMessageList.get(position).getFiles().get(0).getExternalUrl().split("/");

                if (splitURL.length > 0) {
                    fileName = splitURL[splitURL.length - 1];
                }

                if (!fileName.equals("")) {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                } else {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "gz");
                }
                // Lets the media scanner index the file, and keeps a notification visible after
                // the download completes.
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // The DownloadManager service comes from RunningParams' main context, not from the
                // adapter's own context.
                DownloadManager dm = (DownloadManager) RunningParams.getMainContext().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(_context, "Файл загружается", Toast.LENGTH_SHORT).show();
            }
            catch (Exception ex)
            {
                // Parsing or enqueue failures are logged and shown as an error toast instead of
                // propagating to the caller.
                Toast.makeText(_context, "Ошибка при загрузке", Toast.LENGTH_SHORT).show();
                Helper.logException(ex);
            }
        } else {
            Toast.makeText(_context, "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();
        }
    }
}
