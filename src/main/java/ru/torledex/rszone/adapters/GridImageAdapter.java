package ru.torledex.rszone.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.torledex.rszone.R;
import ru.torledex.rszone.data.MessagePhoto;
import ru.torledex.rszone.data.UniversalLoader;

/**
 * Grid of the attached photos and files: a thumbnail from each photo's local URL (the document
 * icon for files that are not images) with the photo's comment under it when it has one. The
 * list is shown as it is, so notifyDataSetChanged picks up edited comments.
 */
public class GridImageAdapter extends BaseAdapter {
    private final Context _context;
    private final List<MessagePhoto> _photos;
    private final DisplayImageOptions options;

    public GridImageAdapter(Context context, List<MessagePhoto> photos) {
        _context = context;
        _photos = photos;
        // Инициализирует ImageLoader, если этого еще не сделали
        UniversalLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.document_icon)
                .showImageForEmptyUri(R.drawable.document_icon)
                .showImageOnFail(R.drawable.document_icon)
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return _photos.size();
    }

    @Override
    public MessagePhoto getItem(int position) {
        return _photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.grid_image_item, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_image_item_image);
        TextView commentView = (TextView) convertView.findViewById(R.id.grid_image_item_comment);

        MessagePhoto photo = _photos.get(position);
        ImageLoader.getInstance().displayImage(photo.getLocalUrl(), imageView, options);

        if (TextUtils.isEmpty(photo.getComments())) {
            commentView.setVisibility(View.GONE);
        } else {
            commentView.setText(photo.getComments());
            commentView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
