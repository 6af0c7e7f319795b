/*
 * Loads an image from the content URI passed in the launching intent and lets the user pan and
 * zoom it, draw brush strokes, lines, arrows, rectangles and text on it, and rotate it in quarter
 * turns. It then writes the result as a JPEG to external storage and returns the file's URI as the
 * activity result. Committed edits are kept as CanvasOperation objects in image pixel coordinates.
 * renderPhoto replays them onto a fresh copy of the decoded bitmap, crops the visible window at
 * the current offset and zoom, scales it to the view and shows it. Touches go to the pan and pinch
 * detectors when no instrument is selected, and otherwise to a LineDrawDetector. Its start, move
 * and end callbacks draw previews in view coordinates and commit operations in image coordinates.
 * The first render waits for the image view's layout, because viewport sizes are derived from the
 * view's height and width.
 */
package ru.torledex.rszone.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.App;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.Settings;
import ru.torledex.rszone.data.MyExceptionHandler;
import ru.torledex.rszone.photoedit.CanvasOperation;
import ru.torledex.rszone.photoedit.LineDrawDetector;
import ru.torledex.rszone.photoedit.OperationArrow;
import ru.torledex.rszone.photoedit.OperationBrush;
import ru.torledex.rszone.photoedit.OperationLine;
import ru.torledex.rszone.photoedit.OperationRectangle;
import ru.torledex.rszone.photoedit.OperationText;

import yuku.ambilwarna.AmbilWarnaDialog;

public class PhotoEditActivity extends AppCompatActivity {

    /**
     * Intent extra holding the image's content URI as a string; renderPhoto parses and opens it
     * the first time it runs.
     */
    public static final String EXTRA_KEY_URI = "uri";

    /**
     * Intent extra with the caller's int position. It is echoed back in the result (-1 when
     * absent), and whether it is present decides what the back button does.
     */
    public static final String EXTRA_KEY_POSITION = "position";

    private static final String TAG = "AK_PHOTO_EDIT_ACTIVITY";

    /**
     * Committed edits in image pixel coordinates. Each full render and the save replay them in
     * order, and undo drops the last one.
     */
    private final List<CanvasOperation> operationList = new ArrayList<>();

    private ImageView imageView;

    private ImageButton colorButton;

    /**
     * Sizes are popup menu indices 0, 1 or 2 as returned by getCheckedMenu. The color and the
     * sizes are restored in onCreate and persisted in onDestroy.
     */
    private int selectedColor;
    private int selectedBrushSize;
    private int selectedLineSize;
    private int selectedArrowSize;
    private int selectedRectangleSize;
    private int selectedTextSize;

    /**
     * Dimensions of the decoded original, set once when it is first loaded; renderPhoto clamps the
     * viewport and offsets to them.
     */
    private int imageHeight;
    private int imageWidth;

    /**
     * zoom is screen pixels per image pixel, and the offsets are the image pixel at the view's
     * top-left corner. A touch at view point (x, y) maps to image point (xOffset + x / zoom,
     * yOffset + y / zoom).
     */
    private float zoom = 1;
    private int xOffset = 0;
    private int yOffset = 0;
    private float xPanRemainder = 0;
    private float yPanRemainder = 0;

    /**
     * originalBitmap is decoded once and never drawn on. paintableBitmap is a mutable copy with
     * the operations replayed. bitmapCropped is the visible window scaled to the view, recycled
     * and rebuilt on every render.
     */
    private Bitmap originalBitmap = null;
    private Bitmap paintableBitmap = null;
    private Bitmap bitmapCropped = null;

    private GestureDetectorCompat gestureDetector = null;
    private ScaleGestureDetector scaleGestureDetector = null;
    private LineDrawDetector lineDrawDetector = null;

    private ImageButton rotateButton;
    private int selectedRotate;
    /**
     * Quarter turns requested by the rotate button; savePhotoAndFinish rotates the saved image by
     * this count times 90 degrees.
     */
    private int mCountRotate = 0;


    /**
     * Selects which tool touch input drives. NONE sends touches to panning and pinch zoom instead
     * of drawing.
     */
    enum Instrument {
        NONE,
        BRUSH,
        LINE,
        ARROW,
        RECTANGLE,
        TEXT,
        ROTATE
    }

    private Instrument currentInstrument = Instrument.NONE;

    /**
     * Current brush stroke in image coordinates as flat x, y floats. The start point is added
     * once, each move point twice and the end point once, so the list reads p0 p1 p1 p2 p2 … pn,
     * where each consecutive group of four floats is one segment.
     */
    private final List<Float> brushPoints = new ArrayList<>();

    /**
     * The same stroke in raw view coordinates, used only for the live preview drawn onto the
     * already scaled bitmapCropped.
     */
    private final List<Float> brushPointsTemp = new ArrayList<>();

    /**
     * Text from the text dialog's OK button; it stays null until the dialog has been confirmed
     * once.
     */
    private String textToDraw = null;

    /**
     * True until the first layout-triggered render, which fits the whole image into the view
     * instead of using the offset and zoom viewport.
     */
    private boolean firstRender = true;

    /**
     * Most recently placed text. A new touch in TEXT mode removes it so the text can be dragged to
     * a new spot. It is cleared on every instrument change, so text placed earlier stays fixed.
     */
    private OperationText lastTextOperation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Failures in super.onCreate or setContentView are logged, and the handler is installed
        // again unconditionally below.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_photo_edit);
        } catch (Exception ex) {
            Helper.logException(ex);
            Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(PhotoEditActivity.this));
        }

        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(PhotoEditActivity.this));
        findViewById(R.id.layout_app_bar_main2);

        // The Up arrow reaches onOptionsItemSelected as android.R.id.home and goes through the
        // same save-or-discard flow as the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_chevron_left_white_36dp);

        setTitle(R.string.photo_editing);

        // Restores the last color and sizes. The color defaults to the theme color, and each size
        // defaults to index 1, the middle menu entry.
        selectedColor = Settings.getInt("photo_editor_color",
                ContextCompat.getColor(this, R.color.main_theme_color));
        selectedBrushSize = Settings.getInt("photo_editor_brush_size", 1);
        selectedLineSize = Settings.getInt("photo_editor_line_size", 1);
        selectedArrowSize = Settings.getInt("photo_editor_arrow_size", 1);
        selectedRectangleSize = Settings.getInt("photo_editor_rectangle_size", 1);
        selectedTextSize = Settings.getInt("photo_editor_text_size", 1);

        colorButton = (ImageButton) findViewById(R.id.edit_color);
        colorButton.setBackgroundColor(selectedColor);

        rotateButton = (ImageButton) findViewById(R.id.edit_rotate);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotates only the bitmap on screen, by 90 degrees per click. paintableBitmap is
                // not rotated, so the next render shows the image unrotated again, while the count
                // is kept for the save.
                Matrix matrix = new Matrix();
                mCountRotate ++;

				// The count cycles 1, 2, 3, 4, 1. After four clicks it is 4, which is 360 degrees
				// on save, and a fifth click sets it to 1.
				if(mCountRotate == 5)
				mCountRotate = 1;

                // The preview turns by a quarter each click; the full count is applied on save
                matrix.postRotate(90);

                // paintableBitmap is non-null only after a render, which also creates the
                // bitmapCropped being rotated here.
                if (paintableBitmap != null) {
					bitmapCropped = Bitmap.createBitmap(bitmapCropped, 0, 0, bitmapCropped.getWidth(), bitmapCropped.getHeight(), matrix, false);

                    imageView.setImageBitmap(bitmapCropped);
                }
            }
        });

        imageView = (ImageView) findViewById(R.id.image_view);

        // View sizes are zero before layout, so the first render runs here. The listener removes
        // itself so only the first layout triggers it, and firstRender is cleared after the call
        // so later renders use the offset and zoom viewport.
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                imageView.removeOnLayoutChangeListener(this);
                renderPhoto(xOffset, yOffset, zoom, false, false, null);
                firstRender = false;
            }
        });

        // distanceX and distanceY are the previous finger position minus the current one in screen
        // pixels. Dividing by zoom turns them into image pixels, so the window moves against the
        // drag and the image follows the finger. For example, at zoom 2 a 40 px drag to the left
        // gives distanceX 40 and adds 20 to xOffset. The fraction that does not fit the int offsets
        // is carried to the next event, and renderPhoto clamps and stores the result.
        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                switch (currentInstrument) {
                    case NONE:
                        Log.e(TAG, "onScroll");
                        float dx = xPanRemainder + distanceX / zoom;
                        float dy = yPanRemainder + distanceY / zoom;
                        xOffset += (int) dx;
                        yOffset += (int) dy;
                        xPanRemainder = dx - (int) dx;
                        yPanRemainder = dy - (int) dy;
                        renderPhoto(xOffset, yOffset, zoom, false, true, null);
                }
                return true;
            }
        });

        // Returning false from onScale keeps the detector accumulating from the last handled
        // event. getScaleFactor therefore stays relative to the pinch start, and multiplying it by
        // the unchanged zoom field gives the total zoom. temporaryZoom true renders the preview
        // without storing it.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                switch (currentInstrument) {
                    case NONE:
                        float newZoom = zoom * detector.getScaleFactor();
                        float newXOffset = xOffset;
                        float newYOffset = yOffset;
                        renderPhoto((int) newXOffset, (int) newYOffset, newZoom, true, true, null);
                }
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Commits the pinch by storing the final factor. renderPhoto then recomputes the
                // actual zoom from the clamped viewport and stores that value too.
                switch (currentInstrument) {
                    case NONE:
                        float newXOffset = xOffset;
                        float newYOffset = yOffset;
                        zoom = zoom * detector.getScaleFactor();
                        renderPhoto((int) newXOffset, (int) newYOffset, zoom, false, true, null);
                }
            }
        });

        // Previews are built from raw view coordinates plus the current zoom and drawn onto the
        // already scaled bitmapCropped. Commits are built from image coordinates without a zoom
        // and added to operationList for replay at full resolution.
        lineDrawDetector = new LineDrawDetector(new LineDrawDetector.OnLineListener() {
            @Override
            public void onLineStart(MotionEvent e1) {
                float x1 = xOffset + e1.getX() / zoom;
                float y1 = yOffset + e1.getY() / zoom;
                switch (currentInstrument) {
                    case BRUSH:
                        // Starts a new stroke in both coordinate systems, dropping whatever the
                        // previous stroke left in the lists.
                        brushPoints.clear();
                        brushPoints.add(x1);
                        brushPoints.add(y1);
                        brushPointsTemp.clear();
                        brushPointsTemp.add(e1.getX());
                        brushPointsTemp.add(e1.getY());
                        renderPhoto(xOffset, yOffset, zoom, false, false, new
                                OperationBrush(brushPointsTemp, selectedColor,
                                selectedBrushSize, zoom));
                        return;
                    case TEXT:
                        // Removes the previous text so this drag repositions it. A re-render is
                        // needed only if that text was actually in the list.
                        if (operationList.remove(lastTextOperation)) {
                            renderPhoto(xOffset, yOffset, zoom, false, false, null);
                        }
                        return;
                }
            }

            @Override
            public void onLineMove(MotionEvent e1, MotionEvent e2) {
                float x2 = xOffset + e2.getX() / zoom;
                float y2 = yOffset + e2.getY() / zoom;
                switch (currentInstrument) {
                    // Each move point is appended twice, so it ends one segment and starts the
                    // next. A preview passed to renderPhoto skips the full replay and only
                    // re-crops, which keeps per-move cost low.
                    case BRUSH:
                        brushPoints.add(x2);
                        brushPoints.add(y2);
                        brushPoints.add(x2);
                        brushPoints.add(y2);
                        brushPointsTemp.add(e2.getX());
                        brushPointsTemp.add(e2.getY());
                        brushPointsTemp.add(e2.getX());
                        brushPointsTemp.add(e2.getY());
                        renderPhoto(xOffset, yOffset, zoom, false, false, new
                                OperationBrush(brushPointsTemp, selectedColor,
                                selectedBrushSize, zoom));
                        return;
                    // Line, arrow and rectangle previews run from the touch-down point e1 to the
                    // current point e2 and are rebuilt on every move.
                    case LINE:
                        renderPhoto(xOffset, yOffset, zoom, false, false, new
                                OperationLine(e1.getX(), e1.getY(),
                                e2.getX(), e2.getY(),
                                selectedColor,
                                selectedLineSize,
                                zoom));
                        return;
                    case ARROW:
                        renderPhoto(xOffset, yOffset, zoom, false, false, new
                                OperationArrow(e1.getX(), e1.getY(),
                                e2.getX(), e2.getY(),
                                selectedColor,
                                selectedArrowSize,
                                zoom));
                        return;
                    case RECTANGLE:
                        renderPhoto(xOffset, yOffset, zoom, false, false, new
                                OperationRectangle(e1.getX(), e1.getY(),
                                e2.getX(), e2.getY(),
                                selectedColor,
                                selectedRectangleSize,
                                zoom));
                        return;
                    // Text follows the finger: only the current point e2 is used, not where the
                    // drag started.
                    case TEXT:
                        renderPhoto(xOffset, yOffset, zoom, false, false, new
                                OperationText(e2.getX(), e2.getY(),
                                selectedColor,
                                selectedTextSize,
                                textToDraw,
                                zoom));
                        return;
                }
            }

            @Override
            public void onLine(MotionEvent e1, MotionEvent e2) {
                float x1 = xOffset + e1.getX() / zoom;
                float y1 = yOffset + e1.getY() / zoom;
                float x2 = xOffset + e2.getX() / zoom;
                float y2 = yOffset + e2.getY() / zoom;
                // Converts both endpoints to image coordinates and commits the operation. The full
                // re-render that follows drops the preview and shows the committed result.
                switch (currentInstrument) {
                    case BRUSH:
                        // The end point is added once, completing the final segment pair started
                        // by the last move.
                        brushPoints.add(x2);
                        brushPoints.add(y2);
                        operationList.add(new OperationBrush(brushPoints, selectedColor,
                                selectedBrushSize));
                        renderPhoto(xOffset, yOffset, zoom, false, false, null);
                        return;
                    case LINE:
                        operationList.add(new OperationLine(x1, y1, x2, y2,
                                selectedColor, selectedLineSize));
                        renderPhoto(xOffset, yOffset, zoom, false, false, null);
                        return;
                    case ARROW:
                        operationList.add(new OperationArrow(x1, y1, x2, y2,
                                selectedColor, selectedArrowSize));
                        renderPhoto(xOffset, yOffset, zoom, false, false, null);
                        return;
                    case RECTANGLE:
                        operationList.add(new OperationRectangle(x1, y1, x2, y2,
                                selectedColor, selectedRectangleSize));
                        renderPhoto(xOffset, yOffset, zoom, false, false, null);
                        return;
                    case TEXT:
                        // Kept so that the next touch in TEXT mode can remove this text and place
                        // it again.
                        lastTextOperation = new OperationText(x2, y2, selectedColor, selectedTextSize, textToDraw);
                        operationList.add(lastTextOperation);
                        renderPhoto(xOffset, yOffset, zoom, false, false, null);
                        return;
                }
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When no instrument is active, touches go to both the pan and the pinch detector;
                // otherwise only the drawing detector sees them. Returning true keeps the view
                // receiving the gesture's later move and up events.
                switch (currentInstrument) {
                    case NONE:
                        // Pass to drag and pinch and zoom detector
                        gestureDetector.onTouchEvent(event);
                        boolean res = scaleGestureDetector.onTouchEvent(event);
                        Log.e(TAG, "TOUCH " + res);
                        break;
                    default:
                        // Pass to paint detector
                        lineDrawDetector.onTouchEvent(event);
                }
                return true;
            }
        });

        setupToolbar();
    }

    @Override
    protected void onDestroy() {
        Settings.setInt("photo_editor_color", selectedColor);
        Settings.setInt("photo_editor_brush_size", selectedBrushSize);
        Settings.setInt("photo_editor_line_size", selectedLineSize);
        Settings.setInt("photo_editor_arrow_size", selectedArrowSize);
        Settings.setInt("photo_editor_rectangle_size", selectedRectangleSize);
        Settings.setInt("photo_editor_text_size", selectedTextSize);
        if (originalBitmap != null) {
            originalBitmap.recycle();
        }
        if (paintableBitmap != null) {
            paintableBitmap.recycle();
        }
        if (bitmapCropped != null) {
            bitmapCropped.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (operationList.size() > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.GWDDialogTheme);
            dialog.setMessage(R.string.save_changes);
            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    savePhotoAndFinish();
                }
            });
            dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!getIntent().hasExtra(EXTRA_KEY_POSITION)) {
                        operationList.clear();

                        savePhotoAndFinish();
                    } else {
                        PhotoEditActivity.super.onBackPressed();
                    }
                }
            });
            dialog.show();
        } else if (!getIntent().hasExtra(EXTRA_KEY_POSITION)) {
            savePhotoAndFinish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both cases also fall through to the superclass handler after running.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_save:
                savePhotoAndFinish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null for NONE and ROTATE, which have no toolbar highlight; callers check for null.
     */
    private ImageButton findInstrumentButton(Instrument instrument) {
        ImageButton button = null;
        switch (instrument) {
            case BRUSH:
                button = (ImageButton) findViewById(R.id.edit_brush);
                break;
            case LINE:
                button = (ImageButton) findViewById(R.id.edit_line);
                break;
            case ARROW:
                button = (ImageButton) findViewById(R.id.edit_arrow);
                break;
            case RECTANGLE:
                button = (ImageButton) findViewById(R.id.edit_rectangle);
                break;
            case TEXT:
                button = (ImageButton) findViewById(R.id.edit_text);
                break;
        }
        return button;
    }

    /**
     * Moves the highlight from the old instrument's button to the new one. Clearing
     * lastTextOperation stops the next text touch from removing text placed before the switch.
     */
    private void replaceCurrentInstrument(Instrument newInstrument) {
        ImageButton buttonOld = findInstrumentButton(currentInstrument);
        if (buttonOld != null) {
            buttonOld.setBackgroundResource(R.drawable.empty_background);
        }

        ImageButton buttonNew = findInstrumentButton(newInstrument);
        if (buttonNew != null) {
            buttonNew.setBackgroundResource(R.drawable.shape);
        }

        currentInstrument = newInstrument;
        lastTextOperation = null;
    }

    /**
     * A tap on an instrument button selects it, or returns to NONE if it is already selected. A
     * long press opens a size menu whose choice is stored for that instrument only.
     */
    private void setupToolbar() {
        final ImageButton imageButtonBrush = (ImageButton) findViewById(R.id.edit_brush);
        imageButtonBrush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentInstrument == Instrument.BRUSH) {
                    replaceCurrentInstrument(Instrument.NONE);
                } else {
                    replaceCurrentInstrument(Instrument.BRUSH);
                }
            }
        });
        imageButtonBrush.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupMenu popupMenu = new PopupMenu(PhotoEditActivity.this,
                        imageButtonBrush);
                popupMenu.inflate(R.menu.menu_edit_photo_size);
                // The stored size is used as the menu item position, so this relies on the menu's
                // item order matching the indices getCheckedMenu returns.
                setMenuChecked(popupMenu, selectedBrushSize);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        selectedBrushSize = getCheckedMenu(item);
                        return true;
                    }
                });
                popupMenu.show();
                return true;
            }
        });

        final ImageButton imageButtonLine = (ImageButton) findViewById(R.id.edit_line);
        imageButtonLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentInstrument == Instrument.LINE) {
                    replaceCurrentInstrument(Instrument.NONE);
                } else {
                    replaceCurrentInstrument(Instrument.LINE);
                }
            }
        });
        imageButtonLine.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupMenu popupMenu = new PopupMenu(PhotoEditActivity.this,
                        imageButtonLine);
                popupMenu.inflate(R.menu.menu_edit_photo_size);
                setMenuChecked(popupMenu, selectedLineSize);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        selectedLineSize = getCheckedMenu(item);
                        return true;
                    }
                });
                popupMenu.show();
                return true;
            }
        });

        final ImageButton imageButtonArrow = (ImageButton) findViewById(R.id.edit_arrow);
        imageButtonArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentInstrument == Instrument.ARROW) {
                    replaceCurrentInstrument(Instrument.NONE);
                } else {
                    replaceCurrentInstrument(Instrument.ARROW);
                }
            }
        });
        imageButtonArrow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupMenu popupMenu = new PopupMenu(PhotoEditActivity.this,
                        imageButtonArrow);
                popupMenu.inflate(R.menu.menu_edit_photo_size);
                setMenuChecked(popupMenu, selectedArrowSize);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        selectedArrowSize = getCheckedMenu(item);
                        return true;
                    }
                });
                popupMenu.show();
                return true;
            }
        });

        final ImageButton imageButtonRectangle = (ImageButton) findViewById(R.id.edit_rectangle);
        imageButtonRectangle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentInstrument == Instrument.RECTANGLE) {
                    replaceCurrentInstrument(Instrument.NONE);
                } else {
                    replaceCurrentInstrument(Instrument.RECTANGLE);
                }
            }
        });
        imageButtonRectangle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupMenu popupMenu = new PopupMenu(PhotoEditActivity.this,
                        imageButtonRectangle);
                popupMenu.inflate(R.menu.menu_edit_photo_size);
                setMenuChecked(popupMenu, selectedRectangleSize);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        selectedRectangleSize = getCheckedMenu(item);
                        return true;
                    }
                });
                popupMenu.show();
                return true;
            }
        });

        final ImageButton imageButtonText = (ImageButton) findViewById(R.id.edit_text);
        imageButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentInstrument == Instrument.TEXT) {
                    replaceCurrentInstrument(Instrument.NONE);
                } else {
                    // The instrument switches to TEXT before the dialog closes. OK stores the
                    // entered text, and the negative button or Back switches back to NONE.
                    replaceCurrentInstrument(Instrument.TEXT);
                    AlertDialog.Builder textDialog = new AlertDialog.Builder(
                            PhotoEditActivity.this, R.style.GWDDialogTheme);
                    textDialog.setTitle("Введите текст");
                    final View editView = getLayoutInflater().inflate(R.layout.edit_text_dialog, null);
                    textDialog.setView(editView);
                    textDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText editText = (EditText) editView.findViewById(R.id.edit_text);
                            textToDraw = editText.getText().toString();
                        }
                    });
                    textDialog.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            replaceCurrentInstrument(Instrument.NONE);
                        }
                    });
                    textDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            replaceCurrentInstrument(Instrument.NONE);
                        }
                    });
                    textDialog.show();
                }
            }
        });
        imageButtonText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupMenu popupMenu = new PopupMenu(PhotoEditActivity.this,
                        imageButtonText);
                popupMenu.inflate(R.menu.menu_edit_photo_size);
                setMenuChecked(popupMenu, selectedTextSize);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        selectedTextSize = getCheckedMenu(item);
                        return true;
                    }
                });
                popupMenu.show();
                return true;
            }
        });

        final ImageButton imageButtonColor = (ImageButton) findViewById(R.id.edit_color);
        imageButtonColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling keeps the previous color. OK updates the color used by later
                // operations and the button's background.
                AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(PhotoEditActivity.this,
                        selectedColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        selectedColor = color;
                        colorButton.setBackgroundColor(color);
                    }
                });
                colorPicker.show();
            }
        });

        ImageButton imageButtonUndo = (ImageButton) findViewById(R.id.edit_undo);
        imageButtonUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the most recent committed operation and replays the rest onto a fresh
                // copy. It does nothing when the list is empty.
                if (operationList.size() > 0) {
                    operationList.remove(operationList.size() - 1);
                    renderPhoto(xOffset, yOffset, zoom, false, false, null);
                }
            }
        });

        ImageButton imageButtonZoomIn = (ImageButton) findViewById(R.id.edit_zoom_in);
        imageButtonZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Doubles the requested zoom, which halves the viewport in image pixels.
                // renderPhoto then recomputes the zoom actually shown and stores it.
                zoom *= 2;
                renderPhoto(xOffset, yOffset, zoom, false, true, null);
            }
        });

        ImageButton imageButtonZoomOut = (ImageButton) findViewById(R.id.edit_zoom_out);
        imageButtonZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zooming out past the fitted size snaps back. For example, a 400 px wide image in
                // a 1000 px view fits at 2.5; halving to 1.25 asks for an 800 px viewport, which
                // is clamped to 400, so the zoom returns to 2.5.
                zoom /= 2;
                renderPhoto(xOffset, yOffset, zoom, false, true, null);
            }
        });
    }

    /**
     * The parameters shadow the fields of the same names and are stored back only when
     * temporaryZoom is false. moveOrZoomOnly skips replaying the operations, and
     * temporaryOperation is a preview drawn on top of the crop without being committed.
     */
    private void renderPhoto(final int xOffset, final int yOffset, final float zoom, final boolean temporaryZoom, final boolean moveOrZoomOnly, final CanvasOperation temporaryOperation) {
        try {
            // The image is decoded once, on the first render, from the URI in the intent.
            if (originalBitmap == null) {
                final String uri = getIntent().getStringExtra(EXTRA_KEY_URI);
                final AssetFileDescriptor fileDescriptor =
                        getContentResolver().openAssetFileDescriptor(Uri.parse(uri), "r");
                originalBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor());
                fileDescriptor.close();
                imageHeight = originalBitmap.getHeight();
                imageWidth = originalBitmap.getWidth();
            }

            // The bitmap is rebuilt only when committed content may have changed. Pans, zooms and
            // previews reuse the existing paintableBitmap.
            if (!moveOrZoomOnly && temporaryOperation == null) {
                if (paintableBitmap != null) {
                    paintableBitmap.recycle();
                }
                paintableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(paintableBitmap);
                for (CanvasOperation op : operationList) {
                    op.draw(canvas);
                }
            }

            // Size of the visible window in image pixels. For example, a 1000x800 view at zoom 2
            // shows 500x400 image pixels.
            final int viewHeight = (int) (imageView.getHeight() / zoom);
            final int viewWidth = (int) (imageView.getWidth() / zoom);

            // Clamped to at least 1 and at most the image size, so the crop below always stays
            // inside the bitmap.
            final int viewTempHeight = Math.max(1, Math.min(viewHeight, imageHeight));
            final int viewTempWidth = Math.max(1, Math.min(viewWidth, imageWidth));

            // Keeps the window inside the image. For example, with an image 2000 px wide, a 500 px
            // window and a requested xOffset of 1800, the offset becomes 1500.
            int newXOffset = Math.max(0, Math.min(xOffset, imageWidth - viewTempWidth));
            int newYOffset = Math.max(0, Math.min(yOffset, imageHeight - viewTempHeight));

            float newZoom;
            int realViewTempHeight;
            int realViewTempWidth;
            // The first render fits the whole image, scaled by the tighter of the two
            // view-to-image ratios, and uses the offsets' initial values of 0.
            if (firstRender) { // First render
                newZoom = Math.min((float) imageView.getHeight() / imageHeight, (float) imageView.getWidth() / imageWidth);
                realViewTempHeight = imageHeight;
                realViewTempWidth = imageWidth;
            } else {
                // Later renders scale the clamped window to fill the view along its tighter axis.
                // For example, a 500x400 window in a 1000x800 view gives min(800/400, 1000/500) =
                // 2.
                newZoom = Math.min((float) imageView.getHeight() / viewTempHeight, (float) imageView.getWidth() / viewTempWidth);
                realViewTempHeight = viewTempHeight;
                realViewTempWidth = viewTempWidth;
            }

            // During a pinch the fields keep the zoom and offsets from the pinch start, so the
            // detector's cumulative factor is still applied to the right base.
            if (!temporaryZoom) {
                this.zoom = newZoom;
                this.xOffset = newXOffset;
                this.yOffset = newYOffset;
            }

            Log.e(TAG, "New zoom " + zoom + " " + this.zoom + " " + newZoom);
            Log.e(TAG, "New offset " + newXOffset + " " + newYOffset);

            if (bitmapCropped != null) {
                bitmapCropped.recycle();
            }
            Matrix matrix = new Matrix();
            matrix.setScale(newZoom, newZoom);

            // Cuts out the window and scales it by newZoom in one step, giving a bitmap of roughly
            // the view's size.
            bitmapCropped = Bitmap.createBitmap(paintableBitmap, newXOffset, newYOffset, realViewTempWidth, realViewTempHeight, matrix, false);

            // The preview is drawn onto this throwaway bitmap only, so the next render discards
            // it.
            if (temporaryOperation != null) {
                Canvas canvas = new Canvas(bitmapCropped);
                temporaryOperation.draw(canvas);
            }

            imageView.setImageBitmap(bitmapCropped);

            updateZoom();

        } catch (IOException ex) {
            Helper.logException(ex);
        } catch (NullPointerException ex) {
            Helper.logException(ex);
            if (originalBitmap == null) {
                finish();
            }
        }

    }

    /**
     * Checks the menu item at index position, which is the stored size value.
     */
    private void setMenuChecked(PopupMenu popupMenu, int position) {
        popupMenu.getMenu().getItem(position).setChecked(true);
    }

    /**
     * Maps the size menu item ids to stored sizes: small is 0, big is 2, and any other item is 1.
     */
    private int getCheckedMenu(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.size_small:
                return 0;
            case R.id.size_big:
                return 2;
            default:
                return 1;
        }
    }

    private void savePhotoAndFinish() {
        // Replays every committed operation onto a fresh full-resolution copy, so the saved image
        // never carries zoom or cropping from the screen.
        if (paintableBitmap != null) {
            paintableBitmap.recycle();
        }
        paintableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(paintableBitmap);
        for (CanvasOperation op : operationList) {
            op.draw(canvas);
        }

        // For example, a count of 3 rotates the saved image by 270 degrees. A count of 0 leaves it
        // unrotated.
        if (mCountRotate != 0) {
            float rotate = mCountRotate * 90;
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            paintableBitmap = Bitmap.createBitmap(paintableBitmap, 0, 0, paintableBitmap.getWidth(), paintableBitmap.getHeight(), matrix, false);
        }

        // Output goes to a PhotoStudio folder at the root of external storage. The folder is
        // created if it is missing, and the file name comes from Helper.randomImageName.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "PhotoStudio");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        File imageFile = new File(mediaStorageDir.getPath() + File.separator + Helper.randomImageName());

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(imageFile);
            // Writes the image as a JPEG at quality 80. The result carries the new file's URI and
            // echoes the caller's position, or -1 when none was passed.
            paintableBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            paintableBitmap.recycle();

            Intent intent = new Intent();
            intent.setData(Uri.fromFile(imageFile));
            intent.putExtra(EXTRA_KEY_POSITION, getIntent().getIntExtra(EXTRA_KEY_POSITION, -1));
            setResult(RESULT_OK, intent);
            finish();
        } catch (IOException ex) {
            // On a write failure the activity stays open and shows a toast, so the user can try
            // again.
            Helper.logException(ex);
            Toast.makeText(getApplicationContext(), "Ошибка сохранения фотографии", Toast.LENGTH_SHORT).show();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    Helper.logException(ex);
                }
            }
        }
    }

    /**
     * Shows the stored zoom as a percentage, for example 0.5 as "50.00%". During a pinch it keeps
     * showing the pre-pinch value, because the field is not updated until the pinch ends.
     */
    private void updateZoom() {
        TextView textViewZoom = (TextView) findViewById(R.id.edit_zoom_view);
        textViewZoom.setText(String.format("%1$3.2f%%", 100.0 * zoom));
    }

    @Override
    protected void onResume() {
        // Location manager enable and disable calls are paired with onResume and onPause.
        super.onResume();
        App.enableLocationManager(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.disableLocationManager(this);
    }
}
