/*
 * Shows the remote files whose URLs are in the static arrayUrls. When the first URL contains
 * "pdf", that URL alone is loaded into a WebView with JavaScript on. Otherwise a ViewPager gets
 * one page per URL and opens at the static position; each page loads its image through Universal
 * Image Loader while a progress bar stands in for it. Both statics have to be set before the view
 * is created, and the array needs at least one URL because arrayUrls[0] is read first.
 */
package ru.torledex.rszone.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ru.torledex.rszone.R;

/**
 * Фрагмент просмотра файлов
 */
public class ImagesPagerFragment extends Fragment {
    public String TAG = "ImagesPagerFragment";
    /**
     * Static, so whoever opens the fragment assigns it beforehand instead of passing it in;
     * onCreateView and the adapter both read it directly, for the page count and for each page's
     * URL.
     */
    public static String[] arrayUrls;
    /**
     * Index of the page the pager opens on; only the image branch uses it.
     */
    public static int position;
    ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the two menu callbacks of this fragment are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null when the menu lacks that id, which makes setVisible throw; the
        // catch swallows it, so if the first item is missing the second is not hidden either.
        try {
                menu.findItem(R.id.main_menu_tool).setVisible(false);
                menu.findItem(R.id.main_menu_filter).setVisible(false);

        }
        catch (NullPointerException ex)
        {

        }
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v;
        // A substring test on the first URL alone. For example, a URL with "pdf" anywhere in its
        // path or query picks the WebView, and any further URLs are then not shown.
        if(arrayUrls[0].contains("pdf")) {
            Log.e(TAG,"PDF");
            v = inflater.inflate(R.layout.web_view_fragment, container, false);
             WebView webView = (WebView) v.findViewById(R.id.web_view);

                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(arrayUrls[0]);


        }else
        {
            Log.e(TAG,"IMAGE");
            v = inflater.inflate(R.layout.pager_fragment, container, false);
            CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(
                    getActivity());
            viewPager = (ViewPager) v.findViewById(R.id.pager);
            viewPager.setAdapter(mCustomPagerAdapter);
            // Called after setAdapter because ViewPager ignores setCurrentItem while it has no
            // adapter.
            viewPager.setCurrentItem(position);
        }
        return v;
    }





    // Кастомфй адаптер для пейджера со слайдами
    class CustomPagerAdapter extends PagerAdapter {

        /**
         * The context is the hosting activity passed in onCreateView; the page inflater is taken
         * from it.
         */
        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One page per URL, read live from the static array.
            return arrayUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the page key, so an identity check
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Not attached here; it is added to the container once, just before it is returned as
            // the page key.
            View itemView = mLayoutInflater.inflate(R.layout.pager_item,
                    container, false);
            Log.e(TAG, "url " + arrayUrls[position]);
            final ImageView imageView = (ImageView) itemView
                    .findViewById(R.id.header_avatar);
            final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
            DisplayImageOptions options = new DisplayImageOptions.Builder().build();
            imageLoader.displayImage(arrayUrls[position], imageView, options,
                    new ImageLoadingListener() {
                        // The spinner replaces the image while loading and completion swaps them
                        // back. Failure and cancel only hide the spinner, so the image stays GONE
                        // and the page is left empty.
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            Log.e(TAG, "onLoadingStarted");
                            progressBar.setVisibility(View.VISIBLE);
                            imageView.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            Log.e(TAG, "onLoadingFailed");
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            Log.e(TAG, "onLoadingComplete");
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            Log.e(TAG, "onLoadingCancelled");
                            progressBar.setVisibility(View.GONE);
                        }
                    }

            );


            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned as the key.
            container.removeView((LinearLayout) object);
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // android.R.id.home is the action bar's Home button, which is handled like Back; other
        // items fall through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
