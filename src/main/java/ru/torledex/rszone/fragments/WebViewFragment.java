/*
 * Shows one address in a WebView and, when given a list of image URLs, pages through them with
 * Prev/Next and an "n / total" counter. The input is copied into instance fields and saved in the
 * instance state, so a recreated fragment restores its place from the Bundle, not from the
 * statics, which by then are cleared. Every address goes through load. Local files that are
 * neither images nor text, and any download the WebView starts, go to an outside viewer through
 * openExternal. The progress bar is shown before each load and hidden when the page finishes, when
 * a download starts or when load gives up.
 */
package ru.torledex.rszone.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.data.UniversalLoader;

/**
 * Просмотр файла или страницы: локальная картинка, картинка по ссылке, PDF или страница.
 * Input travels through the static fields, set by the caller just before the transaction: url is
 * shown first; when pos points into arrayUrls1 (a list of image URLs), the previous/next buttons
 * move through that list. onCreate copies the three values and empties the list, so a later caller
 * that sets only url never pages through a stale list.
 */
public class WebViewFragment extends Fragment {

    /**
     * Address shown first. It is read only once, in onCreate of a fragment created without saved
     * state.
     */
    public static String url;
    /**
     * Shared by all instances. onCreate copies and clears it, so it must be filled right before
     * the transaction that creates the fragment.
     */
    public static List<String> arrayUrls1 = new ArrayList<>();
    /**
     * Index into arrayUrls1 of the entry that url stands for. -1, restored after each copy, means
     * no paging.
     */
    public static int pos = -1;

    /**
     * Copies of the statics owned by this instance. mPos moves with Prev/Next, and mUrl follows
     * the page shown.
     */
    private String mUrl;
    private ArrayList<String> mUrls;
    private int mPos;

    WebView webView;
    ProgressBar progressBar;
    Button btnPrev, btnNext;
    TextView txtCounter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A saved Bundle wins over the statics, which another caller may have changed or cleared
        // since.
        if (savedInstanceState != null) {
            mUrl = savedInstanceState.getString("url");
            mUrls = savedInstanceState.getStringArrayList("urls");
            mPos = savedInstanceState.getInt("pos", -1);
        } else {
            mUrl = url;
            // A copy is needed because the clear below would otherwise empty this instance's list
            // too.
            mUrls = new ArrayList<>(arrayUrls1);
            mPos = pos;
            arrayUrls1.clear();
            pos = -1;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // urls and pos are saved with url, or a recreated fragment would lose its paging.
        outState.putString("url", mUrl);
        outState.putStringArrayList("urls", mUrls);
        outState.putInt("pos", mPos);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Not every host menu has these items, so each block swallows the null.
        try {
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);
            menu.findItem(R.id.main_menu_search).setVisible(false);
        } catch (NullPointerException ex) {
        }
        try {
            menu.findItem(R.id.menu_upload_files_item).setVisible(false);
        } catch (NullPointerException ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_view_fragment_pages, container, false);
        webView = (WebView) view.findViewById(R.id.web_view_fragment_web);
        progressBar = (ProgressBar) view.findViewById(R.id.web_view_fragment_progress);
        btnPrev = (Button) view.findViewById(R.id.web_view_fragment_prev);
        btnNext = (Button) view.findViewById(R.id.web_view_fragment_next);
        txtCounter = (TextView) view.findViewById(R.id.web_view_fragment_counter);

        // Wide viewport with overview mode fits a large image or page to the screen width at
        // first, and built-in zoom allows pinching without the zoom buttons.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // File and content access let load show file: and content: URIs inside the WebView.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // A file the WebView cannot show itself (a PDF, a video) is handed to a viewer app.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                progressBar.setVisibility(View.GONE);
                openExternal(Uri.parse(url), mimetype);
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(mPos - 1);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(mPos + 1);
            }
        });

        // Example: three URLs with pos 1 show the bar, while a single URL or pos -1 (a plain url
        // call) hides it. updateButtons runs either way.
        boolean paging = mUrls.size() > 1 && mPos >= 0 && mPos < mUrls.size();
        view.findViewById(R.id.web_view_fragment_nav).setVisibility(paging ? View.VISIBLE : View.GONE);
        updateButtons();
        // The first page is mUrl as given, not looked up in the cache the way showPage does.
        load(mUrl);
        return view;
    }

    /**
     * Shows entry i of the list, from the local cache when ImageStorage holds a copy (as
     * ImagesFragment does for the first entry), otherwise from its URL.
     */
    void showPage(int i) {
        // The range check makes a click past either end do nothing, whatever the button state.
        if (i < 0 || i >= mUrls.size()) return;
        mPos = i;
        String item = mUrls.get(i);
        String local = ImageStorage.getImageFullInternalPath(UniversalLoader.getInstance().GenerateImageName(item));
        // "error" from ImageStorage means there is no cached copy, so the remote item is loaded.
        mUrl = local.equals("error") ? item : local;
        updateButtons();
        load(mUrl);
    }

    void updateButtons() {
        // Prev is off on the first entry and Next on the last. The counter is 1-based: going Next
        // from mPos 2 of 5 gives mPos 3 and "4 / 5".
        btnPrev.setEnabled(mPos > 0);
        btnNext.setEnabled(mPos < mUrls.size() - 1);
        txtCounter.setText((mPos + 1) + " / " + mUrls.size());
    }

    void load(String address) {
        // Nothing will call onPageFinished for an empty address, so the spinner is hidden here.
        if (address == null || address.length() == 0) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getString(R.string.not_format), Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = Uri.parse(address);
        // An address with no scheme, such as a bare path, matches neither branch and goes to
        // loadUrl unchanged.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("content") || scheme.equals("file")) {
            // Local files give no download callback, so their type is checked here.
            String mime = scheme.equals("content") ? getActivity().getContentResolver().getType(uri)
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(address).toLowerCase());
            // An unknown or missing extension gives a null type, and the file stays in the
            // WebView. Example: a .pdf file is application/pdf and opens outside, while .jpg and
            // .txt stay here.
            if (mime != null && !mime.startsWith("image/") && !mime.startsWith("text/")) {
                progressBar.setVisibility(View.GONE);
                openExternal(uri, mime);
                return;
            }
        } else if (scheme.equals("http") || scheme.equals("https")) {
            // Only http and https addresses are passed through HttpHelper.toServer before loading.
            address = HttpHelper.toServer(address);
        }
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(address);
    }

    void openExternal(Uri uri, String mime) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime);
            // The read grant lets the chosen app open a content URI that only this app may read.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception ex) {
            Helper.logException(ex);
            Toast.makeText(getActivity(), getString(R.string.web_view_fragment_no_viewer), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts as Back.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
