/*
 * Shows one task on a map under a draggable bottom sheet, lets the driver attach notes, barcodes,
 * images, a signature and custom field values, and moves the task to its next status by button or
 * slider. render() rebuilds every section from currentTask, and it runs again whenever that task
 * changes or is replaced: after a status change, a switch to a related or pickup task, or a result
 * from another screen. A status change goes through resolveAction, an optional mandatory-field
 * check and confirmation, then a location upload when the last one is more than five seconds old,
 * and ends at the server or the offline Realm queue. Tasks the screen moves away from are
 * deep-copied into queuedTasks, and performBackAction hands them back with the current task so the
 * caller can refresh its list. Image, signature and status changes are written locally through
 * RealmOperations when the app's caching checks call for it.
 */
package com.obvalin.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fugu.FuguConfig;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.obvalin.CheckListActivity;
import com.obvalin.R;
import com.obvalin.adapter.AddedImagesAdapter;
import com.obvalin.adapter.RefrenceImagesAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.customview.AddBarcodeView;
import com.obvalin.customview.AddNotesView;
import com.obvalin.customview.CustomFieldCalendarView;
import com.obvalin.customview.CustomFieldCheckBox;
import com.obvalin.customview.CustomFieldCheckList;
import com.obvalin.customview.CustomFieldDropDownView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldTextView;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.ConfirmationDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.metering.utils.HttpRequester;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.AddBarcodeItem;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.AddNoteItem;
import com.obvalin.model.AppNotification;
import com.obvalin.model.AppOptionalField;
import com.obvalin.model.CustomField;
import com.obvalin.model.Extras;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.structure.ResponsiveList;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for map readiness, view clicks, the signature pad, task push
 * notifications and the status SeekBar, so every callback below reads and writes the same fields
 * on the main thread's activity instance.
 */
public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback,
        View.OnClickListener, SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener {

    /**
     * Bundle keys under which onSaveInstanceState stores the custom field position and the barcode
     * request code. A scan or image result that arrives after the activity is recreated can still
     * reach the right field.
     */
    private static final String CUSTOM_FIELD_IMAGE_VIEW_POSITION = "custom_field_image_view_position";
    private static final String BARCODE_REQUEST_CODE = "barcode_request_code";
    /**
     * Holds the alert that showAlert built last, so that a later call can dismiss it before
     * showing another and only one alert stays on screen.
     */
    AlertDialog alertdialog = null;
    private FrameLayout frameBottomSheet;
    private BottomSheetBehavior mBottomSheetBehavior;
    private FloatingActionButton fabNavigation, fabCurrentLocation;
    private RelativeLayout rlCall, rlMessage;
    private TextView tvName, tvTaskId, tvDescription, tvNotesRequired, tvImagesRequired,
            tvBarCodesRequired, tvSignatureRequired, tvTaskTimeAndType, tvTaskStatus;
    private RelativeLayout rlAddNotes, rlAddImages, rlBarCode, rlAddSignature, rlUploadSignature,
            rlSignatureImage, rlSaveReset, rlShimmerSlider, rlAddressMinimized;
    private TextView tvCancelSignature, tvBackSignature, tvTaskAddress, tvAddressMinimized,
            tvTimeAndTypeMinimized, tvTaskStatusMinimized;
    private ImageView imgSignature;
    private GoogleMap googleMap;
    private View layoutMap, vSignatureView, vOverlay;
    private SignaturePad spSignaturePad;
    private LinearLayout llNotes, llImages, llBarcode, llCustomFields, llSlider, llViewRelatedTask;
    private View layoutActionButtons, layoutSlider;
    private RelativeLayout rlPositiveAction, rlMoreOptions;
    private SeekBar slider;
    private TextView tvPositiveSlider, tvNegativeSlider, tvChangingStatus;
    private ProgressBar progressBar;
    private TextView tvLoadingText;
    private TextView tvPositiveAction;
    private Button btnNegativeAction;
    private JobEarningsReport jobEarningsReport;
    private AppManager appManager;
    private final String TAG = getClass().getSimpleName();
    private FleetInfo fleetInfo;
    /**
     * previewSeen stops the negative-action preview from running twice in one activity.
     * reloadTasksList and taskDeleted go back to the caller through performBackAction. isExpanded
     * records whether the sheet last settled expanded, which decides whether dragging hides the
     * minimized address bar.
     */
    private boolean previewSeen, reloadTasksList, taskDeleted, isExpanded;
    private Task currentTask;
    private ImageView imgGoBack, imgArrowRelatedTask;
    /**
     * View ids copied into final fields that are set from constants, which makes each one a
     * constant expression that onClick can use as a switch case label.
     */
    private final int
            iAddNotes = R.id.rlAddNote,
            iAddImages = R.id.rlAddImages,
            iAddBarcode = R.id.rlBarCode,
            iAddSignature = R.id.rlAddSignature,
            iResetSignature = R.id.tvReset,
            iCancelSignature = R.id.tvCancel,
            iBackToSignature = R.id.tvBack,
            iSendSignature = R.id.rlUploadSignature,
            iViewInvoice = R.id.rlViewInvoice,
            iViewEarnings = R.id.rlViewEarnings,
            iBack = R.id.rlBack,
            iNegativeAction = R.id.btnNegativeAction,
            iPositiveAction = R.id.rlPositiveAction,
            iAddress = R.id.rlAddress,
            iSlide = R.id.rlSlide,
            iRelatedTasks = R.id.llRelatedTasks;
    /**
     * Created on first use by selectImage, the permission callback or an image result, so starting
     * a pick and handling its result share one instance.
     */
    private ImageUtils imageUtils;
    /**
     * Last signature image decoded from history or from the local file. openSignaturePad loads it
     * into the pad so that an existing signature appears instead of a blank canvas.
     */
    private Bitmap signatureBitmap;
    /**
     * Server id of the newest signature entry. Null means no signature, which completion checks
     * treat as missing; a non-empty value makes the next signature an update instead of an add.
     */
    private String signatureImageUrl;
    private String signatureInsertedId;
    /**
     * Set once the first animated fit of the driver and task bounds finishes; later fits jump
     * straight to the bounds without animating.
     */
    private boolean noZoom;
    private AddedImagesAdapter addImagesAdapter;
    /**
     * PNG file holding the signature to upload. saveUserSignature writes it, showSignature
     * replaces it when a local signature file exists, and its path becomes the description of the
     * history entry that addSignature and updateSignature append.
     */
    private File acknowledgementImage;
    private View layoutEarning;
    private TextView tvTotalEarnings, tvRelatedTasks;
    private RatingBar rbCustomer;
    private TextView tvCustomerRating;
    private View vTopColor;
    /**
     * Index, in the task's custom field list, of the field whose image or barcode request is in
     * flight. It is set through setCustomFieldPosition, read by getCustomFieldImageView and
     * getCustomFieldBarcode, and kept across recreation.
     */
    private int customFieldImageViewPosition;
    /**
     * Set after this task changes on the server (image or signature upload, a status change with
     * two parent tasks, or a push for another job). renderRelatedTask then fetches related tasks
     * fresh instead of reusing parentTasksList, and RelatedTaskActivity also receives the flag.
     */
    private boolean reloadRelatedTask;
    private RecyclerView rvAddedImages;
    /**
     * Images shown in the horizontal strip. setImages rebuilds the list from task history and
     * sendImageToServer extends it. It is null until the first setImages call, which render makes
     * before setAppOptionalFields reads it.
     */
    private ArrayList<AddImageItem> addImageItems;
    private boolean relatedTaskUpdated;
    /**
     * Deep copies of tasks the screen moved away from, and of linked tasks changed in bulk.
     * performBackAction returns them to the caller, and getTaskById reuses a queued copy before
     * going to the network.
     */
    private ArrayList<Task> queuedTasks = new ArrayList<>();
    /**
     * Collects queuedTasks plus the current task at the moment of leaving, forming the result
     * list; it is kept across recreation through instance state.
     */
    private ArrayList<Task> completedTasks = new ArrayList<>();
    /**
     * Tasks linked with the current one, passed in by the caller. Accepting or declining applies
     * to all of them, and when the list holds exactly two, renderRelatedTask switches between them
     * locally.
     */
    private ArrayList<Task> parentTasksList = new ArrayList<>();
    /**
     * Row index inside llBarcode of the optional-field barcode row that started a scan.
     * setBarcodeView records it, and addBarcode(String) uses it to put the scanned value in the
     * same place.
     */
    private int appOptionalFieldBarCodePosition;
    /**
     * Which view asked for the last barcode scan: 523 sends the result to the optional-field
     * barcode rows, 525 to a custom field, and any other value drops it.
     */
    private int barcodeRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_details);
        appManager = getAppManager();
        fleetInfo = appManager.getFleetInfo();

        // A fresh start reads the task and parent list from the launching intent. A recreation
        // instead rebuilds currentTask, the three task lists and the two pending request values
        // from saved state, so work done on this screen before recreation is kept.
        if (savedInstanceState == null) {
            try {
                if (currentTask == null) {
                    currentTask = getIntent().getExtras().getParcelable(Task.class.getName());
                }
                parentTasksList = getIntent().getExtras().getParcelableArrayList("parent_tasks_list");
            } catch (Exception e) {
                // If the extras cannot be read, the screen has no task to show, so the activity
                // logs the failure and finishes before any view is touched.
                Log.i("currentTask", "==" + currentTask);
                e.printStackTrace();
                finish();
                return;
            }

        } else {
            currentTask = savedInstanceState.getParcelable(Task.class.getName());
            ArrayList<Task> taskArrayList = savedInstanceState.getParcelableArrayList("parent_tasks_list");
            parentTasksList.clear();
            parentTasksList.addAll(taskArrayList);

            ArrayList<Task> queuedTaskArraylist = savedInstanceState.getParcelableArrayList("queued_tasks");
            queuedTasks.clear();
            queuedTasks.addAll(queuedTaskArraylist);

            ArrayList<Task> completedTaskArrayList = savedInstanceState.getParcelableArrayList("completed_tasks");
            completedTasks.clear();
            completedTasks.addAll(completedTaskArrayList);

            customFieldImageViewPosition = savedInstanceState.getInt(CUSTOM_FIELD_IMAGE_VIEW_POSITION, -1);
            barcodeRequestCode = savedInstanceState.getInt(BARCODE_REQUEST_CODE, -1);
        }

        layoutEarning = findViewById(R.id.layoutEarning);
        tvTotalEarnings = findViewById(R.id.tvTotalEarnings);
        isExpanded = true;

        vTopColor = findViewById(R.id.vTopColor);
        imgGoBack = findViewById(R.id.imgGoBack);
        frameBottomSheet = findViewById(R.id.frameBottomSheet);
        ImageView imgSlide = findViewById(R.id.imgSlide);
        // The behavior comes from the parent of the details content, which is the sheet container.
        // The sheet's height is set to the screen height minus 92dp so the top of the map stays
        // visible when the sheet is fully expanded; on a 2000px screen at density 2, 92dp is 184px
        // and the sheet becomes 1816px.
        mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) findViewById(R.id.content_task_details).getParent());
        int deviceHeight = getResources().getDisplayMetrics().heightPixels;
        int heightPixel = Utils.convertDpToPixels(TaskDetailsActivity.this, 92);
        frameBottomSheet.getLayoutParams().height = deviceHeight - heightPixel;
        frameBottomSheet.requestLayout();

        RelativeLayout rlBack = findViewById(iBack);
        tvTaskId = findViewById(R.id.tvTaskId);
        rlShimmerSlider = findViewById(R.id.rlShimmerSlider);

        //bottom sheet
        rbCustomer = findViewById(R.id.rbCustomer);
        tvCustomerRating = findViewById(R.id.tvCustomerRating);

        rlAddressMinimized = findViewById(R.id.rlAddressMinimized);
        tvAddressMinimized = findViewById(R.id.tvAddressMinimized);
        tvTimeAndTypeMinimized = findViewById(R.id.tvTimeAndTypeMinimized);
        tvTaskStatusMinimized = findViewById(R.id.tvTaskStatusMinimized);

        fabNavigation = findViewById(R.id.fabNavigation);
        fabNavigation.hide();
        fabCurrentLocation = findViewById(R.id.fabCurrentLocation);
        fabCurrentLocation.hide();

        llViewRelatedTask = findViewById(iRelatedTasks);
        tvRelatedTasks = findViewById(R.id.tvRelatedTasks);
        imgArrowRelatedTask = findViewById(R.id.imgArrowRelatedTask);

        tvTaskTimeAndType = findViewById(R.id.tvTimeAndType);
        tvTaskStatus = findViewById(R.id.tvTaskStatus);
        tvTaskAddress = findViewById(R.id.tvAddress);

        rlCall = findViewById(R.id.rlCall);
        tvName = findViewById(R.id.tvName);
        tvDescription = findViewById(R.id.tvDescription);
        rlMessage = findViewById(R.id.rlMessage);

        tvNotesRequired = findViewById(R.id.tvNotesRequired);
        llNotes = findViewById(R.id.llNotes);
        rlAddNotes = findViewById(R.id.rlAddNote);

        tvImagesRequired = findViewById(R.id.tvImagesRequired);
        llImages = findViewById(R.id.llImages);
        rvAddedImages = findViewById(R.id.rvImages);
        rvAddedImages.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rlAddImages = findViewById(R.id.rlAddImages);

        tvBarCodesRequired = findViewById(R.id.tvBarCodesRequired);
        llBarcode = findViewById(R.id.llBarcode);
        rlBarCode = findViewById(R.id.rlBarCode);

        layoutMap = findViewById(R.id.layoutMap);

        // signature layout
        vSignatureView = findViewById(R.id.layout_signature_pad);
        spSignaturePad = findViewById(R.id.spSignaturePad);
        spSignaturePad.setOnSignedListener(this);
        tvSignatureRequired = findViewById(R.id.tvSignatureRequired);
        rlSignatureImage = findViewById(R.id.rlSignatureImage);
        imgSignature = findViewById(R.id.imgSignature);
        rlAddSignature = findViewById(R.id.rlAddSignature);
        rlSaveReset = findViewById(R.id.rlSaveReset);
        rlUploadSignature = findViewById(R.id.rlUploadSignature);
        TextView tvReset = findViewById(R.id.tvReset);
        tvCancelSignature = findViewById(R.id.tvCancel);
        tvBackSignature = findViewById(R.id.tvBack);

        // Starting peek height. setUIonStateChange later uses 100dp when there is no next positive
        // status and 170dp otherwise, and openSignaturePad lowers it to 30dp.
        mBottomSheetBehavior.setPeekHeight(Utils.convertDpToPixels(TaskDetailsActivity.this, 170));
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    setUIonStateChange(newState);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    // slideOffset runs from 0 when collapsed to 1 when expanded, so the arrow
                    // turns from 0 to -180 degrees. The 180 set below for the initial expanded
                    // state gives the same flipped look.
                    imgSlide.setRotationX(-slideOffset * 180);
                }
            });
        }
        // The sheet starts expanded, matching isExpanded being set true above.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        imgSlide.setRotationX(180);

        llCustomFields = findViewById(R.id.llCustomFields);

        // action layout
        layoutActionButtons = findViewById(R.id.layoutActionButtons);
        rlPositiveAction = findViewById(iPositiveAction);
        tvPositiveAction = findViewById(R.id.tvPositiveAction);
        rlMoreOptions = findViewById(R.id.rlMoreOptions);
        vOverlay = findViewById(R.id.vOverlay);
        btnNegativeAction = findViewById(R.id.btnNegativeAction);
        tvLoadingText = findViewById(R.id.tvLoadingText);
        progressBar = findViewById(R.id.progressBar);
        layoutSlider = findViewById(R.id.layoutSlider);
        tvPositiveSlider = findViewById(R.id.tvPositiveSlider);
        tvNegativeSlider = findViewById(R.id.tvNegativeSlider);
        slider = findViewById(R.id.slider);
        slider.setOnSeekBarChangeListener(this);
        tvChangingStatus = findViewById(R.id.tvChangingStatus);
        llSlider = findViewById(R.id.llSlider);

        // A single handler, onClick, serves every tappable view listed here and tells them apart
        // by id.
        Utils.setOnClickListener(this,
                rlBack, rlAddNotes, rlAddImages, rlBarCode, rlAddSignature,
                tvReset, tvBackSignature, tvCancelSignature, rlUploadSignature, rlSignatureImage,
                findViewById(iViewInvoice), findViewById(iViewEarnings),
                rlMoreOptions, rlPositiveAction, btnNegativeAction,
                vOverlay, findViewById(iAddress),
                findViewById(iSlide), llViewRelatedTask, fabNavigation, fabCurrentLocation, rlCall, rlMessage
        );

        rlAddressMinimized.setVisibility(View.GONE);
        // The map arrives later in onMapReady. render below runs first, and its updateMap call
        // returns early until the map exists; onMapReady then draws the map.
        SupportMapFragment supportMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map));
        supportMapFragment.getMapAsync(this);
        render();
    }

    @Override
    protected AppManager getAppManager() {
        return AppManager.getInstance();
    }

    private void render() {
        try {
            // Any change to the history list rebuilds the image strip, so entries added by custom
            // views or upload callbacks appear without a full render. If attaching the listener
            // fails, the error is logged and rendering continues without it.
            currentTask.getTask_history().setListener(new ResponsiveList.Listener() {
                @Override
                public void onUpdate(boolean isUpdated) {
                    setImages();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        String name = Utils.assign(currentTask.getCustomerName());
        String address = Utils.assign(currentTask.getJobAddress());
        String description = Utils.assign(currentTask.getJob_description(), "", "-");
        Constants.TaskType taskType = currentTask.getTaskType();

        rbCustomer.setRating(currentTask.getCustomer_rating());
        tvCustomerRating.setText("(" + currentTask.getCustomer_rating() + ")");

        String headerTime = currentTask.getDateAsString();
        // Pickup and delivery tasks that have tags also show their time of day after the date, in
        // lower case, in both the full and the minimized header.
        if ((taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) && currentTask.getTags() != null)
            headerTime += " - " + currentTask.getTimeOfTask(this).toLowerCase();
        tvTaskTimeAndType.setText(headerTime);
        tvTimeAndTypeMinimized.setText(headerTime);
        // A successful task shows the earnings block only when it has a driver total, a customer
        // total or rating enabled. Any other status hides the block.
        if (currentTask.getTaskStatus() == Constants.TaskStatus.SUCCESSFUL) {
            if (currentTask.getDriverJobTotal() != null || currentTask.isRatingAndCommentEnable() || currentTask.getCustomerJobTotal() != null) {
                layoutEarning.setVisibility(View.VISIBLE);
            }
        } else {
            layoutEarning.setVisibility(View.GONE);
        }
        //related task view update
        tvRelatedTasks.setText(getString(currentTask.getRelatedTaskText()));
        // The related-task link hides for single tasks. The arrow appears only when more than two
        // tasks are linked, which is the case that opens RelatedTaskActivity instead of switching
        // in place.
        llViewRelatedTask.setVisibility(currentTask.getRelated_job_type() == Constants.RelatedTaskType.SINGLE.value ? View.GONE : View.VISIBLE);
        imgArrowRelatedTask.setVisibility(currentTask.getRelated_job_count() > 2 ? View.VISIBLE : View.GONE);

        tvTaskAddress.setText(address.replaceAll("\\n", ""));
        tvAddressMinimized.setText(address.replaceAll("\\n", ""));
        tvTaskId.setText(currentTask.getJob_id());
        tvTaskStatus.setText(currentTask.getTaskStatusDescription());
        tvTaskStatus.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));
        tvTaskStatusMinimized.setText(currentTask.getTaskStatusDescription());
        tvTaskStatusMinimized.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));
        tvName.setText(name);

        if (name.isEmpty()) {
            tvName.setText(R.string.no_recipient_text);
        }

        // The description block stays when there are reference images or a description other than
        // "-". It is hidden only when both are absent.
        if (currentTask.hasReferenceImages() || !description.equalsIgnoreCase("-")) {
            tvDescription.setText(description);
            if (currentTask.hasReferenceImages()) {
                RecyclerView rvRefrenceImages = findViewById(R.id.rvRefrenceImages);
                rvRefrenceImages.setVisibility(View.VISIBLE);
                rvRefrenceImages.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
                rvRefrenceImages.setAdapter(new RefrenceImagesAdapter(this, currentTask.getFields().getRef_images()));
            }
        } else {
            findViewById(R.id.rlDescription).setVisibility(View.GONE);
        }

        // Order matters here. setNotesAndBarCodes, setImages and showSignature fill the rows, the
        // image list and the signature id, and setAppOptionalFields then reads all three to decide
        // which sections show and which are still required.
        setContactDetailsVisibility();
        setNotesAndBarCodes();
        setImages();
        showCustomFields();
        showSignature();
        setAppOptionalFields();
        updateMap();
        manageActionButtonsVisibility();

        // Loading views and the negative button start hidden; the negative button appears only
        // through manageNegativeActionUI.
        Utils.setVisibility(View.GONE, progressBar, btnNegativeAction, vOverlay, tvLoadingText);
        tvPositiveAction.setText(currentTask.getNextPositiveStatusText());
        btnNegativeAction.setText(currentTask.getNextNegativeStatusText());
        tvPositiveSlider.setText(currentTask.getNextPositiveStatusText());
        tvNegativeSlider.setText(currentTask.getNextNegativeStatusText());
        // On the button layout the negative action sits behind rlMoreOptions. resetSliders passes
        // the slider's negative label instead, so the same rules drive both layouts.
        manageNegativeButtonsVisibility(rlMoreOptions);

        // One second after each render, the negative-action preview runs unless it already ran in
        // this activity. onTick is empty because only the end of the countdown matters.
        new CountDownTimer(1000, 500) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if (!previewSeen) showNegativeButton();
            }

        }.start();

    }

    /**
     * When there is no next status, neither the button nor the slider shows. Otherwise the task's
     * slider setting picks one layout and hides the other, and choosing the slider also resets it
     * to its start position.
     */
    private void manageActionButtonsVisibility() {
        if (currentTask.getNextPositiveStatus() == Constants.TaskStatus.NONE) {
            Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider);
        } else {
            if (currentTask.hasSliders()) {
                layoutSlider.setVisibility(View.VISIBLE);
                layoutActionButtons.setVisibility(View.GONE);
                rlPositiveAction.setVisibility(View.GONE);
                resetSliders();
            } else {
                rlPositiveAction.setVisibility(View.VISIBLE);
                layoutSlider.setVisibility(View.GONE);
                layoutActionButtons.setVisibility(View.VISIBLE);
            }
        }
        // The shimmer hint gets a 60dp left margin when the slider has no negative label, and a
        // 25dp margin when both labels show.
        if (tvNegativeSlider.getVisibility() != View.VISIBLE)
            ((RelativeLayout.LayoutParams) rlShimmerSlider.getLayoutParams()).setMargins(Utils.convertDpToPixels(this, 60), 0, 0, 0);
        else
            ((RelativeLayout.LayoutParams) rlShimmerSlider.getLayoutParams()).setMargins(Utils.convertDpToPixels(this, 25), 0, 0, 0);
    }

    /**
     * Decides which of the notes, barcode, images and signature sections appear and which carry a
     * required label. A section appears when the task has that field and is either in progress, or
     * completed with something recorded; for example, a completed task with a notes field but no
     * note rows shows no notes section.
     */
    private void setAppOptionalFields() {
        boolean isNotes = (currentTask.hasNotes()) && (currentTask.isInProgress() || (currentTask.isCompleted() && (llNotes.getChildCount() > 0)));
        boolean isBarcode = (currentTask.hasBarcode()) && (currentTask.isInProgress() || (currentTask.isCompleted() && (llBarcode.getChildCount() > 0)));
        boolean isImages = (currentTask.hasImages()) && (currentTask.isInProgress() || (currentTask.isCompleted() && (addImageItems.size() > 0)));
        boolean isSignature = (currentTask.hasSignature()) && (currentTask.isInProgress() || (currentTask.isCompleted() && (signatureInsertedId != null)));
        boolean showInvoice = (currentTask.isSuccessful() && currentTask.hasInvoice(this));
        if (showInvoice)
            findViewById(R.id.layoutInvoice).setVisibility(View.VISIBLE);

        if (isNotes) {
            // The required label shows only while the task is in progress, nothing has been added
            // and the field is mandatory. The three sections below use the same three-part rule.
            tvNotesRequired.setVisibility((currentTask.isInProgress() && (llNotes.getChildCount() == 0) && currentTask.getAppOptionalField("notes").isMandatory()) ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutNotes).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
        if (isBarcode) {
            tvBarCodesRequired.setVisibility((currentTask.isInProgress() && (llBarcode.getChildCount() == 0) && currentTask.getAppOptionalField("barcode").isMandatory()) ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
        if (isImages) {
            tvImagesRequired.setVisibility((currentTask.isInProgress() && addImageItems.isEmpty() && currentTask.getAppOptionalField("images").isMandatory()) ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutImages).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layoutImages).setVisibility(View.GONE);
        if (isSignature) {
            tvSignatureRequired.setVisibility((currentTask.isInProgress() && (signatureInsertedId == null) && currentTask.getAppOptionalField("signature").isMandatory()) ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);

        // Completed tasks never show required labels, whatever the checks above decided.
        if (currentTask.isCompleted()) {
            tvNotesRequired.setVisibility(View.GONE);
            tvBarCodesRequired.setVisibility(View.GONE);
            tvImagesRequired.setVisibility(View.GONE);
            tvSignatureRequired.setVisibility(View.GONE);
        }

        // Add buttons appear only on an editable task. The signature image is enabled only when
        // the task is not editable.
        boolean isEditable = currentTask.isEditable();
        rlAddImages.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        rlAddNotes.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        rlAddSignature.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        rlBarCode.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        imgSignature.setEnabled(!isEditable);

        // Non-editable tasks that are still assigned, accepted or acknowledged hide all four
        // sections, whatever was decided above; so do started tasks whose arrival is still ahead.
        if (!isEditable && (currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED || currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED || currentTask.getTaskStatus() == Constants.TaskStatus.ACKNOWLEDGED)) {
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
            findViewById(R.id.layoutImages).setVisibility(View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);
        }

        if (!isEditable && (currentTask.getTaskStatus() == Constants.TaskStatus.STARTED) && (currentTask.getNextPositiveStatus() == Constants.TaskStatus.ARRIVED)) {
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
            findViewById(R.id.layoutImages).setVisibility(View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);
        }
    }

    /**
     * The call and message buttons apply only to accepted, started or arrived tasks.
     */
    private void setContactDetailsVisibility() {
        boolean isContactableTask = (currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED || currentTask.getTaskStatus() == Constants.TaskStatus.STARTED || currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED);
        boolean phoneNumberAvailable = (isContactableTask && !currentTask.getPhoneNumber().isEmpty());
        // Without a phone number, the call button still shows when the task uses masking, because
        // that call goes through callMe on the server.
        if (isContactableTask && currentTask.getPhoneNumber().isEmpty())
            phoneNumberAvailable = currentTask.hasMasking();
        rlCall.setVisibility(phoneNumberAvailable ? View.VISIBLE : View.GONE);
        if (isContactableTask) {
            // Messaging shows either for in-app chat (chat enabled for the fleet and a creator
            // value of 4) or for a plain phone number without masking. A task with masking only
            // therefore gets a call button but no message button, unless chat applies.
            rlMessage.setVisibility((fleetInfo != null && fleetInfo.isFuguChatEnable() && currentTask.getCreated_by() == 4) || (phoneNumberAvailable && !currentTask.hasMasking()) ? View.VISIBLE : View.GONE);
        } else {
            rlMessage.setVisibility(View.GONE);
        }
        rlCall.setEnabled(phoneNumberAvailable);
        rlMessage.setEnabled(rlMessage.getVisibility() == View.VISIBLE);
    }

    private void showNegativeButton() {
        // The preview runs only while the more-options button is visible, and at most ten times in
        // total, because the count is kept in Prefs across launches. With cancel_count at 9, the
        // preview shows once more and the count becomes 10, after which it never shows again.
        if (rlMoreOptions.getVisibility() == View.VISIBLE && Prefs.with(this).getInt("cancel_count", 0) < 10) {
            manageNegativeActionUI();
            previewSeen = true;
            int cancelCount = Prefs.with(this).getInt("cancel_count", 0);
            Prefs.with(this).save("cancel_count", cancelCount + 1);
            Log.e("CurrentCount", "" + cancelCount);
            // After 1.5 seconds the preview closes itself, but only if the overlay is still up. If
            // the user already closed it, toggling again would reopen it.
            new CountDownTimer(1500, 100) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    boolean negativeActionShown = vOverlay.getVisibility() == View.VISIBLE;
                    if (negativeActionShown) {
                        manageNegativeActionUI();
                    }
                }
            }.start();
        }
    }

    /**
     * Sets up the negative control passed in and the slider's start position. A start of 50 puts
     * the thumb in the middle so it can go either way, while 5 puts it near the left with a
     * positive-only thumb. Assigned tasks follow isDecline, editable tasks isFailedOption and
     * other open tasks isCancelOption; completed tasks hide the control and leave the slider
     * untouched.
     */
    private void manageNegativeButtonsVisibility(View rlNegativeAction) {
        //manage negative button visibility
        if (currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED) {
            rlNegativeAction.setVisibility(currentTask.isDecline() ? View.VISIBLE : View.GONE);
            slider.setProgress(currentTask.isDecline() ? 50 : 5);
            slider.setThumb(ContextCompat.getDrawable(this, (currentTask.isDecline() ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb)));
        } else if (currentTask.isEditable()) {
            rlNegativeAction.setVisibility(currentTask.isFailedOption() ? View.GONE : View.VISIBLE);
            slider.setProgress((!currentTask.isFailedOption()) ? 50 : 5);
            slider.setThumb(ContextCompat.getDrawable(this, (!currentTask.isFailedOption()) ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb));
        } else if (currentTask.isCompleted()) {
            rlNegativeAction.setVisibility(View.GONE);
        } else {
            rlNegativeAction.setVisibility(currentTask.isCancelOption() ? View.GONE : View.VISIBLE);
            slider.setProgress(!currentTask.isCancelOption() ? 50 : 5);
            slider.setThumb(ContextCompat.getDrawable(this, (!currentTask.isCancelOption() ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb)));
        }
    }

    private void showCustomFields() {
        // Rows are cleared first so that repeated renders do not duplicate fields.
        llCustomFields.removeAllViews();
        if (currentTask.hasCustomFields()) {
            View view;
            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                Log.e(TAG, customField.toString());
                // Hidden fields are skipped entirely. Each data type string maps to one custom
                // view class, and several types share a class.
                if (customField.isShow()) {
                    view = null;
                    switch (customField.getData_type()) {
                        case "Text":
                        case "Telephone":
                        case "Number":
                        case "Email":
                        case "URL":
                        case "Barcode":
                            view = new CustomFieldTextView(this).render(customField);
                            break;
                        case "Image":
                            view = new CustomFieldImageView(this).render(customField);
                            break;
                        case "Dropdown":
                            view = new CustomFieldDropDownView(this).render(customField);
                            break;
                        case "Date":
                        case "Date-Past":
                        case "Date-Future":
                        case "Date-Today":
                        case "Datetime-Past":
                        case "Datetime-Future":
                        case "Date-Time":
                            view = new CustomFieldCalendarView(this).render(customField);
                            break;
                        case "Checkbox":
                            view = new CustomFieldCheckBox(this).render(customField);
                            break;
                        case "Checklist":
                        case "Table":
                            view = new CustomFieldCheckList(this).render(customField);
                            break;
                        // A type not listed gets no row and its required value is set to "0".
                        default:
                            customField.setRequired("0");
                            break;
                    }
                    if (view != null)
                        llCustomFields.addView(view);
                }
            }
        }
    }

    /**
     * Keeps the floating map buttons and the minimized address bar in step with the sheet. Both
     * buttons hide while the sheet moves or is expanded, and they show only once it is collapsed
     * with the signature pad closed.
     */
    private void setUIonStateChange(int newState) {
        switch (newState) {
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_SETTLING: {
                fabNavigation.hide();
                fabCurrentLocation.hide();
                if (!isExpanded)
                    rlAddressMinimized.setVisibility(View.GONE);
                break;
            }
            case BottomSheetBehavior.STATE_EXPANDED: {
                // Expanding the sheet while the signature pad is open closes the pad and brings
                // the map back. manageActionButtonsVisibility then restores the action controls
                // that openSignaturePad hid.
                if (vSignatureView.getVisibility() == View.VISIBLE) {
                    vSignatureView.setVisibility(View.GONE);
                    layoutMap.setVisibility(View.VISIBLE);
                }
                manageActionButtonsVisibility();
                fabNavigation.hide();
                fabCurrentLocation.hide();
                rlAddressMinimized.setVisibility(View.GONE);
                isExpanded = true;
                break;
            }
            case BottomSheetBehavior.STATE_COLLAPSED: {
                Utils.hideSoftKeyboard(this);
                if (vSignatureView.getVisibility() == View.VISIBLE) {
                    // With the signature pad open the sheet peeks only 30dp, leaving the screen to
                    // the pad, and the map buttons stay hidden.
                    mBottomSheetBehavior.setPeekHeight(Utils.convertDpToPixels(TaskDetailsActivity.this, 30));
                    fabNavigation.hide();
                    fabCurrentLocation.hide();
                } else {
                    rlAddressMinimized.setVisibility(View.VISIBLE);
                    int statusValue = currentTask.getNextPositiveStatus().value;
                    CoordinatorLayout.LayoutParams navigationParams = (CoordinatorLayout.LayoutParams) fabNavigation.getLayoutParams();
                    // Without a next status there is no action row. The floating buttons then sit
                    // lower (72dp and 110dp from the bottom instead of 142dp and 180dp), and the
                    // peek height drops from 170dp to 100dp to match.
                    navigationParams.setMargins(0, 0, Utils.convertDpToPixels(this, 28), Utils.convertDpToPixels(this, statusValue == Constants.TaskStatus.NONE.value ? 72 : 142));
                    fabNavigation.setLayoutParams(navigationParams);
                    CoordinatorLayout.LayoutParams currentLocationParams = (CoordinatorLayout.LayoutParams) fabCurrentLocation.getLayoutParams();
                    currentLocationParams.setMargins(Utils.convertDpToPixels(this, 28), 0, 0, Utils.convertDpToPixels(this, statusValue == Constants.TaskStatus.NONE.value ? 110 : 180));
                    fabCurrentLocation.setLayoutParams(currentLocationParams);
                    mBottomSheetBehavior.setPeekHeight(Utils.convertDpToPixels(TaskDetailsActivity.this, statusValue == Constants.TaskStatus.NONE.value ? 100 : 170));
                    fabNavigation.show();
                    fabCurrentLocation.show();
                }
                isExpanded = false;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Rebuilds the image strip from history entries of type image_added. It clears and refills the
     * same list object, so the adapter that showImages created keeps pointing at it. The history
     * listener set in render also calls this, which is why it checks for a null task.
     */
    public void setImages() {
        if (currentTask == null)
            return;
        ArrayList<TaskHistory> taskHistory = currentTask.getTask_history();
        //adding all images
        if (addImageItems == null) {
            addImageItems = new ArrayList<>();
        }
        addImageItems.clear();
        for (int i = 0; i < taskHistory.size(); i++) {
            switch (taskHistory.get(i).getType()) {
                case "image_added":
                    addImageItems.add(new AddImageItem(taskHistory.get(i)));
                    break;
                default:
                    break;
            }
        }
        showImages();
    }

    /**
     * Rebuilds the note and barcode rows from history after removing the old rows. Added and
     * updated entries both produce a row, and barcode rows are added without raising the keyboard.
     */
    public void setNotesAndBarCodes() {
        ArrayList<TaskHistory> taskHistory = currentTask.getTask_history();
        llBarcode.removeAllViews();
        llNotes.removeAllViews();
        for (int i = 0; i < taskHistory.size(); i++) {
            switch (taskHistory.get(i).getType()) {
                case "text_added":
                case "text_updated":
                    addNote(new AddNoteItem(taskHistory.get(i)));//adding additional notes
                    break;
                case "barcode_added":
                case "barcode_updated":
                    addBarcode(new AddBarcodeItem(taskHistory.get(i)), false); // add barcodes
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Walks the history from the end so that the newest signature entry wins. It records that
     * entry's id, which later decides between update and add, and shows its image; if no entry
     * exists, signatureInsertedId keeps its previous value.
     */
    public void showSignature() {
        ArrayList<TaskHistory> taskHistory = currentTask.getTask_history();
        for (int i = taskHistory.size() - 1; i >= 0; i--) {
            TaskHistory signature = taskHistory.get(i);
            if (signature.getType().equals("signature_image_added") || signature.getType().equals("signature_image_updated")) {
                //show signature to image view
                signatureInsertedId = signature.getId();
                showSignature(signature.getDescription());
                break;
            }
        }
    }

    /**
     * The strip shows only once the task has arrived, finished, or started with no arrival step.
     * The adapter is created once and only notified after that.
     */
    private void showImages() {
        if (currentTask.hasImages()) {
            int size = addImageItems.size();
            if (size > 0) {
                Constants.TaskStatus taskStatus = currentTask.getTaskStatus();
                boolean showImageLayout = (taskStatus == Constants.TaskStatus.ARRIVED || taskStatus == Constants.TaskStatus.SUCCESSFUL || taskStatus == Constants.TaskStatus.FAILED || (taskStatus == Constants.TaskStatus.STARTED && !currentTask.hasArriveOption()));

                Utils.setVisibility(showImageLayout ? View.VISIBLE : View.GONE, llImages);
                if (addImagesAdapter == null) {
                    addImagesAdapter = new AddedImagesAdapter(this, addImageItems);
                    rvAddedImages.setAdapter(addImagesAdapter);
                } else {
                    addImagesAdapter.notifyDataSetChanged();
                }
            } else
                llImages.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        updateMap();
    }

    /**
     * Redraws the whole map: it clears markers and lines, applies the style, centres on the
     * driver, adds the task marker and starts the route request. It does nothing until onMapReady
     * has supplied the map.
     */
    private void updateMap() {
        if (googleMap == null)
            return;
        googleMap.clear();
        if (googleMap != null) {
            // A map style setting of 0 keeps the default map with black header icons and text. Any
            // other value loads the dark raw style and switches those header elements to white.
            if (appManager.getMapStyleApp(this) == 0 && googleMap != null) {
                vTopColor.setBackgroundResource(R.drawable.black_gradient);
                imgGoBack.setImageResource(R.drawable.ic_go_back_black);
                tvRelatedTasks.setTextColor(ContextCompat.getColor(this, R.color.black));
                imgArrowRelatedTask.setImageResource(R.drawable.ic_small_right_arrow_black);
                tvTaskId.setTextColor(ContextCompat.getColor(this, R.color.black));
                googleMap.setMapStyle(null);
            } else {
                vTopColor.setBackgroundResource(R.drawable.white_gradient);
                imgGoBack.setImageResource(R.drawable.ic_go_back_white);
                tvTaskId.setTextColor(ContextCompat.getColor(this, R.color.white));
                imgArrowRelatedTask.setImageResource(R.drawable.ic_small_right_arrow_white);
                tvRelatedTasks.setTextColor(ContextCompat.getColor(this, R.color.white));
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black));
            }
            googleMap.getUiSettings().setCompassEnabled(false);
            // Without either location permission the method stops here, so no marker, route or
            // camera move happens; setMyLocationEnabled throws a SecurityException without one.
            if (ActivityCompat.checkSelfPermission(TaskDetailsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(TaskDetailsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.setTrafficEnabled(AppManager.getInstance()
                    .getSetting(this, Keys.Setting.TRAFFIC_ON_MAP));
            // The camera starts on the driver position held in LocationUtils, at zoom 13 and a
            // 41.25 degree tilt. GetRouteTask later refits the camera to include the task.
            LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(13)
                    .tilt(41.25f)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            try {
                LatLng destination = currentTask.getLatLng();
                // Route fetching runs off the main thread. When it finishes it draws the path and
                // frames both points.
                new GetRouteTask(latLng, destination).execute();
                MarkerOptions markerOption = new MarkerOptions()
                        .position(currentTask.getLatLng())
                        .title(currentTask.getJob_id())
                        .snippet(currentTask.getJobAddress())
                        .icon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));
                googleMap.addMarker(markerOption);

                if (checkLocationPermissions()) {
                    try {
                        googleMap.setMyLocationEnabled(true);
                    } catch (SecurityException securityException) {
                        securityException.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates the permission request to AppManager with request code 1 and the location
     * rationale text.
     */
    private boolean checkLocationPermissions() {
        return getAppManager().askUserToGrantPermission(this, new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                getString(R.string.please_grant_permission_location_text),
                1);
    }

    /**
     * With driverMarker true, fits the driver and the task into view with 100dp padding. The first
     * time it animates and then nudges the view down 40dp, setting noZoom, and later fits jump
     * directly. With false it centres on the task and scrolls by half the sheet height plus 20dp
     * so the task appears above the sheet.
     */
    private void moveMapCameraPosition(boolean driverMarker) {
        if (googleMap != null) {
            if (driverMarker) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
                builder.include(latLng);
                LatLng destination = currentTask.getLatLng();
                builder.include(destination);
                final LatLngBounds bounds = builder.build();
                try {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Utils.convertDpToPixels(this, 100));
                    if (noZoom) {
                        googleMap.moveCamera(cu);
                    } else {
                        googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                CameraUpdate center = CameraUpdateFactory.scrollBy(0, Utils.convertDpToPixels(TaskDetailsActivity.this, 40));
                                googleMap.animateCamera(center);
                                noZoom = true;
                            }

                            @Override
                            public void onCancel() {
                                Log.v(TAG, "onCancel Pressed");
                            }
                        });
                    }
                } catch (Exception e) {
                    // A bounds update with padding can throw when the map view has not yet been
                    // laid out. The retry uses 50dp padding, and its finish callback does not set
                    // noZoom.
                    e.printStackTrace();
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Utils.convertDpToPixels(this, 50));
                    if (noZoom) {
                        googleMap.moveCamera(cu);
                    } else {
                        try {
                            googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    CameraUpdate center = CameraUpdateFactory.scrollBy(0, Utils.convertDpToPixels(TaskDetailsActivity.this, 40));
                                    googleMap.animateCamera(center);
                                }

                                @Override
                                public void onCancel() {
                                    Log.v(TAG, "onCancel Pressed");
                                }
                            });
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            } else {
                LatLng destination = currentTask.getLatLng();
                CameraPosition cameraPosition =
                        new CameraPosition.Builder()
                                .target(destination)
                                .zoom(13)
                                .tilt(41.25f)
                                .build();
                if (noZoom) {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    // For a sheet 1600px tall at density 2, this scrolls 800 + 40 = 840px.
                    CameraUpdate center = CameraUpdateFactory.scrollBy(0, (frameBottomSheet.getHeight() / 2 + Utils.convertDpToPixels(this, 20)));
                    googleMap.animateCamera(center);
                } else
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            CameraUpdate center = CameraUpdateFactory.scrollBy(0, (frameBottomSheet.getHeight() / 2 + Utils.convertDpToPixels(TaskDetailsActivity.this, 20)));
                            googleMap.animateCamera(center);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
            }

        }
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    @Override
    public void onClick(View view) {
        // Case labels mix the final id fields with R.id values; both are constants, and each view
        // registered in onCreate lands on one case.
        switch (view.getId()) {
            case iBack:
                performBackAction();
                break;

            case iAddNotes:
                Utils.showSoftKeyboard(this);
                // A blank note row goes to the top. addNote refuses it while the top row is still
                // empty or being edited.
                addNote(new AddNoteItem(""));
                break;

            case iAddImages:
                selectImage();
                break;

            case iAddBarcode:
                addBarcode(new AddBarcodeItem(""), true);
                break;

            case iAddSignature:
            case R.id.rlSignatureImage:
                openSignaturePad();
                break;

            case iResetSignature:
                // Clearing the pad re-enables it, since openSignaturePad disables the pad when it
                // shows a stored signature.
                clearSignaturePad();
                spSignaturePad.setEnabled(true);
                break;

            case iCancelSignature:
            case iBackToSignature:
                hideSignatureView();
                break;
            case iSendSignature:
                verifyAndSendUserSignature();
                break;

            case iViewEarnings:
                openEarningsActivity(false);
                break;

            case R.id.rlCall:
                // Masked tasks ask the server to place the call instead of dialling the number
                // directly.
                if (currentTask.hasMasking()) {
                    AppManager.getInstance().logFirebaseEvent("task_detail_masking_call");
                    callMe();
                } else if (!currentTask.getPhoneNumber().isEmpty()) {
                    Utils.openCallDialer(this, currentTask.getPhoneNumber());
                    AppManager.getInstance().logFirebaseEvent("task_detail_view_call");
                }
                break;

            case R.id.rlMessage:
                // Chat opens a peer conversation keyed by the job id, with driver and customer ids
                // built from the fleet and order ids. Otherwise the phone's messaging app opens
                // with the customer's number.
                if ((fleetInfo != null && fleetInfo.isFuguChatEnable() && currentTask.getCreated_by() == 4)) {
                    ArrayList<String> tags = new ArrayList<>();
                    tags.add("Customer Support");
                    tags.add("Obvalin");
                    FuguConfig.getInstance().showPeerChat(currentTask.getJob_id(), "driver" + fleetInfo.getFleet_id(), "cust" + currentTask.getOrder_id(), currentTask.getJob_id(), tags);
                } else {
                    Utils.openMessagingApplication(this, currentTask.getPhoneNumber());
                    AppManager.getInstance().logFirebaseEvent("task_defFtail_view_message");
                }
                break;

            case iPositiveAction:
                resolveAction(true);
                break;

            case iSlide:
                // Toggles the sheet: from expanded it collapses, and from any other state it
                // expands.
                mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
                break;

            case iViewInvoice:
                showInvoice();
                break;

            case R.id.fabNavigation:
            case R.id.rlAddress:
                Utils.openNavigationApp(this, currentTask.getLatLng());
                break;

            case R.id.fabCurrentLocation:
                moveToCurrentPosition();
                break;

            case R.id.btnNegativeAction:
                resolveAction(false);
                break;

            case R.id.vOverlay:
            case R.id.rlMoreOptions:
                manageNegativeActionUI();
                break;

            case iRelatedTasks:
                // Collapses the sheet before switching tasks; renderRelatedTask expands it again
                // 300ms later.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                renderRelatedTask();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the earnings screen for result 535, which re-renders on return. changeRating is true
     * only when updateTask calls this after a completion.
     */
    private void openEarningsActivity(boolean changeRating) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Task.class.getName(), currentTask);
        bundle.putString("show_details", "earning");
        bundle.putBoolean("change_rating", changeRating);
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        Transition.transitForResult(this, TaskEarningDetailsActivity.class, 535, bundle);
    }

    private void renderRelatedTask() {
        //adding parent task to queued Tasks to update it in the previous task list
        try {
            // A Gson round trip gives a detached copy of the task, so later edits to currentTask
            // do not alter the snapshot that performBackAction returns.
            Gson gson = new Gson();
            Task parentTask = gson.fromJson(gson.toJson(currentTask), Task.class);
            queuedTasks.add(parentTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // More than two linked tasks open RelatedTaskActivity for result 531. The latest
        // currentTask is first put into the parent list, by job id, so that screen sees the
        // current state.
        if (currentTask.getRelated_job_count() > 2) {
            //replace current task with updated task in the parent list
            for (Task task : parentTasksList) {
                if (task.getJob_id().equalsIgnoreCase(currentTask.getJob_id())) {
                    parentTasksList.set(parentTasksList.indexOf(task), currentTask);
                    break;
                }
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable(Task.class.getName(), currentTask);
            bundle.putBoolean("reload_related_task", reloadRelatedTask);
            bundle.putParcelableArrayList("parent_tasks_list", parentTasksList);
            Transition.transitForResult(this, RelatedTaskActivity.class, 531, bundle);
        } else {
            //in case of reload related task is not true && parent list only have 2 tasks then open second task
            if (!reloadRelatedTask && parentTasksList.size() == 2) {
                for (Task task : parentTasksList) {
                    if (!task.getJob_id().equalsIgnoreCase(currentTask.getJob_id())) {
                        currentTask = task;
                        render();
                        break;
                    }
                }
            } else {
                getRelatedTask();
            }
        }
        // Expands the sheet after 300ms, whichever path ran above.
        new CountDownTimer(300, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }.start();
    }

    /**
     * Tells the user a call is coming, then asks the server to place a masked call for this job;
     * the response is not used.
     */
    private void callMe() {
        showAlert(getString(R.string.mask_call_message));
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();

        RestClient.getApiInterface(this).makeMaskCall(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {

                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });

    }

    private void showAlert(String message) {
        if (alertdialog != null) {
            alertdialog.dismiss();
        }
        alertdialog = new AlertDialog.Builder(this)
                .message(message)
                .button(R.string.ok_text)
                .listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int purpose, Bundle backpack) {

                    }
                })
                .build();
        alertdialog.show();
    }

    /**
     * Toggles the negative button and its dim overlay together: when the overlay is up both hide,
     * otherwise both show. Tapping the overlay or more-options runs this again to close them.
     */
    private void manageNegativeActionUI() {
        boolean firstTime = (vOverlay.getVisibility() == View.VISIBLE);
        btnNegativeAction.setVisibility(firstTime ? View.GONE : View.VISIBLE);
        vOverlay.setVisibility(firstTime ? View.GONE : View.VISIBLE);
    }

    /**
     * Closes the signature pad and restores the map, the expanded sheet and the normal 170dp peek.
     */
    private void hideSignatureView() {
        layoutMap.setVisibility(View.VISIBLE);
        vSignatureView.setVisibility(View.GONE);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mBottomSheetBehavior.setPeekHeight(Utils.convertDpToPixels(TaskDetailsActivity.this, 170));
    }

    /**
     * Drops the peek to 30dp and collapses the sheet so the pad takes the screen. The state
     * callback sees the pad as visible by the time the sheet settles.
     */
    private void openSignaturePad() {
        mBottomSheetBehavior.setPeekHeight(Utils.convertDpToPixels(TaskDetailsActivity.this, 30));
        Log.i("signatureBitmap", "==" + signatureBitmap);
        // An existing signature is shown read-only. On an open task the reset row appears so the
        // signature can be cleared and redrawn, while a completed task only offers back.
        if (signatureBitmap != null) {
            spSignaturePad.setSignatureBitmap(signatureBitmap);
            spSignaturePad.setEnabled(false);
            if (!currentTask.isCompleted()) {
                rlSaveReset.setVisibility(View.VISIBLE);
                tvBackSignature.setVisibility(View.GONE);
                rlUploadSignature.setVisibility(View.GONE);
            } else {
                rlSaveReset.setVisibility(View.GONE);
                tvBackSignature.setVisibility(View.VISIBLE);
                rlUploadSignature.setVisibility(View.GONE);
            }
        }
        // Action controls hide while signing; the expanded case in setUIonStateChange brings them
        // back.
        rlPositiveAction.setVisibility(View.GONE);
        layoutSlider.setVisibility(View.GONE);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        vSignatureView.setVisibility(View.VISIBLE);
        layoutMap.setVisibility(View.GONE);
    }

    private void addNote(AddNoteItem item) {
        AddNotesView addNotesView = new AddNotesView(this);
        View view = addNotesView.render(item);
        // Only one row can be open at a time. If the first matching row is empty or still
        // editable, a snackbar asks for its value and no row is added.
        if (llNotes.getChildCount() > 0) {
            EditText etCustomFieldValue = llNotes.findViewById(R.id.etCustomFieldValue);
            if (etCustomFieldValue.getText().toString().isEmpty() || etCustomFieldValue.isEnabled()) {
                Utils.snackBar(this, "Please enter Note value.",
                        getWindow().getDecorView().findViewById(android.R.id.content),
                        2);
                Utils.hideSoftKeyboard(this);
                return;
            }
        }
        // New blank rows go on top, where the user types. Rows carrying text from history are
        // appended, so they keep history order.
        if (item.getNote().isEmpty())
            llNotes.addView(view, 0);
        else
            llNotes.addView(view);
    }

    private void addBarcode(AddBarcodeItem item, boolean showKeyboard) {
        AddBarcodeView addBarcodeView = new AddBarcodeView(this);
        View view = addBarcodeView.render(item);
        // Same one-open-row rule as addNote, checked on the top barcode row.
        if (llBarcode.getChildCount() > 0) {
            EditText etCustomFieldValue = llBarcode.getChildAt(0).findViewById(R.id.etCustomFieldValue);
            if (etCustomFieldValue.getText().toString().isEmpty() || etCustomFieldValue.isEnabled()) {
                Utils.snackBar(this, "Please enter barcode value.",
                        getWindow().getDecorView().findViewById(android.R.id.content),
                        2);
                Utils.hideSoftKeyboard(this);
                return;
            }
        }

        if (item.getNote().isEmpty())
            llBarcode.addView(view, 0);
        else
            llBarcode.addView(view);
        // The keyboard opens for the new row only when the user tapped add, not when rows are
        // rebuilt from history.
        if (showKeyboard)
            Utils.showSoftKeyboard(this, view);
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    public void removeNotes(View v) {
        llNotes.removeView(v);
    }

    public void selectImage() {
        if (imageUtils == null) {
            imageUtils = new ImageUtils(this);
        }
        // 514 and 515 are the result codes for the camera and gallery picks; onActivityResult
        // compresses and uploads the image for both.
        imageUtils.pickImage(514, 515, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode);
        if (imageUtils == null) {
            imageUtils = new ImageUtils(this);
        }
        // Only the first grant result is checked. Codes 2 and 4 start the camera or gallery once
        // allowed, and 3 and 5 run the compression step again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (imageUtils == null) {
                imageUtils = new ImageUtils(this);
                imageUtils.setCameraRequestCode(512);
                imageUtils.setGalleryRequestCode(513);
            }

            switch (requestCode) {
                case 2:
                    imageUtils.startCamera();
                    break;
                case 3:
                    compressAndSaveImageBitmap();
                    break;
                case 4:
                    imageUtils.openGallery();
                    break;
                case 5:
                    compressAndSaveImageBitmap();
                    break;
            }
        } else {
            Utils.snackBar(this,
                    getString(R.string.permission_was_not_granted_text),
                    getWindow().getDecorView().findViewById(android.R.id.content),
                    2);
        }
    }

    public void compressAndSaveImageBitmap() {
        try {
            if (imageUtils == null) {
                imageUtils = new ImageUtils(this);
            }

            // compressImage returns null when the picked image cannot be read, which ends the flow
            // with a snackbar.
            String compressImagePath = imageUtils.compressImage();
            if (compressImagePath == null) {
                Utils.snackBar(this, "Could not read from source",
                        getWindow().getDecorView().findViewById(android.R.id.content),
                        0);
                return;
            }

            // With captions enabled, the image first goes to EditImageActivity for result 538, and
            // that result calls sendImageToServer with the returned image and caption. Otherwise
            // the image uploads with an empty caption.
            if (currentTask.hasImagesCaption()) {
                openAddCaptionsActivity(compressImagePath, 538);
            } else
                sendImageToServer(compressImagePath, "");
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(TaskDetailsActivity.this, "Could not read from source",
                    getWindow().getDecorView().findViewById(android.R.id.content),
                    2);
        }
    }

    public void openAddCaptionsActivity(String image, int id) {
        Bundle bundle = new Bundle();
        bundle.putString("image", image);
        AppOptionalField appOptionalField = currentTask.getAppOptionalField("images_caption");
        // The caption screen learns from the images_caption field whether a caption is mandatory.
        bundle.putBoolean("required", appOptionalField.isMandatory());

        Intent intent = new Intent(this, EditImageActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, id);
    }

    /**
     * Adds the image to the strip and the history first, then uploads it. The callbacks find the
     * item and its history entry again, since another upload's failure may have shifted both
     * lists.
     */
    public void sendImageToServer(String bitmap, String captionds) {
        // Add blank image item
        addImageItems.add(new AddImageItem());
        // Set image url & captions
        int position = addImageItems.size() - 1;
        // position and historyPosition are valid only until another upload's result changes the
        // lists. They are used directly only on the caching branch below, which runs at once.
        addImageItems.get(position).setImage(bitmap);
        addImageItems.get(position).setCaptions(captionds);
        // Set task history
        currentTask.getTask_history().add(addImageItems.get(position).toTaskHistory());
        int historyPosition = currentTask.getTask_history().size() - 1;
        final AddImageItem item = addImageItems.get(position);
        final TaskHistory history = currentTask.getTask_history().get(historyPosition);
        //Condition for caching

        if (getAppManager().isCachingRequired(this)) {
            // When caching is required, the image is stored locally with a temporary id and is not
            // marked uploading here.
            insertCfAndUpdateDb(position, historyPosition, bitmap, captionds);
            return;
        }
        //upload to server
        addImageItems.get(position).setEvent(Constants.ActionEvent.UPLOADING);
        // The caption is sent as extra_fields, together with the file and the current coordinates.
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "image_added")
                .add("job_id", currentTask.getJob_id())
                .add("extra_fields", captionds)
                .addFile("image", new File(bitmap))
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(this)
                .addTaskDetails(multipartParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse responseModel) {
                        // Success replaces the history entry with one carrying the server id,
                        // marks the item uploaded, hides the images-required label, flags related
                        // tasks for reload and updates any Realm copy of the task.
                        int position = addImageItems.indexOf(item), historyPosition = currentTask.getTask_history().indexOf(history);
                        UniversalPojo jobDescriptionPojo = responseModel.toResponseModel(UniversalPojo.class);
                        addImageItems.get(position).setId(jobDescriptionPojo.getInsertedID());
                        addImageItems.get(position).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                        currentTask.getTask_history().set(historyPosition, addImageItems
                                .get(position).toTaskHistory());
                        addImagesAdapter.notifyDataSetChanged();
                        itemAdded("image_added");
                        reloadRelatedTask = true;
                        RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                    }
                    @Override
                    public void failure(APIError error) {
                        int position = addImageItems.indexOf(item), historyPosition = currentTask.getTask_history().indexOf(history);
                        try {
                            // A failure status that calls for caching keeps the image and stores
                            // it locally. Any other failure removes it from both lists, after
                            // which itemAdded may show the required label again.
                            if (getAppManager().isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())) {
                                addImageItems.get(position).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                                addImagesAdapter.notifyDataSetChanged();
                                insertCfAndUpdateDb(position, historyPosition, bitmap, captionds);
                            } else {
                                Utils.snackBar(TaskDetailsActivity.this, getString(R.string.failed_to_upload_image), getWindow().getDecorView().findViewById(android.R.id.content),
                                        2);
                                addImageItems.remove(position);
                                addImagesAdapter.notifyDataSetChanged();
                                itemAdded("image_deleted");
                                currentTask.getTask_history().remove(historyPosition);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The current time in milliseconds becomes a local id, and the entry at historyPosition is
     * replaced with one carrying it. The task and the image file are then written to Realm.
     */
    private void insertCfAndUpdateDb(int position, int historyPosition, String bitmap, String captionds) {
        addImageItems.get(position).setId("" + System.currentTimeMillis());
        currentTask.getTask_history().set(historyPosition, addImageItems
                .get(position).toTaskHistory());
        RealmOperations.updateRealmDatabase(this, currentTask);
        RealmOperations.insertImage(this, "",
                "image_added", currentTask.getJob_id(), bitmap, "", captionds);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.e(TAG, "onActivityResult");
        // Cancelled or failed results return at once; for 527 the overlay permission is queried
        // before returning.
        if (resultCode != RESULT_OK) {
            if (requestCode == 527 &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(this);
            }
            return;
        }
        switch (requestCode) {
            case 517: {
                // 517 and 521 both bring an edited custom field back. The entry with the same
                // label takes over the old entry's listener, reflects the new value through it and
                // replaces the old entry in the list.
                CustomField changedCustomField = data.getParcelableExtra(CustomField.class.getName());
                Log.e(TAG, "CustomField Received: " + changedCustomField.toString());
                ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
                for (int i = 0; i < customFields.size(); i++) {
                    CustomField customField = customFields.get(i);
                    if (customField.getLabel().equals(changedCustomField.getLabel())) {
                        try {
                            changedCustomField.setListener(customField.getListener());
                            changedCustomField.getListener().reflect(changedCustomField);
                            customFields.set(i, changedCustomField);
                            Log.e(TAG, "CustomField Changed");
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                break;
            }


            case 521: {
                CustomField changed = data.getParcelableExtra(CustomField.class.getName());
                Log.e(TAG, "CustomField Received: " + changed.toString());
                ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
                for (int i = 0; i < customFields.size(); i++) {
                    CustomField customField = customFields.get(i);
                    if (customField.getLabel().equals(changed.getLabel())) {
                        changed.setListener(customField.getListener());
                        changed.getListener().reflect(changed);
                        customFields.set(i, changed);
                        Log.e(TAG, "CustomField Changed");
                        break;
                    }
                }
                break;
            }

            // Camera result for the task images: the captured file is compressed and uploaded.
            case 514: {
                compressAndSaveImageBitmap();
                AppManager.getInstance().logFirebaseEvent("task_detail_add_image_camera");
                break;
            }


            case 515: {
                try {
                    if (imageUtils == null) {
                        imageUtils = new ImageUtils(this);
                    }
                    // Gallery results are first copied from the content URI into a file, then
                    // compressed.
                    imageUtils.copyFileFromUri(data.getData());
                    compressAndSaveImageBitmap();
                    AppManager.getInstance().logFirebaseEvent("task_detail_add_image_gallery");
                } catch (IOException e) {
                    e.printStackTrace();
                    Utils.snackBar(this,
                            "Problem in fetching image...",
                            0);
                }
                break;
            }

            // 512 and 513 are the camera and gallery results for a custom field image. They go to
            // the field at customFieldImageViewPosition.
            case 512: {
                CustomFieldImageView customFieldImageView = getCustomFieldImageView();
                if (customFieldImageView != null)
                    customFieldImageView.compressAndSaveImageBitmap();
                break;
            }

            case 513: {
                CustomFieldImageView customFieldImageView = getCustomFieldImageView();
                if (customFieldImageView != null) {
                    try {
                        customFieldImageView.imageUtils.copyFileFromUri(data.getData());
                        customFieldImageView.compressAndSaveImageBitmap();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.snackBar(this, "Could not read from source, please try again later", 0);
                    }
                }
                break;
            }

            // The caption screen returns the edited image path and its caption.
            case 538: {
                sendImageToServer(data.getStringExtra("image"), data.getStringExtra("captions"));
                break;
            }

            case 541: {
                CustomFieldImageView customFieldImageView = getCustomFieldImageView();
                customFieldImageView.uploadCustomFieldImage(data.getStringExtra("image"),
                        data.getStringExtra("captions"));
                break;
            }

            // RelatedTaskActivity returns the task the user chose, which replaces the current one.
            case 531: {
                currentTask = data.getParcelableExtra(Task.class.getName());
                render();
                break;
            }

            // Returning from the earnings or invoice screen re-renders the screen.
            case 535:
                render();
                break;
            case 533: {
                render();
                break;
            }

            default:
                // Any other code is tried as a ZXing scan result. A null parse means the result
                // belongs to the superclass, and null contents mean the scan was cancelled.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    if (result.getContents() == null)
                        break;
                    // barcodeRequestCode, set by the view that started the scan, picks where the
                    // value goes.
                    switch (barcodeRequestCode) {
                        case 523:
                            addBarcode(result.getContents());
                            break;

                        case 525:
                            CustomFieldTextView customFieldBarcode = getCustomFieldBarcode();
                            if (customFieldBarcode != null)
                                customFieldBarcode.addBarcode(result.getContents());
                            break;
                        default:
                            break;
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * Looks up the custom field at customFieldImageViewPosition and returns its attached view when
     * that is an image view, or null otherwise. A missing or empty field list also gives null.
     */
    private CustomFieldImageView getCustomFieldImageView() {
        ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
        if (customFields == null || customFields.isEmpty())
            return null;
        CustomField customField = customFields.get(customFieldImageViewPosition);
        Object customFieldObject = customField.getView();
        if (customFieldObject instanceof CustomFieldImageView)
            return (CustomFieldImageView) customFieldObject;
        return null;
    }

    private CustomFieldTextView getCustomFieldBarcode() {
        ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
        if (customFields == null || customFields.isEmpty())
            return null;
        // Uses the same stored position as getCustomFieldImageView, so a barcode field must call
        // setCustomFieldPosition before it scans.
        CustomField customField = customFields.get(customFieldImageViewPosition);
        Object customFieldObject = customField.getView();
        if (customFieldObject instanceof CustomFieldTextView)
            return (CustomFieldTextView) customFieldObject;
        return null;
    }

    private void addBarcode(String value) {
        // Replaces the row recorded by setBarcodeView with a new row holding the scanned value, at
        // the same index, then has that row record the value.
        llBarcode.removeViewAt(appOptionalFieldBarCodePosition);
        AddBarcodeView addBarcodeView = new AddBarcodeView(this);
        View view = addBarcodeView.render(new AddBarcodeItem(value));
        llBarcode.addView(view, appOptionalFieldBarCodePosition);
        addBarcodeView.addNote(new AddBarcodeItem(value));
    }

    public void removeBarcode(View v) {
        llBarcode.removeView(v);
    }

    public void openScanner() {

        AppManager.getInstance().logFirebaseEvent("barcode_add_scan");

        // The scan result comes back through the default branch of onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    public void setBarcodeRequestCode(int barcodeRequestCode) {
        this.barcodeRequestCode = barcodeRequestCode;
    }

    public void setBarcodeView(View barcodeView) {
        // Stores the index the row has at this moment; adding or removing rows before the scan
        // result arrives shifts it.
        appOptionalFieldBarCodePosition = llBarcode.indexOfChild(barcodeView);
    }

    /**
     * Called when the user starts drawing a signature; shows the reset and upload buttons
     */
    @Override
    public void onStartSigning() {
        tvBackSignature.setVisibility(View.GONE);
        rlSaveReset.setVisibility(View.VISIBLE);
        rlUploadSignature.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSigned() {

    }

    @Override
    public void onClear() {

    }

    /**
     * Method to clear the signature pad
     */
    private void clearSignaturePad() {
        try {
            AppManager.getInstance().logFirebaseEvent("signature_reset");
            spSignaturePad.clear();
            rlSaveReset.setVisibility(View.GONE);
            tvBackSignature.setVisibility(View.VISIBLE);
        } catch (Throwable pE) {
            pE.printStackTrace();
            Utils.snackBar(TaskDetailsActivity.this,
                    getString(R.string.an_error_occured_while_clearing_signature),
                    rlSaveReset, 2);
        }
    }

    private void verifyAndSendUserSignature() {

        AppManager.getInstance().logFirebaseEvent("signature_done");

        try {
            // The signature is written to file first. Write errors are logged and the upload step
            // still runs.
            saveUserSignature();
        } catch (OutOfMemoryError | IOException pE) {
            pE.printStackTrace();
        }

        // A known id means the server already holds a signature for this task, so it is updated; a
        // null or empty id sends a new one. A signature cached offline has an empty id, so signing
        // again before it is sent adds another one.
        if (this.signatureInsertedId != null && !this.signatureInsertedId.equalsIgnoreCase("")) {
            updateUserSignature();
        } else {
            sendUserSignature();
        }
    }

    private void updateUserSignature() {
        // When caching is required, the update is recorded locally against the existing id and
        // nothing is sent.
        if (getAppManager().isCachingRequired(this)) {
            updateSignature("" + signatureInsertedId);
            RealmOperations.updateRealmDatabase(this, currentTask);
            RealmOperations.updateSignature(this, "signature_image_updated",
                    currentTask.getJob_id(), acknowledgementImage.getAbsolutePath(), this.signatureInsertedId);
            return;
        }
        // While uploading, the signature image shows a placeholder and cannot be tapped; a failure
        // restores both.
        imgSignature.setBackground(ContextCompat.getDrawable(this, R.mipmap.image_placeholder));
        hideSignatureView();
        rlSignatureImage.setClickable(false);

        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "signature_image_updated")
                .add("text", "")
                .add("job_id", currentTask.getJob_id())
                .add("id", signatureInsertedId)
                .addFile("image", this.acknowledgementImage)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();

        RestClient.getApiInterface(this)
                .updateTaskDetail(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        UniversalPojo updateSignature = commonResponse.toResponseModel(UniversalPojo.class);
                        // The id returned by the server replaces the stored one before the updated
                        // entry is appended to history.
                        signatureInsertedId = updateSignature.getInsertedID();
                        updateSignature(signatureInsertedId);
                        itemAdded("signature_image_updated");
                        RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                    }

                    @Override
                    public void failure(APIError error) {

                        // A failure that calls for caching stores the update locally, exactly as
                        // the offline branch does.
                        if (getAppManager().isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())) {
                            updateSignature("" + signatureInsertedId);
                            RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, currentTask);
                            RealmOperations.updateSignature(TaskDetailsActivity.this, "signature_image_updated",
                                    currentTask.getJob_id(), acknowledgementImage.getAbsolutePath(), signatureInsertedId);
                        }
                        rlSignatureImage.setClickable(true);
                        imgSignature.setBackground(null);
                    }
                });
    }

    /**
     * First-signature counterpart of updateUserSignature: offline it is stored through
     * insertImage, online it is uploaded and the returned id kept.
     */
    private void sendUserSignature() {
        if (getAppManager().isCachingRequired(this)) {
            insertImage();
            return;
        }
        imgSignature.setBackground(ContextCompat.getDrawable(this, R.mipmap.image_placeholder));
        rlSignatureImage.setClickable(false);

        hideSignatureView();
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "signature_image_added")
                .add("job_id", currentTask.getJob_id())
                .add("text", "")
                .addFile("image", this.acknowledgementImage)
                .add("app_id", null)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();

        RestClient.getApiInterface(this).addTaskDetails(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse liveTaskModel) {
                        UniversalPojo insertSignature = liveTaskModel
                                .toResponseModel(UniversalPojo.class);
                        signatureInsertedId = insertSignature.getInsertedID();
                        Log.e("Signature Inserted Id", "" + signatureInsertedId);
                        addSignature(signatureInsertedId);
                        itemAdded("signature_image_added");
                        RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                        reloadRelatedTask = true;
                    }

                    @Override
                    public void failure(APIError error) {

                        if (getAppManager().
                                isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())) {
                            insertImage();
                        }
                        rlSignatureImage.setClickable(true);
                        imgSignature.setBackground(null);
                    }
                });
    }

    private void insertImage() {
        // The empty id marks a signature kept only locally; the file path is queued in Realm under
        // signature_image_added.
        signatureInsertedId = "";
        addSignature("" + signatureInsertedId);
        RealmOperations.updateRealmDatabase(this, currentTask);
        RealmOperations.updateSignature(this, "signature_image_added",
                currentTask.getJob_id(), acknowledgementImage.getAbsolutePath(), "");
    }

    /**
     * Appends a history entry pointing at the local file and shows it, so the signature appears
     * without a reload; showSignature(String) also keeps the file as acknowledgementImage.
     */
    private void addSignature(String id) {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setType("signature_image_added");
        taskHistory.setDescription(acknowledgementImage.getAbsolutePath());
        currentTask.getTask_history().add(taskHistory);

        hideSignatureView();
        showSignature(acknowledgementImage.getAbsolutePath());
    }

    /**
     * Same as addSignature but with type signature_image_updated. showSignature() takes the newest
     * entry of either type, so this entry now wins.
     */
    private void updateSignature(String id) {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setType("signature_image_updated");
        taskHistory.setDescription(acknowledgementImage.getAbsolutePath());
        currentTask.getTask_history().add(taskHistory);

        hideSignatureView();
        showSignature(acknowledgementImage.getAbsolutePath());
    }

    /**
     * Saves the user signature physically using java input/output classes
     *
     * @throws OutOfMemoryError if bitmap height and width is exceeding the
     *                          available buffer size
     * @throws IOException      if filename is incorrect or file is occupied by another process
     */
    private void saveUserSignature() throws OutOfMemoryError, IOException {
        acknowledgementImage = new File(getFilesDir(), "task_signature.png");
        // The file name is fixed, so each save overwrites the previous signature file.
        Bitmap finalBitmap = getBlackSignatureBitmap();
        if (finalBitmap == null) {
            Utils.snackBar(TaskDetailsActivity.this,
                    getString(R.string.unable_to_capture_signature),
                    0);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 0 has no effect on the output.
        finalBitmap.compress(Bitmap.CompressFormat.PNG, 0, bytes);
        FileOutputStream oStream = new FileOutputStream(acknowledgementImage);
        oStream.write(bytes.toByteArray());
        oStream.flush();
        oStream.close();

    }

    /**
     * Turns on and builds the view's drawing cache and returns that cache bitmap.
     */
    public static Bitmap loadBitmapFromView(View v) {
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        return v.getDrawingCache();
    }

    /**
     * Draws the pad's transparent bitmap over a same-sized fill of color_signature_bg, so the
     * saved PNG has an opaque background.
     */
    private Bitmap getBlackSignatureBitmap() {
        Bitmap blackBitmap = spSignaturePad.getTransparentSignatureBitmap();
        Bitmap bitmap = Bitmap.createBitmap(blackBitmap.getWidth(), blackBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(ContextCompat.getColor(this, R.color.color_signature_bg));
        canvas.drawBitmap(blackBitmap, 0, 0, null);
        return bitmap;
    }

    private void showSignature(final String image) {
        Log.e(TAG, "loadImage: " + image);
        // A null path returns before anything changes. Otherwise the add button hides and the
        // image row shows, and the row stays unclickable until loading succeeds.
        if (image == null)
            return;
        rlAddSignature.setVisibility(View.GONE);
        rlSignatureImage.setClickable(false);
        rlSignatureImage.setVisibility(View.VISIBLE);

        // Remote images load without Picasso's memory cache, so a new signature at the same URL is
        // fetched again. A second download on a background thread decodes the bitmap that
        // openSignaturePad needs.
        if (image.startsWith("http://") || image.startsWith("https://")) {
            Picasso.with(this)
                    .load(image)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(R.mipmap.image_placeholder)
                    .into(imgSignature, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Tapping is re-enabled only for tasks that are still editable.
                            rlSignatureImage.setClickable(currentTask.isEditable());
                            Log.e(TAG, "Image Load Success");
                            imgSignature.setBackground(null);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        URL url = new URL(image);
                                        InputStream stream = url.openConnection().getInputStream();
                                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                        stream.close();
                                        signatureBitmap = bitmap;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onError() {
                            Log.e(TAG, "Image Load Error");

                        }
                    });
        } else {
            Log.e("Local Image", image);
            File file = new File(image);
            if (file.exists()) {
                Picasso.with(this)
                        .load(file)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.mipmap.image_placeholder)
                        .into(imgSignature, new Callback() {
                            @Override
                            public void onSuccess() {
                                imgSignature.setBackground(null);
                                rlSignatureImage.setClickable(currentTask.isEditable());
                            }

                            @Override
                            public void onError() {
                            }
                        });
                // A local file also becomes the upload source for a later update, and it is
                // decoded at once as ARGB_8888 for the pad.
                acknowledgementImage = file;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                signatureBitmap = BitmapFactory.decodeFile(image, options);
            }
        }
    }

    public void setCustomFieldPosition(int customFieldImageViewPosition) {
        this.customFieldImageViewPosition = customFieldImageViewPosition;
    }

    public void scanBarcodePopup(String barcodeManual) {

        AppManager.getInstance().logFirebaseEvent("barcode_add");

        OptionsDialog.Builder builder = new OptionsDialog.Builder(this);
        builder.message(barcodeManual);
        builder.positiveButton(R.string.scan);
        builder.negativeButton(R.string.manually);
        // Scan starts ZXing directly. Manual entry is handled here only for custom-field barcodes
        // (request 525), where it raises the keyboard and opens a manual row on that field.
        builder.listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int purpose, Bundle backpack) {
                AppManager.getInstance().logFirebaseEvent("barcode_add_scan");
                IntentIntegrator integrator = new IntentIntegrator(TaskDetailsActivity.this);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }

            @Override
            public void performNegativeAction(int purpose, Bundle backpack) {
                AppManager.getInstance().logFirebaseEvent("barcode_add_manual");
                if (barcodeRequestCode == 525) {
                    Utils.showSoftKeyboard(TaskDetailsActivity.this);
                    CustomFieldTextView customFieldTextView = getCustomFieldBarcode();
                    if (customFieldTextView != null)
                        customFieldTextView.addBarcodeManually();
                }
            }
        });
        builder.build().show();
    }

    /**
     * Deletes the image at imagePosition from the custom field selected by
     * customFieldImageViewPosition.
     */
    public void deleteCustomFieldImage(int imagePosition) {
        CustomFieldImageView customFieldImageView = getCustomFieldImageView();
        if (customFieldImageView != null)
            customFieldImageView.deleteImage(imagePosition);
    }

    private void resolveAction(boolean isPositive) {
        // log firebase event
        logFirebaseEvent(isPositive);

        // Only positive actions check mandatory fields; negative actions go straight on. A confirm
        // field that is shown puts a confirmation dialog before the change.
        boolean actionPerformable = isPositive ? checkTaskForCompletion() : true;
        if (actionPerformable) {
            AppOptionalField confirm = currentTask.getAppOptionalField("confirm");
            if (confirm != null && confirm.isShow()) {
                askUserToChangeTaskStatus(isPositive);
            } else {
                performChangeTaskStatusAction(isPositive);
            }
        }
    }

    private void logFirebaseEvent(boolean isPositive) {
        // Logs the label of the status being moved to, and whether the slider layout is in use.
        int resource = isPositive ? currentTask.getNextPositiveStatus().passiveResourceId : currentTask.getNextNegativeStatus().passiveResourceId;
        Bundle bundle = new Bundle();
        bundle.putString("status", getString(resource));
        bundle.putBoolean("is_slider_enable", currentTask.hasSliders());
        AppManager.getInstance().logFirebaseEvent("task_detail_view_task_status", bundle);
    }

    private boolean checkTaskForCompletion() {
        // Required items are checked only when the next positive status is successful; every other
        // positive step passes.
        if (currentTask.getNextPositiveStatus().value != Constants.TaskStatus.SUCCESSFUL.value)
            return true;

        boolean isSignature = (signatureInsertedId != null);
        ArrayList<TaskHistory> taskHistories = currentTask.getTask_history();
        int text = 0, barcode = 0, image = 0;
        // Counts added or updated notes and barcodes and added images in the history. One
        // text_added and one text_updated entry give text = 2, which satisfies mandatory notes.
        for (int i = 0; i < taskHistories.size(); i++) {
            switch (taskHistories.get(i).getType()) {
                case "text_added":
                case "text_updated":
                    text++;
                    break;
                case "barcode_added":
                case "barcode_updated":
                    barcode++;
                    break;
                case "image_added":
                    image++;
                    break;
            }
        }

        // An image still uploading blocks completion, resets the slider and skips the mandatory
        // dialog.
        if (isUploading()) {
            //in case image is uploading then refresh slider
            Utils.snackBar(TaskDetailsActivity.this, getString(R.string.please_wait_while_uploading_images_text),
                    2);
            resetSliders();
            return false;
        }

        // Each flag starts true and turns false only when its field exists, is mandatory and has
        // nothing recorded.
        boolean isNotes = true, isBarcode = true, isImages = true, isSignature1 = true, isCustomFields = true;
        ArrayList<String> customFieldNames = null;
        if (currentTask.hasAppOptionalField("notes")) {
            isNotes = currentTask.getAppOptionalField("notes").isMandatory() ? (text > 0) : true;
        }
        if (currentTask.hasAppOptionalField("barcode")) {
            isBarcode = currentTask.getAppOptionalField("barcode").isMandatory() ? (barcode > 0) : true;
        }
        if (currentTask.hasAppOptionalField("images")) {
            isImages = currentTask.getAppOptionalField("images").isMandatory() ? (image > 0) : true;
        }
        if (currentTask.hasAppOptionalField("signature")) {
            isSignature1 = currentTask.getAppOptionalField("signature").isMandatory() ? isSignature : true;
        }
        if (currentTask.hasCustomFields()) {
            isCustomFields = true;
            customFieldNames = new ArrayList<>();
            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                String name;
                // An incomplete custom field is listed by its display name, or the generic label
                // when it has none, with its action status in brackets when that status is neither
                // NONE nor SUCCESSFUL.
                if (customField.isInComplete()) {
                    Constants.ActionEvent actionEvent = customField.getStatus();
                    name = actionEvent != null
                            && actionEvent != Constants.ActionEvent.NONE
                            && actionEvent != Constants.ActionEvent.SUCCESSFUL
                            ? " (" + actionEvent.getMessage() + ")" : "";
                    name = Utils.assign(customField.getDisplayName(), getString(R.string.custom_field_text)) + name;
                    customFieldNames.add(name);
                    isCustomFields = false;
                }
                // Fields with pending edits are checked by type: a non-empty email, URL or
                // telephone value that fails the Utils check is listed with the error text. Empty
                // values pass this check.
                if (customField.needsUpdate()) {
                    String data = Utils.assign(customField.getUpdatedValue(), "",
                            Utils.assign(customField.getFleet_data(), customField.getData()));
                    try {
                        String errorMessage = null;
                        switch (customField.getData_type()) {
                            case "Email":
                                if (!data.isEmpty() && !Utils.isEmailValid(data))
                                    errorMessage = "Invalid email";
                                break;
                            case "URL":
                                if (!data.isEmpty() && !Utils.isUrlValid(data))
                                    errorMessage = "Invalid URL";
                                break;
                            case "Telephone":
                                if (!data.isEmpty() && !Utils.isValidPhoneNumber(data))
                                    errorMessage = "Invalid phone number";
                                break;

                        }
                        if (errorMessage != null) {
                            isCustomFields = false;
                            name = Utils.assign(customField.getDisplayName(), getString(R.string.custom_field_text)) + "(" + errorMessage + ")";
                            customFieldNames.add(name);
                            isCustomFields = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Any false flag shows a dialog listing what is missing, and closing it resets the slider.
        // The return value tells resolveAction whether to go on.
        boolean canProceed = (isNotes && isBarcode && isImages && isSignature1 && isCustomFields);
        if (!canProceed) {
            String message = getString(R.string.fields_mandatory_text);
            TaskMandatoryFieldsDialog.Builder builder = new TaskMandatoryFieldsDialog.Builder(this);
            builder.message(message);
            if (!isNotes) {
                builder.add(getString(R.string.add_notes), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            if (!isBarcode) {
                builder.add(getString(R.string.add_barcode), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            if (!isImages) {
                builder.add(getString(R.string.add_images), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            if (!isSignature1) {
                builder.add(getString(R.string.add_signature), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            if (!isCustomFields) {
                builder.add(getString(R.string.custom_fields_text),
                        customFieldNames.toArray(new String[customFieldNames.size()]), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
            }
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            builder.itemBullet('*')
                    .subItemBullet('-')
                    .listener(new TaskMandatoryFieldsDialog.Listener() {
                        @Override
                        public void performPostAlertAction(Bundle backpack) {
                            TaskDetailsActivity.this.resetSliders();
                        }
                    })
                    .build()
                    .show();
        }
        return canProceed;
    }

    /**
     * True when any image in the strip is still uploading; the loop stops at the first one found.
     */
    public boolean isUploading() {
        boolean isUploading = false;
        for (AddImageItem addImageItem : addImageItems) {
            isUploading = (addImageItem.getEvent() == Constants.ActionEvent.UPLOADING);
            if (isUploading) {
                break;
            }
        }
        return isUploading;
    }

    /**
     * Confirming runs the status change, and declining puts the slider back.
     */
    public void askUserToChangeTaskStatus(final boolean isPositive) {
        ConfirmationDialog.Builder builder = new ConfirmationDialog.Builder(this);
        builder.listener(new ConfirmationDialog.Listener() {
            @Override
            public void performPositiveAction(int purpose, Bundle backpack) {
                performChangeTaskStatusAction(isPositive);
            }

            @Override
            public void performNegativeAction(int purpose, Bundle backpack) {
                // re populate slider
                resetSliders();
            }
        });
        builder.build()
                .show();
    }

    public void performChangeTaskStatusAction(final boolean isPositive) {
        // A negative move to cancelled or failed first asks for a reason. Every other move goes on
        // without one.
        boolean showReasonDialog = isPositive ? false : checkTaskForFailure();
        if (showReasonDialog) {
            addReasonDialog();
        } else {
            sendLocationAndChangeTaskStatus(isPositive, null);
        }
    }

    public void addReasonDialog() {
        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.add_a_reason_text));
        LayoutInflater inflater = LayoutInflater.from(this);
        // The input layout is inflated against the window root for its layout parameters only; it
        // is not attached there.
        View confirmDialog = inflater.inflate(R.layout.text_inpu_password, (ViewGroup) getWindow().getDecorView().getRootView(), false);
        final EditText input = confirmDialog.findViewById(R.id.input);
        input.setHint(getString(R.string.add_a_reason_text));
        alertDialog.setView(confirmDialog);
        Utils.showSoftKeyboard(TaskDetailsActivity.this);
        // This button listener does nothing. The real one is set on the button after show below,
        // which keeps the dialog open when the reason is empty; the default handler would dismiss
        // it on any click.
        alertDialog.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setNegativeButton(R.string.discard_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utils.hideSoftKeyboard(TaskDetailsActivity.this, input);
                Bundle bundle = new Bundle();
                bundle.putString("status", getString(currentTask.getNextNegativeStatus().passiveResourceId));
                AppManager.getInstance().logFirebaseEvent("task_failed_reason_cancelled", bundle);
                dialog.cancel();
                resetSliders();
            }
        });

        final androidx.appcompat.app.AlertDialog dialog = alertDialog.create();
        dialog.show();
        // The dialog cannot be closed by an outside touch or by back, so the only ways out are
        // submit and discard, and discard resets the slider.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reason = input.getText().toString().trim();
                if (reason.isEmpty()) {
                    input.setError(getString(R.string.please_add_text_to_proceed_text));
                } else {
                    Utils.hideSoftKeyboard(TaskDetailsActivity.this, input);
                    Bundle bundle = new Bundle();
                    bundle.putString("status", getString(currentTask.getNextNegativeStatus().passiveResourceId));
                    AppManager.getInstance().logFirebaseEvent("task_failed_reason_submitted", bundle);
                    sendLocationAndChangeTaskStatus(false, reason);
                    dialog.dismiss();
                }
            }
        });

    }

    public void sendLocationAndChangeTaskStatus(final boolean isPositive, final String reason) {
        long lastUpdatedTime = PathUploadReceiver.getLastLocationUpdated(this);
        // If the last location upload is more than 5 seconds old, loading shows and
        // PathUploadReceiver.retrievePaths receives the action and reason. Otherwise the change is
        // sent at once. A last upload 8000ms ago takes the path route, while one 3000ms ago goes
        // straight to changeTaskStatus.
        if (System.currentTimeMillis() - lastUpdatedTime > 5000) {
            showLoading(true);
            Prefs.with(this).save("hit_in_progress", false);
            PathUploadReceiver.retrievePaths(this, isPositive, reason);
        } else
            changeTaskStatus(isPositive, reason, false);
    }

    public void showLoading(boolean isShow) {
        // Loading hides both action buttons. Ending it recomputes the buttons from the task
        // instead of restoring their earlier visibility.
        if (isShow) {
            rlPositiveAction.setVisibility(View.GONE);
            btnNegativeAction.setVisibility(View.GONE);
            tvLoadingText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            manageActionButtonsVisibility();
            tvLoadingText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private boolean checkTaskForFailure() {
        int value = currentTask.getNextNegativeStatus().value;
        return (value == Constants.TaskStatus.CANCELED.value || value == Constants.TaskStatus.FAILED.value);
    }

    public void changeTaskStatus(final boolean isPositive, final String reason, boolean isServerFailure) {
        // isServerFailure true means the location step failed. The screen re-renders and a retry
        // dialog runs the whole sequence again, and the analytics event names the location api.
        if (!isServerFailure) {
            int intendedTaskStatus = isPositive ?
                    currentTask.getNextPositiveStatus().value : currentTask.getNextNegativeStatus().value;
            // When the device is offline with caching on, or offline actions are still pending,
            // isCachingRequired handles the change and no request is sent.
            if (isCachingRequired(intendedTaskStatus, isPositive, reason))
                return;

            // custom_fields carries data only for a move to successful, and only for fields with
            // edits; otherwise it is null.
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_status", intendedTaskStatus)
                    .add("job_id", currentTask.getJob_id())
                    .add("reason", reason)
                    .add("custom_fields", getUpdatableCustomFields(intendedTaskStatus))
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("version", "v2")
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();

            RestClient.getApiInterface(this).changeJobStatus(commonParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(this) {
                        @Override
                        public void success(CommonResponse responseModel) {
                            // A pickup-incomplete reply carries the pickup job id. The driver may
                            // jump to that task, or stay, which restores the buttons and slider.
                            if (Codes.StatusCode.get(responseModel.getStatus())
                                    == Codes.StatusCode.PICK_UP_INCOMPLETE) {
                                UniversalPojo universalPojo = responseModel
                                        .toResponseModel(UniversalPojo.class);
                                final String id = universalPojo.getJob_id();
                                if (id == null) {
                                    return;
                                }
                                new OptionsDialog.Builder(TaskDetailsActivity.this)
                                        .message(responseModel.getMessage())
                                        .positiveButton(R.string.go_to_pickup_text)
                                        .negativeButton(R.string.cancel_text)
                                        .listener(new OptionsDialog.Listener() {
                                            @Override
                                            public void performPositiveAction(int purpose,
                                                                              Bundle backpack) {
                                                getTaskById(id);
                                            }

                                            @Override
                                            public void performNegativeAction(int purpose,
                                                                              Bundle backpack) {
                                                showLoading(false);
                                                resetSliders();
                                            }
                                        }).build().show();
                            } else if (Codes.StatusCode.get(responseModel.getStatus())
                                    == Codes.StatusCode.TASK_DELETED) {
                                Utils.snackBar(TaskDetailsActivity.this, responseModel.getMessage(), 0);
                                taskDeleted = true;
                            } else {
                                // The earnings report is read only from the response to a
                                // successful completion; updateTask uses it to decide on the
                                // earnings screen.
                                if (intendedTaskStatus == Constants.TaskStatus.SUCCESSFUL.value) {
                                    jobEarningsReport = responseModel.toResponseModel(JobEarningsReport.class);
                                }
                                // Accepting or declining applies to every linked task, and each
                                // one is queued so the caller sees its new status.
                                if (intendedTaskStatus == Constants.TaskStatus.ACCEPTED.value || intendedTaskStatus == Constants.TaskStatus.DECLINED.value) {
                                    for (Task task : parentTasksList) {
                                        task.setJob_status("" + intendedTaskStatus);
                                        queuedTasks.add(task);
                                    }
                                }
                                if (parentTasksList.size() == 2) {
                                    reloadRelatedTask = true;
                                }
                                // The local task gets the new status and a history entry, then any
                                // Realm copy of it is updated.
                                updateTask(intendedTaskStatus);
                                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                            }
                        }

                        @Override
                        public void failure(final APIError error) {
                            // Failures re-render first, which rebuilds the buttons and slider from
                            // the unchanged task.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    render();
                                }
                            });
                            // A network error with caching enabled applies the status locally.
                            // Without caching it falls through to the default case, which shows
                            // the error message.
                            switch (Codes.StatusCode.get(error.getStatusCode())) {
                                case NETWORK_ERROR:
                                    if (getAppManager()
                                            .isCachingEnable(TaskDetailsActivity.this)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateTask(intendedTaskStatus);
                                            }
                                        });
                                        break;
                                    }
                                default:
                                    Utils.snackBar(TaskDetailsActivity.this, error.getMessage(), 0);
                                    break;
                            }
                        }
                    });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    render();
                }
            });
            new AlertDialog.Builder(this)
                    .message(getString(R.string.remote_server_failed_error))
                    .button(R.string.retry_text)
                    .listener(new AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int purpose, Bundle backpack) {
                            sendLocationAndChangeTaskStatus(isPositive, reason);
                        }
                    }).build().show();
            Bundle bundle = new Bundle();
            bundle.putString("api", "update_fleet_location");
            AppManager.getInstance().logFirebaseEvent("api_failure", bundle);
        }
    }

    /**
     * Returns true when it has taken over the status change. Offline with caching on, it records
     * the change locally; online with offline actions pending, it passes this change to
     * syncPendingTask.
     */
    private boolean isCachingRequired(int intendedTaskStatus, boolean isPositive, String reason) {
        if (getAppManager().isCachingEnable(this)) {
            if (!NetworkUtils.isDeviceOnline(this)) {

                // Accepting or starting a delivery whose locally stored pickup is not completed is
                // stopped, and the driver is offered the pickup instead.
                if (currentTask.hasPickup() && (intendedTaskStatus == Constants.TaskStatus.ACCEPTED.value || intendedTaskStatus == Constants.TaskStatus.STARTED.value)) {
                    Task pickupTask = getPickupTask(currentTask.getPickupJobId());

                    if (pickupTask != null && !pickupTask.isCompleted()) {
                        render();
                        askUserToGoToPickup(pickupTask);
                        return true;
                    }
                }

                // Accepting a pickup offline also accepts its stored delivery and queues that
                // change.
                if ((currentTask.hasDelivery()) && (intendedTaskStatus == Constants.TaskStatus.ACCEPTED.value)) {
                    Task deliveryTask = getDeliveryTask(currentTask.getDelivery_job_id());
                    if (deliveryTask != null) {
                        deliveryTask.setJob_status("" + intendedTaskStatus);
                        RealmOperations.updateRealmDatabase(this, deliveryTask);
                        RealmOperations.insertPendingAction(this, deliveryTask.getJob_id(), "" + getUpdatableCustomFields(intendedTaskStatus), intendedTaskStatus, reason);
                    }
                }
                // The current task's change is applied, saved and queued as a pending action with
                // its custom fields and reason.
                updateTask(intendedTaskStatus);
                RealmOperations.updateRealmDatabase(this, currentTask);
                RealmOperations.insertPendingAction(this, currentTask.getJob_id(), "" + getUpdatableCustomFields(intendedTaskStatus), intendedTaskStatus, reason);
                return true;
            } else if (RealmOperations.isPending(this)) {
                RealmOperations.syncPendingTask(this, isPositive, reason);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds label and data pairs for fields with edits, only for a move to successful, and sets
     * each field's fleet data to the value sent. Returns null both for other statuses and when no
     * field needs sending.
     */
    private JSONArray getUpdatableCustomFields(int intendedTaskStatus) {
        Log.e(TAG, "getUpdatableCustomFields");
        if (intendedTaskStatus != Constants.TaskStatus.SUCCESSFUL.value)
            return null;
        JSONArray customFieldsArray = new JSONArray();
        if (currentTask.hasCustomFields()) {
            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                if (customField.needsUpdate()) {
                    try {
                        String label = customField.getLabel();
                        String data = Utils.assign(customField.getUpdatedValue(), "",
                                Utils.assign(customField.getFleet_data(), customField.getData()));
                        JSONObject value = new JSONObject();
                        value.put("custom_field_label", label);
                        value.put("data", data);
                        customField.setFleet_data(data);
                        customFieldsArray.put(value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.e(TAG, "getUpdatableCustomFields: Pending Custom Fields: " + customFieldsArray);
        return customFieldsArray.length() == 0 ? null : customFieldsArray;
    }

    private void getTaskById(final String jobId) {
        Log.e(TAG, "getTaskById: " + jobId);
        // When several queued copies share the id, the loop keeps the last match.
        Task secondaryTask = null;
        // The latest queued copy of the task is the current one.
        for (Task task : queuedTasks) {
            if (Utils.assign(task.getJob_id()).equals(Utils.assign(jobId))) {
                secondaryTask = task;
            }
        }
        Gson gson = new Gson();
        // Switching queues a detached copy of the current task and removes the copy being shown,
        // so the queue holds each task the user left but not the one on screen.
        if (secondaryTask != null) {
            Task parentTask = gson.fromJson(gson.toJson(currentTask), Task.class);
            queuedTasks.add(parentTask);
            currentTask = secondaryTask;
            queuedTasks.remove(secondaryTask);
            render();
            return;
        }

        // When caching is required, the task comes from Realm by id; a not-connected snackbar
        // shows when no row exists.
        if (getAppManager().isCachingRequired(this)) {
            RealmResults<RealmTask> realmTasksTable = RealmOperations.getRealmInstance(this)
                    .where(RealmTask.class)
                    .equalTo("taskId", jobId)
                    .findAll();
            if (realmTasksTable == null || realmTasksTable.isEmpty()) {
                Utils.snackBar(this, getString(R.string.not_connected_to_internet_text), 0);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(realmTasksTable.get(0).getTask());
                    Log.i("realm task", "==" + realmTasksTable.get(0).getTask());
                    currentTask = new Gson().fromJson(jsonObject.toString(), new TypeToken<Task>() {
                    }.getType());
                    render();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }


        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .build();

        RestClient.getApiInterface(this)
                .viewTaskViaId(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(
                        this, true, true) {
                    @Override
                    public void success(CommonResponse responseModel) {
                        // The current task is queued only when the server returns a task to
                        // replace it; render runs in both cases.
                        Task[] tasks = responseModel.toResponseModel(Task[].class);
                        if (tasks != null && tasks.length > 0) {
                            //adding parent task to queued tasks
                            try {
                                String json = gson.toJson(currentTask);
                                Task task = gson.fromJson(json, Task.class);
                                queuedTasks.add(task);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            currentTask = tasks[0];
                        }
                        render();
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }


    /**
     * Reloads the current task by id after a push for it, replacing currentTask with the first
     * task in the response.
     */
    private void getTaskFromServer(String jobId) {
        Log.e(TAG, "getTaskFromServer: " + jobId);
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .build();

        RestClient.getApiInterface(this)
                .viewTaskViaId(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse responseModel) {

                        Task[] tasks = responseModel.toResponseModel(Task[].class);
                        if (tasks.length > 0) {
                            currentTask = tasks[0];
                            render();
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    /**
     * Applies a status locally: it sets the status and appends a state_changed entry stamped with
     * the current time in UTC, then picks the next screen.
     */
    public void updateTask(int intendedTaskStatus) {
        currentTask.setJob_status("" + intendedTaskStatus);
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setType("state_changed");
        taskHistory.setDescription(getString(
                currentTask.getTaskStatusDescription()) + " " + getString(R.string.at_text));
        String date = DateUtils.getInstance().getFormattedDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        taskHistory.setCreation_datetime(DateUtils.getInstance().convertToUTC(date));
        currentTask.getTask_history().add(taskHistory);
        boolean isInvoiceAvailable = (currentTask.isSuccessful() && currentTask.hasInvoice(this));
        Log.i("isInvoiceAvailable", "==" + isInvoiceAvailable);
        // Pickup tasks with a delivery, and delivery tasks with a pickup, make the caller reload
        // its task list.
        if ((currentTask.getTaskType() == Constants.TaskType.PICK_UP && currentTask.hasDelivery()) ||
                (currentTask.getTaskType() == Constants.TaskType.DELIVERY && currentTask.hasPickup())) {
            reloadTasksList = true;
        }

        // The next screen is chosen in this order: earnings when the task is completed and the
        // report has formula fields or rating is enabled, then the invoice for successful tasks
        // that have one, then leaving when the task is completed without a delivery; otherwise the
        // screen re-renders. The driver total is replaced from the report only when the task
        // already had one.
        if (currentTask.isCompleted() && jobEarningsReport != null &&
                (jobEarningsReport.hasFormulaFields() || jobEarningsReport.hasCustomerFormulaFields() || currentTask.isRatingAndCommentEnable())) {
            if (currentTask.getDriverJobTotal() != null)
                currentTask.setDriver_job_total(jobEarningsReport.getTotal_fields());
            openEarningsActivity(true);
        } else if (isInvoiceAvailable) {
            showInvoice();
        } else if (currentTask.isCompleted() && !(currentTask.hasDelivery())) {
            performBackAction();
        } else {
            render();
        }
    }


    /**
     * Reads the first Realm row for the job id and parses its JSON into a Task; a missing row or
     * bad JSON gives null. getDeliveryTask below does the same lookup.
     */
    private Task getPickupTask(String jobId) {
        RealmResults<RealmTask> realmTasksTable = RealmOperations.getRealmInstance(this)
                .where(RealmTask.class)
                .equalTo("taskId", jobId)
                .findAll();
        if (realmTasksTable != null && realmTasksTable.size() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(realmTasksTable.get(0).getTask());
                Log.i("realm task", "==" + realmTasksTable.get(0).getTask());
                return new Gson().fromJson(jsonObject.toString(), new TypeToken<Task>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    private Task getDeliveryTask(String jobId) {
        RealmResults<RealmTask> realmTasksTable = RealmOperations.getRealmInstance(this)
                .where(RealmTask.class)
                .equalTo("taskId", jobId)
                .findAll();
        if (realmTasksTable != null && realmTasksTable.size() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(realmTasksTable.get(0).getTask());
                Log.i("realm task", "==" + realmTasksTable.get(0).getTask());
                return new Gson().fromJson(jsonObject.toString(), new TypeToken<Task>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Offers the pending pickup. Accepting shows it here in place of the current task, without
     * queuing the current one; cancelling restores the buttons and slider.
     */
    private void askUserToGoToPickup(final Task pickupTask) {
        new OptionsDialog.Builder(this)
                .message(getString(R.string.pickup_not_completed))
                .positiveButton(R.string.go_to_pickup_text)
                .negativeButton(R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        TaskDetailsActivity.this.currentTask = pickupTask;
                        render();
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {
                        showLoading(false);
                        resetSliders();
                    }
                }).build().show();

    }


    /**
     * Back first closes an open signature pad. Otherwise it returns the queued tasks plus the
     * current one (unless deleted) with the reload flags, then finishes after the activity
     * transition.
     */
    public void performBackAction() {
        Utils.hideSoftKeyboard(this);
        if (vSignatureView.getVisibility() == View.VISIBLE) {
            hideSignatureView();
        } else {
            completedTasks.addAll(queuedTasks);
            if (!taskDeleted)
                completedTasks.add(currentTask);
            Bundle result = new Bundle();
            result.putParcelableArrayList(Task.class.getName(), completedTasks);
            result.putBoolean("reload_tasks_list", reloadTasksList);
            result.putBoolean("update_all_data", taskDeleted);
            Intent intent = new Intent();
            intent.putExtras(result);
            setResult(RESULT_OK, intent);
            supportFinishAfterTransition();
        }
    }

    /**
     * Any push marks the caller's list for reload. A push for this job closes a sub-task or
     * checklist screen on top, then either treats the job as deleted (flag 4) or reloads it from
     * the server. A push for another job only marks related tasks for reload.
     */
    @Override
    public void onTaskStatusChanged(int type, Bundle bundle) {
        reloadTasksList = true;
        if (bundle == null)
            return;

        AppNotification appNotification = bundle.getParcelable(AppNotification.class.getName());
        // Job ids are compared as ints, after converting the current one with Utils.toInt.
        if (appNotification != null && appNotification.getJob_id()
                == Utils.toInt(currentTask.getJob_id())) {
            if (AppManager.getInstance().getActivity() instanceof SubTaskActivity) {
                ((SubTaskActivity) AppManager.getInstance().getActivity()).performBackAction();
            } else if (AppManager.getInstance().getActivity() instanceof CheckListActivity) {
                ((CheckListActivity) AppManager.getInstance().getActivity()).performBackAction();
            }
            if (appNotification.getFlag() == 4) {
                taskDeleted = true;
                Utils.snackBar(this, "This job has been deleted.", 0);
                // The 3 second countdown ends by dismissing the notification dialog and leaving
                // the screen.
                new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long unitTime) {
                    }

                    @Override
                    public void onFinish() {
                        AppManager.getInstance().dismissNotificationDialog();
                        performBackAction();
                    }
                }.start();

            } else {
                getTaskFromServer(currentTask.getJob_id());
            }
        } else {
            reloadRelatedTask = true;
        }
    }

    @Override
    protected void onPause() {
        getAppManager().pause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAppManager().resume(this);
        // Registered on each resume so that task pushes reach onTaskStatusChanged while this
        // screen is in front.
        getAppManager().registerTaskNotificationListener(this);
    }

    public void getRelatedTask() {
        CommonParams commonParams = new CommonParams
                .Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("pickup_delivery_relationship", currentTask.getPickupDeliveryRelationship())
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getRelatedTask(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse responseModel) {
                        try {
                            Task[] tasks = responseModel.toResponseModel(Task[].class);

                            ArrayList<Task> arrayList = new ArrayList<>(Arrays.asList(tasks));
                            // Shows the first returned task whose job id differs from the current
                            // one; if all match, the current task is rendered again unchanged.
                            for (Task model : arrayList) {
                                if (!currentTask.getJob_id().equals(model.getJob_id())) {
                                    currentTask = model;
                                    break;
                                }
                            }
                            render();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.snackBar(TaskDetailsActivity.this, "Failed to parse response", getWindow().getDecorView().findViewById(android.R.id.content), 0);
                        }
                    }

                    @Override
                    public void failure(APIError error) {

                    }

                });
    }

    /**
     * Updates only the required labels after an item changes. Additions hide the label; deletions
     * show it again when the section is empty and the field is mandatory, and for images emptiness
     * is judged by the strip being hidden.
     */
    public void itemAdded(final String action) {
        switch (action) {
            case "text_added":
            case "text_updated": {
                tvNotesRequired.setVisibility(View.GONE);
                break;
            }
            case "text_deleted": {
                if (llNotes.getChildCount() == 0) {
                    tvNotesRequired.setVisibility(currentTask.getAppOptionalField("notes").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            }
            case "barcode_added":
            case "barcode_updated": {
                tvBarCodesRequired.setVisibility(View.GONE);
                break;
            }
            case "barcode_deleted": {
                if (llBarcode.getChildCount() == 0) {
                    tvBarCodesRequired.setVisibility(currentTask.getAppOptionalField("barcode").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            }

            case "image_deleted": {
                if (llImages.getVisibility() == View.GONE) {
                    tvImagesRequired.setVisibility(currentTask.getAppOptionalField("images").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            }
            case "image_added":
            case "image_updated": {
                tvImagesRequired.setVisibility(View.GONE);
                break;
            }

            case "signature_image_added":
            case "signature_image_updated": {
                tvSignatureRequired.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Reads the first route's overview_polyline from a Directions API response and draws it on the
     * map. Any parse error is logged and nothing is drawn.
     */
    private synchronized void getPath(String serverResponse, LatLng sourceLatLng, LatLng
            destLatLng) {
        try {

            JSONObject jsonObject = new JSONObject(serverResponse);
            String status = jsonObject.getString("status");
            if ("OK".equalsIgnoreCase(status)) {
                JSONObject route = jsonObject.getJSONArray("routes").getJSONObject(0);
                JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
            }

            JSONArray routes = jsonObject.getJSONArray("routes");
            JSONObject routeObject = routes.getJSONObject(0);
            JSONObject jsonpolyline = routeObject.getJSONObject("overview_polyline");
            String encodedPolylineStr = jsonpolyline.getString("points");
            List<LatLng> decodedPathList = MapUtils.decodeDirectionsPolyline(encodedPolylineStr);

            PolylineOptions options = new PolylineOptions().width(8)
                    .color(ContextCompat.getColor(this, R.color.accent));

            // Consecutive decoded points are added in pairs, so the loop stops one before the end;
            // a path with a single point adds nothing.
            for (int i = 0; i < decodedPathList.size() - 1; i++) {
                LatLng sourcePoint = decodedPathList.get(i);
                LatLng destinationPoint = decodedPathList.get(i + 1);
                options.add(new LatLng(sourcePoint.latitude, sourcePoint.longitude),
                        new LatLng(destinationPoint.latitude, destinationPoint.longitude));
            }
            googleMap.addPolyline(options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches directions for one driver-to-task pair off the main thread and draws them on
     * completion.
     */
    private class GetRouteTask extends AsyncTask<Void, Void, String> {

        LatLng source, destination;
        String response = "", url;

        public GetRouteTask(LatLng source, LatLng destination) {
            this.source = source;
            this.destination = destination;
            url = MapUtils.makeDirectionsURL(source, destination);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... urls) {
            HttpRequester httpRequester = new HttpRequester();
            response = httpRequester.getJSONFromUrl(url);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                Log.e(TAG, "Directions url:" + url);

                TaskDetailsActivity.this.getPath(result, source, destination);
            }
            // moveMapCameraPosition(true) runs whether or not a route arrived, so the driver and
            // the task are framed either way.
            moveMapCameraPosition(true);
        }
    }

    /**
     * Recentres on the last known driver position with the same zoom and tilt as updateMap. The
     * map must already be ready.
     */
    private void moveToCurrentPosition() {
        LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(13)
                .tilt(41.25f)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    /**
     * Live feedback while dragging: the hint row hides and a status banner fades in toward the
     * side being dragged to. With a negative action, 50 is neutral and alpha grows 0.02 per step,
     * so progress 75 gives 0.5 and 20 gives 0.6. Without one, alpha is progress/100 and the thumb
     * cannot go below 5.
     */
    public void onSlide(int progress) {

        llSlider.setVisibility(View.GONE);
        if (currentTask.isNegativeButtonEnable()) {
            if (progress > 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this,
                        Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                tvChangingStatus.setText(currentTask.getNextPositiveStatusText());
                tvChangingStatus.setAlpha(((progress - 50) / 100.0f) * 2);
            } else if (progress < 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setText(currentTask.getNextNegativeStatusText());
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this,
                        Constants.TaskStatus.FAILED.colorResourceId));
                tvChangingStatus.setAlpha(Math.abs(((progress - 50) / 100.0f) * 2));
            }
        } else {
            if (progress > 5) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this,
                        Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                tvChangingStatus.setText(currentTask.getNextPositiveStatusText());
                tvChangingStatus.setAlpha(progress / 100.0f);
            } else slider.setProgress(5);
        }
    }

    /**
     * Only the snapped ends act: 100 runs the positive action, and 0 runs the negative one when it
     * is enabled. Any other value, including 50, resets the slider.
     */
    public void onSlideCompleted(int progress) {
        switch (progress) {
            case 100: {
                //positive action
                tvChangingStatus.setText(getString(R.string.changing));
                slider.setVisibility(View.GONE);
                resolveAction(true);
                break;
            }

            case 0: {
                //negative action
                if (currentTask.isNegativeButtonEnable()) {
                    tvChangingStatus.setText(getString(R.string.changing));
                    slider.setVisibility(View.GONE);
                    resolveAction(false);
                } else {
                    resetSliders();
                }
                break;
            }

            default: {
                resetSliders();
                break;
            }
        }
    }

    /**
     * setProgress in manageNegativeButtonsVisibility fires onSlide, which hides the hint row. The
     * 50ms delayed step then hides the status banner and shows the hint row again.
     */
    public void resetSliders() {
        if (slider == null)
            return;

        manageNegativeButtonsVisibility(tvNegativeSlider);
        slider.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvChangingStatus.setVisibility(View.INVISIBLE);
                Utils.setVisibility(View.VISIBLE, llSlider);
            }
        }, 50);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reads the bar's own progress, so setProgress calls made in code also drive onSlide.
        onSlide(seekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Snaps the released thumb: above 80 goes to 100, below 20 to 0, and anything else back to
        // 50. Released at 85, it jumps to 100 and the positive action runs.
        if (seekBar.getProgress() > 80)
            seekBar.setProgress(100);
        else if (seekBar.getProgress() < 20)
            seekBar.setProgress(0);
        else
            seekBar.setProgress(50);
        onSlideCompleted(seekBar.getProgress());
    }

    /**
     * Fetches the task extras. With invoice HTML they are stored and the invoice opens; otherwise
     * the invoice is cleared and the screen closes unless a delivery follows. A failure
     * re-renders, bringing the slider back.
     */
    public void showInvoice() {
        tvChangingStatus.setText("Getting invoice");
        slider.setVisibility(View.GONE);
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();

        RestClient.getApiInterface(this).getExtras(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        Extras extras = commonResponse.toResponseModel(Extras.class);
                        if (extras.getInvoice_html() != null) {
                            currentTask.getFields().setExtras(extras);
                            openInvoiceActivity();
                        } else {
                            currentTask.getFields().getExtras().setInvoice("");
                            if (!currentTask.hasDelivery())
                                performBackAction();
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        render();
                    }
                });
    }

    private void openInvoiceActivity() {
        // The invoice screen needs a connection and is opened for result 533.
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, getString(R.string.not_connected_to_internet_text),
                    0);
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelable(Extras.class.getName(), currentTask.getFields().getExtras());
            Transition.transitForResult(this, InvoiceWebView.class, 533, bundle);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate restores, so a recreated screen keeps its task, its lists, the
        // pending field position and the scan target.
        outState.putParcelable(Task.class.getName(), currentTask);
        outState.putParcelableArrayList("queued_tasks", queuedTasks);
        outState.putParcelableArrayList("parent_tasks_list", parentTasksList);
        outState.putParcelableArrayList("completed_tasks", completedTasks);
        outState.putInt(CUSTOM_FIELD_IMAGE_VIEW_POSITION, customFieldImageViewPosition);
        outState.putInt(BARCODE_REQUEST_CODE, barcodeRequestCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // While an EditText has focus, a touch release or move outside it hides the keyboard; the
        // touch is then passed on as usual.
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText) {
            int[] scrcoords = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Raw screen coordinates are shifted by the gap between the view's screen position and
            // its parent position, giving values comparable with getLeft, getRight, getTop and
            // getBottom.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            findViewById(android.R.id.content).setFocusableInTouchMode(true);
            findViewById(android.R.id.content).clearFocus();
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                Utils.hideSoftKeyboard(this);
        }
        return super.dispatchTouchEvent(ev);
    }

}
