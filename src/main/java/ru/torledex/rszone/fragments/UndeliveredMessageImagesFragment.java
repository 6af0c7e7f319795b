/*
 * Shows the attachments of one undelivered message as a grid of thumbnails, and opens a tapped one
 * in WebViewFragment. The caller sets the static message, a string of URIs joined by "!;!".
 * onCreate splits it into urlsArray, which the grid adapter and the click handler both index by
 * position. When a cell's view is first inflated, the adapter starts a SimpleAsyncTask for that
 * cell. The task opens the URI through the content resolver, decodes a downsampled bitmap and
 * scales it. It stores the bitmap in mBitmapList under its position, then sets it on that cell's
 * ImageView.
 */
package ru.torledex.rszone.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class UndeliveredMessageImagesFragment extends Fragment {
    public String TAG = "UndeliveredMessageImagesFragment";
    /**
     * Keyed by grid position, not by URI, so two cells with the same URI decode and store
     * separately. Each cell's task writes to it in asyncWork and reads it back in doOnPostExecute.
     */
    private Map<Integer, Bitmap> mBitmapList = new ConcurrentHashMap<>(); // by position
    public static FragmentManager fragmentManager;
    GridView gridView;
    public String[] urlsArray;
    public static String message;
    /**
     * String.split treats this as a regular expression, but it holds no metacharacters, so it
     * matches literally. Trailing empty pieces are dropped, so "a!;!b!;!" gives two entries, a and
     * b.
     */
    String separatorItem = "!;!";
    FireBaseLoader fb = FireBaseLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().setTitle(getString(R.string.attaches_photo));
        // Reads the static message, so it must be set before this fragment is first created; a
        // restored fragment reads it back from its saved state. Each piece between "!;!"
        // separators becomes one grid cell and one URI to decode.
        if (message == null && savedInstanceState != null) {
            message = savedInstanceState.getString("message");
        }
        urlsArray = message.split(separatorItem);
        CheckListFragment.openCheckList = false;
        AKMessageFragment.openAKList = false;
        ZNRFragment.openZNRList = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            // findItem returns null for an id the inflated menu lacks, and the resulting
            // NullPointerException is swallowed. Any items after the missing one are then left as
            // they were.
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);
            menu.findItem(R.id.main_menu_search).setVisible(false);
        } catch (NullPointerException e) {}
    }


    /**
     * Empty public constructor, used by the framework when it recreates the fragment; the message
     * then comes back through onCreate.
     */
    public UndeliveredMessageImagesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.files_fragment, container, false);
        gridView = (GridView) view.findViewById(R.id.grid_files);
        gridView.setAdapter(new UndeliveredMessageImagesAdapter(getActivity()));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

                Fragment fragment = new WebViewFragment();
                // The tapped URI and the full list reach WebViewFragment through its static
                // fields, which are set before the transaction commits.
                WebViewFragment.url = urlsArray[position];
                // Cleared first so the static list holds exactly this message's URIs in grid
                // order. A tap on position 2 of five entries leaves five items and pos 2.
                WebViewFragment.arrayUrls1.clear();
                for(int i = 0; i<urlsArray.length; i++ ){
                    WebViewFragment.arrayUrls1.add(urlsArray[i]);
                    // pos is the index of the tapped entry itself.
                    if(i == position){
                        WebViewFragment.pos = WebViewFragment.arrayUrls1.size()-1;
                    }
                }
                // Replacing the container and adding to the back stack lets Back return to this
                // grid.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.containerView, fragment, "WebViewFragment")
                        .addToBackStack("WebViewFragment").commit();


    }

        });
        return view;
    }




        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like the system Back key. Every other item goes to the superclass, whose
        // result is returned.
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();

                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;

        }
        return res;
    }

    public class UndeliveredMessageImagesAdapter extends BaseAdapter {

        private Context mContext;

        public UndeliveredMessageImagesAdapter(Context c) {
            mContext = c;

        }

        public int getCount() {
            // The cell count matches the split message, so positions run from 0 to
            // urlsArray.length - 1 for getItem and for the decode tasks.
            return urlsArray.length;
        }

        public Object getItem(int position) {

            return urlsArray[position];
        }

        public long getItemId(int position) {
            return 0;
        }

        // one view type per position, so a recycled view always belongs to the same item
        public int getViewTypeCount() {
            return getCount();
        }

        public int getItemViewType(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            undeliveredHolder holder;

            // Work is done only for a freshly inflated view. Each position has its own view type,
            // so a recycled convertView already shows its own image and is returned untouched.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.fragment_undelivered_message_images, null);
                holder = new undeliveredHolder();
                holder.cardView = (CardView) convertView
                        .findViewById(R.id.undelivered_message_image_cardview);
                holder.cardView.setVisibility(View.VISIBLE);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.undelivered_message_image_imageview);
                convertView.setTag(holder);
                if (mBitmapList.size() <= urlsArray.length) {
                    // A final copy of the holder lets the anonymous task set the image on this
                    // exact cell when it finishes.
                    final undeliveredHolder holder1 = holder;
                    new SimpleAsyncTask(getActivity(), false) {
                        private String realPath = "";
                        @Override
                        protected void asyncWork() {
                            try {
                                Bitmap bitmap;
                                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                                // A sample size of 10 decodes roughly one tenth of the width and
                                // height, for example 4000x3000 becomes about 400x300, which keeps
                                // memory low before the rescale.
                                bitmapOptions.inSampleSize = 10;
                                bitmapOptions.inScaled = true;
                                // A URI that cannot be opened leaves in as null. The steps that
                                // follow then end in an exception, which the outer catch logs, so
                                // nothing is stored for that cell.
                                InputStream in = null;
                                try {
                                    in = RunningParams.getMainContext().getContentResolver().openInputStream(
                                            Uri.parse(urlsArray[position]));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    bitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
                                    // The file path resolved from the URI is passed with the
                                    // decoded bitmap to Helper.rotatedImage, whose result replaces
                                    // the bitmap.
                                    realPath = Helper.getPath(RunningParams.getMainContext(), Uri.parse(urlsArray[position]));
                                    bitmap = Helper.rotatedImage(bitmap, realPath);
                                } finally {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (bitmap != null) {
                                    // The bitmap is scaled so its longer side is 500, keeping the
                                    // source aspect ratio; the CENTER_CROP below fills the cell
                                    // from it.
                                    float scale = 500f / Math.max(bitmap.getWidth(), bitmap.getHeight());
                                    // Math.max(1, ...) keeps each side at least one pixel. A
                                    // 2000x1 bitmap scales by 0.25 to 500x0.25, which rounds to 0
                                    // and is raised to 1. A 400x300 bitmap scales by 1.25 to
                                    // 500x375.
                                    bitmap = Bitmap.createScaledBitmap(bitmap,
                                            Math.max(1, Math.round(bitmap.getWidth() * scale)),
                                            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                                    // Kept under its own position; a failed decode stores
                                    // nothing, so that cell stays empty.
                                    mBitmapList.put(position, bitmap);
                                }
                            } catch (Exception e) {
                                // Any exception from opening, decoding, rotating or scaling is
                                // logged here. It ends this cell's work without storing a bitmap.
                                Helper.logException(e);
                            }
                        }

                        @Override
                        protected void doOnPostExecute() {
                            try {
                                // A position with no bitmap gets null, which leaves the cell
                                // empty.
                                holder1.imageView.setImageBitmap(mBitmapList.get(position));
                                holder1.imageView.setAdjustViewBounds(true);
                                holder1.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                            catch (IndexOutOfBoundsException ex){
                                Helper.logException(ex);
                            }

                        }
                    }.execute();

                } else {
                    holder.imageView.setImageBitmap(mBitmapList.get(position));
                    holder.imageView.setAdjustViewBounds(true);
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
            return convertView;

        }

    }

    /**
     * Stored as the inflated view's tag. It is filled only once per inflated view, since recycled
     * views are not rebound.
     */
    private static class undeliveredHolder {
        ImageView imageView;
        CardView cardView;
    }

}
