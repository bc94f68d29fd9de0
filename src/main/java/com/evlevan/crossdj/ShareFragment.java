/*
 * Shows the upload form for one mix bound for the remote service named in the arguments, lets the
 * user choose a cover picture, and hands the filled-in details to SessionManager before closing
 * the activity. onCreate reads the mix fields and service from the arguments, and onCreateView
 * builds the form, adds SoundCloud-only fields and starts a background task whose result comes
 * back through userInfoRetrieved. Cover picking starts in CrossUtils.launchImagePickIntent and
 * ends in onActivityResult, keyed by request codes 0, 1 and 2. mCoverPath is the state these paths
 * share, and the OK button reads it. Logging out goes through a confirmation dialog and then asks
 * ShareActivity to change fragments.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.common.utils.MemoryUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.RetrieveUserInfoTask;
import com.evlevan.crossdjfree.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ShareFragment extends Fragment implements RetrieveUserInfoTask.UserInfoRetrievalListener {

    /**
     * Path of the cover file sent with the upload. It starts from the "mix_cover" argument, may be
     * replaced by the default artwork or a picked picture, and can be null.
     */
    private String mCoverPath;
    private String mMixComments;
    private String mMixTitle;
    private String mMixPath;

    private long mMixId;
    ImageView mCoverImageView;
    /**
     * Uri returned when the picture chooser is launched. onActivityResult cases 1 and 2 read it as
     * the picture's location, and onSaveInstanceState keeps it across recreation.
     */
    private Uri mUriAvailableForCover;
    private ViewGroup mUploadFrame;
    /**
     * Service this form targets. It picks the title, extra fields and tags label, and it is passed
     * to every SessionManager and remote media call here.
     */
    DjMixRemoteMedia.RemoteServices mUploadService;

    int mShareServiceIndex;

    public ShareFragment() {
    }

    @Override
    public void setArguments(Bundle bundle) {

        super.setArguments(bundle);
    }

    /**
     * The arguments must be present and must hold the name of a RemoteServices constant under
     * UPLOAD_SERVICE_KEY. valueOf throws for an unknown name or a null one, and a missing "mix_id"
     * reads as 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        mCoverPath = bundle.getString("mix_cover");
        mMixComments = bundle.getString("mix_comment");
        mMixTitle = bundle.getString("mix_title");
        mMixPath = bundle.getString("mix_path");
        mMixId = bundle.getLong("mix_id");
        mUploadService = DjMixRemoteMedia.RemoteServices.valueOf(bundle.getString(ShareActivity.UPLOAD_SERVICE_KEY));
        // The camera's result can come to a fragment recreated while the camera was open
        if (savedInstanceState != null)
            mUriAvailableForCover = savedInstanceState.getParcelable("cover_uri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cover_uri", mUriAvailableForCover);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.upload_mix);
            actionBar.setSubtitle("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.share_fragment_layout, container, false);
        constructUploadDetails(viewGroup);
        mUploadFrame = (ViewGroup) viewGroup.findViewById(R.id.uploadFrame);

        boolean doWeHaveInternet = CrossUtils.doWeHaveInternet(getActivity());
        View noInternetLayout = viewGroup.findViewById(R.id.noInternetLayout);

        if (!doWeHaveInternet) {
            noInternetLayout.setVisibility(View.VISIBLE);
        } else {
            noInternetLayout.setVisibility(View.GONE);
        }

        // The token is read for every service, but only the user-info task uses it, as its execute
        // parameter.
        String authToken = MixSession.getDjMixInstance().remoteMedia().getAuthToken(mUploadService);
        // These keys name the two values that userInfoRetrieved reads back from the task's map.
        String[] userInfos = {"UserName", "UserImageUrl"};
        switch (mUploadService) {
            case SOUNDCLOUD:
                getActivity().setTitle("SoundCloud");
                constructSpecificLayoutForSoundcloud(inflater, viewGroup);
                break;
            case MIXCLOUD:
                getActivity().setTitle("MixCloud");
                break;
            default:
                break;
        }

        // The upload frame is shown even without internet. The banner above only warns the user.
        mUploadFrame.setVisibility(View.VISIBLE);

        if (doWeHaveInternet) {
            View progress = viewGroup.findViewById(R.id.userInfoProgress);
            RetrieveUserInfoTask retrieveUserInfoTask = new RetrieveUserInfoTask(progress, mUploadService, userInfos, this);
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // queuing behind them on the serial executor.
            retrieveUserInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authToken);
        }
        View logoutBtn = viewGroup.findViewById(R.id.logoutBtn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateLogoutConfirmDialog();
            }
        });

        return viewGroup;
    }

    /**
     * Reuses the generic confirm-operation layout and relabels its two buttons. Cancelling only
     * dismisses, so the session stays logged in.
     */
    private void generateLogoutConfirmDialog() {

        final Dialog confirmDialog = new Dialog(getActivity());
        confirmDialog.setContentView(R.layout.dialog_confirm_operation);
        confirmDialog.setTitle(R.string.log_out);
        TextView operationComments = (TextView) confirmDialog.findViewById(R.id.operationComments);
        operationComments.setText(R.string.ask_log_out);

        Button confirmLogout = (Button) confirmDialog.findViewById(R.id.buttonConfirmOperation);
        Button cancelLogout = (Button) confirmDialog.findViewById(R.id.buttonCancelOperation);
        cancelLogout.setText(R.string.cancel);
        cancelLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmLogout.setText(R.string.log_out);
        confirmLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is logged out only on confirmation. The service's login screen
                // then takes this one's place.
                MixSession.getInstance().remoteMedia().setRemoteMediaLogout(mUploadService);
                confirmDialog.dismiss();
                ((ShareActivity) getActivity()).manageFragmentBehaviour(mUploadService);
            }
        });

        confirmDialog.show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adds the SoundCloud-only fields to extraFields: the privacy radio group and the track-list
     * checkbox that manageSpecificUploadDetails reads. They are attached right away, so later
     * findViewById calls on the root find them.
     */
    private void constructSpecificLayoutForSoundcloud(LayoutInflater inflater, ViewGroup viewGroup) {
        ViewGroup extraFields = (ViewGroup) viewGroup.findViewById(R.id.extraFields);
        inflater.inflate(R.layout.soundcloud_extra_upload_details, extraFields, true);

        View shareAction = viewGroup.findViewById(R.id.shareAction);
        shareAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the SoundCloud connections settings page in whatever app handles
                // ACTION_VIEW for the link.
                Intent soundcloudIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://soundcloud.com/settings/connections"));
                startActivity(soundcloudIntent);
            }
        });
    }

    /**
     * Returns the service parsed from the arguments in onCreate.
     */
    public DjMixRemoteMedia.RemoteServices getRemoteService() {
        return mUploadService;
    }


    /**
     * Copies the bundled artwork at most once per existing file. The first call writes <external
     * upload dir>/defaultArtwork.png from the asset "upload/defaultArtwork.png" and returns its
     * path. Later calls find the file and return the same path without copying.
     */
    private String getDefaultArtworkUploadFile() {

        AssetManager assetManager = getActivity().getAssets();

        // Returns null when no external "upload" directory is available or the copy fails.
        String extFileStr = FileUtils.getDirExternal(getActivity(), "upload");
        if (extFileStr == null) {
            return null;
        }

        File defaultArtworkFile = new File(extFileStr, "defaultArtwork.png");
        if (defaultArtworkFile.exists()) {
            return defaultArtworkFile.getPath();
        } else {
            // Copy the bundled artwork out of the assets so it can be uploaded as a file
            try {
                InputStream in = assetManager.open("upload/defaultArtwork.png");

                FileOutputStream out = new FileOutputStream(defaultArtworkFile);
                MemoryUtils.copyFile(in, out);

            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy would be reused by every later call
                defaultArtworkFile.delete();
                return null;
            }

            return defaultArtworkFile.getPath();
        }
    }

    /**
     * Binds the form fields and buttons. The title and comments come from the arguments. For
     * MIXCLOUD only, the tags label gets a suffix, so "Tags" reads "Tags / Only 4 tags allowed.".
     */
    private void constructUploadDetails(View rootView) {

        mCoverImageView = (ImageView) rootView.findViewById(R.id.cover);
        if (mCoverPath != null && !mCoverPath.isEmpty()) {
            Picasso.with(getActivity()).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
        } else {
            // With no cover given, the bundled default artwork is used for the upload, but nothing
            // is loaded into the image view, so it keeps its layout image. This can still leave
            // mCoverPath null if no external directory is available or the copy fails.
            mCoverPath = getDefaultArtworkUploadFile();
        }
        mCoverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned Uri is kept because the picture arrives later, through
                // onActivityResult.
                mUriAvailableForCover = CrossUtils.launchImagePickIntent(getActivity(), mMixId, ShareFragment.this);
            }
        });
        final TextView titleView = (TextView) rootView.findViewById(R.id.mixTitle);
        titleView.setText(mMixTitle);
        final EditText mixCommentsView = (EditText) rootView.findViewById(R.id.mixComments);
        mixCommentsView.setText(mMixComments);
        mixCommentsView.setVerticalScrollBarEnabled(true);
        TextView mixTagsLabel = (TextView) rootView.findViewById(R.id.mixTagsLabel);
        String textTagsLabel = getResources().getString(R.string.tags_comma_separated);
        if (mUploadService == DjMixRemoteMedia.RemoteServices.MIXCLOUD) {
            textTagsLabel += " / Only 4 tags allowed.";
        }
        mixTagsLabel.setText(textTagsLabel);
        final TextView mixTagsView = (TextView) rootView.findViewById(R.id.mixTags);

        Button okButton = (Button) rootView.findViewById(R.id.confirmPublishButton);
        View cancelButton = rootView.findViewById(R.id.cancelPublishButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read from the views at click time, so the user's edits and the latest
                // mCoverPath are what is stored. The base details are stored and the SoundCloud
                // extras are added before launchUpload is called.
                SessionManager.getInstance(getActivity().getApplicationContext()).preparedUpload(mUploadService, mMixId, titleView.getText().toString(), mixCommentsView.getText().toString(), mMixPath, mCoverPath, mixTagsView.getText().toString());
                manageSpecificUploadDetails();

                SessionManager.getInstance(getActivity().getApplicationContext()).launchUpload(mUploadService);

                // The activity closes right after launchUpload returns. Nothing here waits for the
                // upload.
                getActivity().finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling stores nothing in SessionManager and just closes the activity.
                getActivity().finish();
            }
        });
    }

    /**
     * Only for SOUNDCLOUD, reads the privacy choice as the tag string of the checked radio button,
     * plus the track-list checkbox. It reads through getView, so it depends on the view still
     * existing, as it does during the OK click. A radio button must be checked, because its tag is
     * read. An empty string is passed as the first detail.
     */
    private void manageSpecificUploadDetails() {

        if (mUploadService == DjMixRemoteMedia.RemoteServices.SOUNDCLOUD) {
            RadioGroup privacyField = (RadioGroup) getView().findViewById(R.id.privacyField);
            int radioId = privacyField.getCheckedRadioButtonId();
            RadioButton privacyButton = (RadioButton) getView().findViewById(radioId);
            CheckBox postTrackListCheckBox = (CheckBox) getView().findViewById(R.id.postTrackListCheckBox);
            SessionManager.getInstance(getActivity().getApplicationContext()).fillExtraDetailsForSoundcloud("", privacyButton.getTag().toString(), postTrackListCheckBox.isChecked());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // Case 0 turns the returned content Uri into a file path through the
                    // MediaStore DATA column. An empty cursor leaves mCoverPath unchanged. A null
                    // column value sets mCoverPath to null and skips loading.
                    Uri selectedImageUri = data.getData();

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                    if (cursor == null) {
                        // Some picture choosers return no cursor for the selected image
                        Toast.makeText(getActivity(), R.string.failed_to_retrieve_picture_please_try_with_another_picture_chooser, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (cursor.moveToFirst()) {
                        mCoverPath = cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0]));
                        if (!TextUtils.isEmpty(mCoverPath)) {
                            Picasso.with(getActivity()).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                        }
                    }

                    cursor.close();

                    break;
                case 1:
                    // Case 1: with no result Intent, the picture is taken to be at the Uri saved
                    // before launch. Otherwise the Intent's data is used, falling back to its
                    // EXTRA_OUTPUT extra.
                    if (data == null) {
                        if (mUriAvailableForCover == null) {
                            Toast.makeText(getActivity(), R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        mCoverPath = mUriAvailableForCover.getPath();
                    } else {

                        Bundle extras = data.getExtras();
                        Uri selectedPictureUri = data.getData();
                        if (selectedPictureUri == null && extras != null) {
                            selectedPictureUri = (Uri) extras.get(MediaStore.EXTRA_OUTPUT);
                        }

                        if (selectedPictureUri == null) {
                            Toast.makeText(getActivity(), R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                            break;
                        }

                        mCoverPath = selectedPictureUri.getPath();
                    }

                    if (!TextUtils.isEmpty(mCoverPath)) {
                        Picasso.with(getActivity()).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                    }
                    break;
                case 2:
                    // Case 2 ignores the result Intent and always uses the saved Uri, which
                    // onCreate restores if the fragment was recreated. A file that already exists
                    // is shown at once.
                    final String newCoverPath = mUriAvailableForCover.getPath();
                    if (!TextUtils.isEmpty(newCoverPath)) {

                        File pictureFile = new File(newCoverPath);
                        if (pictureFile.exists()) {
                            mCoverPath = newCoverPath;
                            if (!TextUtils.isEmpty(mCoverPath)) {
                                Picasso.with(getActivity()).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                            }
                        } else {
                            // The picture is not written yet: wait for it to appear
                            FileObserver observer = new FileObserver(newCoverPath) {
                                @Override
                                public void onEvent(int event, String path) {
                                    stopWatching();
                                    // Events come on the observer's thread; the picture is shown
                                    // on the main thread
                                    mCoverImageView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // By the time the event arrives, the fragment may be
                                            // detached. Then getActivity is null and the update is
                                            // skipped.
                                            if (getActivity() != null) {
                                                mCoverPath = newCoverPath;
                                                if (!TextUtils.isEmpty(mCoverPath)) {
                                                    Picasso.with(getActivity()).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                                                }
                                            }
                                        }
                                    });
                                }
                            };
                            observer.startWatching();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void userInfoRetrieved(HashMap<String, String> userInfos) {

        if (getView() != null && userInfos != null && userInfos.size() >= 2) {
            TextView userName = (TextView) getView().findViewById(R.id.loggedName);
            userName.setText(userInfos.get("UserName"));
            ImageView avatar = (ImageView) getView().findViewById(R.id.loggedAvatar);
            Picasso.with(getActivity()).load(userInfos.get("UserImageUrl")).into(avatar);
        }

    }
}
