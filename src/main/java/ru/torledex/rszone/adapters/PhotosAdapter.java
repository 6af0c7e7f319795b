/*
 * Binds a list of message photos to a RecyclerView as square thumbnails that Universal Image
 * Loader loads from each photo's local URL. The item layout and thumbnail size depend on the
 * platform version: from Lollipop on, the full layout with 300 pixel squares, and before it a
 * lighter layout with 200 pixel squares. Display options are built once in the constructor. They
 * show a document icon while loading, for an empty URI and on failure, and they cache images in
 * memory and on disk.
 */
package ru.torledex.rszone.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import ru.torledex.rszone.R;
import ru.torledex.rszone.data.MessagePhoto;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.ItemViewHolder> {
	Context _context;
	RecyclerView _parent;
	List<MessagePhoto> _photos;
	private DisplayImageOptions options;

	public PhotosAdapter(Context context, RecyclerView parent, List<MessagePhoto> photos) {
		_context = context;
		_parent = parent;
		_photos = photos;
		// RGB_565 uses two bytes per pixel and has no alpha channel, and considerExifParams makes
		// the loader apply the photo's EXIF orientation.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.document_icon)
				.showImageForEmptyUri(R.drawable.document_icon)
				.showImageOnFail(R.drawable.document_icon)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View itemView;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			itemView = inflater.inflate(R.layout.feed_photos_adapter_elements_layout, null);
		} else {
			itemView = inflater.inflate(R.layout.feed_photos_adapter_elements_layout_lite, null);
		}
		return new ItemViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		int maxSize;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			maxSize = 300;
		} else {
			maxSize = 200;
		}

		// The sizes are raw pixels, because LayoutParams takes pixel values; CENTER_CROP fills the
		// square and cuts off whatever overflows it.
		holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(maxSize, maxSize));
		holder.imageView.setAdjustViewBounds(true);
		holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// The loading and progress listeners have empty bodies, so display depends only on the
		// options built in the constructor.
		ImageLoader.getInstance()
				.displayImage(_photos.get(position).getLocalUrl(), holder.imageView, options, new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					}
				}, new ImageLoadingProgressListener() {

					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
					}
				});
	}

	@Override
	public int getItemCount() {
		return _photos.size();
	}

	class ItemViewHolder extends RecyclerView.ViewHolder {
		ImageView imageView;

		public ItemViewHolder(View itemView) {
			super(itemView);

			imageView = (ImageView)itemView.findViewById(R.id.photos_adapter_image);
		}
	}

	/**
	 * Divides by the physical horizontal density over the 160 dpi baseline, then rounds: with an
	 * xdpi of 320, 300 px gives 150.
	 */
	public int pxToDp(int px) {
		DisplayMetrics displayMetrics = _context.getResources().getDisplayMetrics();

		int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return dp;
	}
}
