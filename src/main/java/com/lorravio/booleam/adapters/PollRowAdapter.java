/*
 * Binds a list of Poll models to poll_row views and wires each row's actions: opening the poll's
 * screen, opening the owner's profile, playing a YouTube video in a fragment, sharing and
 * reporting. The one-letter code passed as list decides which fields show, how the vote state is
 * read and which activity a row click opens. Report, group and send actions run as AsyncTasks that
 * POST UTF-8 form data to endpoints under BooleamUtils.domain and then show dialogs or toasts on
 * the UI thread. GroupsJson fills the adapter's groupsIds list and SendTask reads it, so a group
 * send has to follow the group dialog's Ok. The signed-in user name is read once from the
 * CommonPrefs preferences and compared case-insensitively with each poll's owner. That comparison
 * chooses between the report and plain share actions and the owner's share dialog.
 */
package com.lorravio.booleam.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.gson.Gson;
import com.lorravio.booleam.Categories;
import com.lorravio.booleam.FeedImageView;
import com.lorravio.booleam.Groups;
import com.lorravio.booleam.R;
import com.lorravio.booleam.activities.PollActivity;
import com.lorravio.booleam.activities.ResultActivity;
import com.lorravio.booleam.activities.SaveActivity;
import com.lorravio.booleam.activities.UserProfileActivity;
import com.lorravio.booleam.app.AppController;
import com.lorravio.booleam.fragments.YouTubeFragment;
import com.lorravio.booleam.models.Category;
import com.lorravio.booleam.models.Group;
import com.lorravio.booleam.models.Poll;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each getView call rebinds every widget of the row and sets its listeners again, because a reused
 * convertView still holds the previous poll's texts, visibilities and click handlers. Any field
 * this adapter leaves unset on a path keeps whatever an earlier poll put there.
 */
public class PollRowAdapter extends BaseAdapter {

    /**
     * Used for inflating rows, reading resources, building dialogs and starting activities. The
     * AsyncTasks also use it from their background threads to read preferences and for the
     * connectivity check.
     */
    private Context mContext;
    /**
     * The constructors store the caller's list reference, so later changes to that list show after
     * notifyDataSetChanged. Models in it are changed in place: getView rewrites published and
     * id_results for some list codes, and SaveReportJson sets reported.
     */
    private List<Poll> elements;
    /**
     * One-letter list code compared against U, S, R, P, T and M. U forces published to 1 and
     * leaves the header without a profile link, U and S take the vote state from isVoted, R, P, T,
     * U and S hide the status line and choose the click routes, and M adds country extras.
     */
    private String list;
    /**
     * Signed-in user name from the CommonPrefs key User, or the literal text empty when nothing is
     * stored. Compared with each poll's owner ignoring case.
     */
    private String user;
    /**
     * Used only by the video play click to put a YouTubeFragment into a row's container.
     */
    private FragmentManager mFragmentManager;
    /**
     * Counter for ids of the dynamically added video containers, shared by all adapters so no two
     * containers in the window get the same id. It starts at 1 and grows with each bound video row.
     */
    private static int nextVideoContainerId = 1;
    /**
     * Group ids picked in the GroupsJson dialog, kept as strings. The dialog's Ok handler clears
     * and refills it before calling Send with GROUP, and SendTask reads it while building the
     * request, so every group send replaces the ids of the previous one.
     */
    ArrayList<String> groupsIds = new ArrayList<String>();
    /**
     * Volley ImageLoader from the app singleton, shared by the profile and poll pictures; getView
     * fetches it again if this field is null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    /**
     * Reads the stored user once, so a user saved later is seen only by a new adapter. The context
     * has to be an Activity, because the cast used to get the fragment manager throws a
     * ClassCastException otherwise.
     */
    public PollRowAdapter(Context context, List<Poll> elementos, String list) {
        this.mContext = context;
        this.elements = elementos;
        this.list = list;
        SharedPreferences settings = context.getSharedPreferences("CommonPrefs",
                Activity.MODE_PRIVATE);
        user = settings.getString("User", "empty");
        this.mFragmentManager = ((Activity) context).getFragmentManager();
    }

    /**
     * Takes the fragment manager from the caller instead of casting the context, so this
     * constructor does no Activity cast.
     */
    public PollRowAdapter(Context context, List<Poll> elementos, String list, FragmentManager mFragmentManager) {
        this.mContext = context;
        this.elements = elementos;
        this.list = list;
        this.mFragmentManager = mFragmentManager;
        SharedPreferences settings = context.getSharedPreferences("CommonPrefs",
                Activity.MODE_PRIVATE);
        user = settings.getString("User", "empty");

    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows and getItem is not
        // reached with a null list.
        return elements == null ? 0 : elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a poll's id changes when polls before it are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        String timeToExpire = null;
        String expiredText = null;
        int publishedRId;
        // item and poll are the same element; both are final so the anonymous listeners below can
        // capture them.
        final Poll item = elements.get(position);
        final Poll poll = elements.get(position);
        if(imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        // Child views are looked up only when a row is inflated; a reused row gets its holder back
        // from the tag and skips the findViewById calls.
        if (convertView == null) {
            convertView = (RelativeLayout) LayoutInflater.from(mContext)
                    .inflate(R.layout.poll_row, parent, false);
            holder = new ViewHolder();
            holder.pollName = (TextView) convertView
                    .findViewById(R.id.textViewRowPollName);
            holder.expDate = (TextView) convertView
                    .findViewById(R.id.textViewRowExpirationDate);
            holder.category = (TextView) convertView
                    .findViewById(R.id.textViewRowCategory);
            holder.totalVotes = (TextView) convertView
                    .findViewById(R.id.textViewRowTotalVotes);
            holder.question = (TextView) convertView
                    .findViewById(R.id.textViewRowQuestion);
            holder.status = (TextView) convertView
                    .findViewById(R.id.textViewRowStatus);
            holder.owner = (TextView) convertView
                    .findViewById(R.id.textViewPollRowOwner);
            holder.report = (LinearLayout) convertView
                    .findViewById(R.id.LinearRowReport);
            holder.share = (LinearLayout) convertView
                    .findViewById(R.id.LinearRowShare);
            holder.voted = (LinearLayout) convertView
                    .findViewById(R.id.LinearRowVoted);
            holder.reportFlag = (ImageView) convertView
                    .findViewById(R.id.ImageViewReport);
            holder.reportText = (TextView) convertView
                    .findViewById(R.id.textViewRowReport);
            holder.votedIcon = (ImageView) convertView
                    .findViewById(R.id.ImageViewRowVoted);
            holder.votedText = (TextView) convertView
                    .findViewById(R.id.textViewRowVoted);
            holder.ownerName = (TextView) convertView
                    .findViewById(R.id.textViewPollRowOwnerName);
            holder.publishDate = (TextView) convertView
                    .findViewById(R.id.textViewPollRowPublishDate);
            holder.userProfilePic = (NetworkImageView) convertView
                    .findViewById(R.id.imageViewRowProfile);
            holder.pollPic = (FeedImageView) convertView
                    .findViewById(R.id.imageViewRowPoll);
            holder.relUserHeader = (RelativeLayout) convertView
                    .findViewById(R.id.RelUserRow);
            holder.videoView = (YouTubeThumbnailView) convertView
                    .findViewById(R.id.youtube_thumbnail);
            holder.youtubePlay = (ImageView) convertView
                    .findViewById(R.id.btnYoutube_player);
            holder.relOverYoutube = (RelativeLayout) convertView
                    .findViewById(R.id.relativeLayout_over_youtube_thumbnail);
            holder.relParentVideo = (RelativeLayout) convertView
                    .findViewById(R.id.videoViewRowPoll);


            // Set only at inflation, so on a reused row it keeps the position the row was first
            // built for.
            holder.position = position;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The tag holds the YouTube id extracted from this poll's URL.
        holder.videoView.setTag(poll.getUrlvideo() != null ? BooleamUtils.getYoutubeVideoIdFromUrl(poll.getUrlvideo()) : null);

        // In a U list the header gets no listener. For other lists it opens UserProfileActivity
        // with the owner under the contact key, except for the user's own polls, where the click
        // does nothing.
        if(!list.equals("U")){

            holder.relUserHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!poll.getOwner().equalsIgnoreCase(user)){

                        Bundle b = new Bundle();
                        b.putString("contact",poll.getOwner());
                        Intent i = new Intent(mContext, UserProfileActivity.class);
                        i.putExtras(b);
                        mContext.startActivity(i);
                    }
                }
            });

        }

        holder.pollName.setText(convertView.getResources().getString(R.string.NamePoll) + ": " + poll.getName());
        holder.ownerName.setText(poll.getOwner_name());
        // Parses the server time in the yyyy-MM-dd HH:mm:ss pattern, then reuses the same
        // formatter with a new pattern to print the month abbreviation, day, year and a 12-hour
        // time with an AM or PM marker.
        if (poll.getPublished_date() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = null;
            try {
                d = sdf.parse(poll.getPublished_date());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            sdf.applyPattern("MMM dd, yyyy hh:mm a");
            holder.publishDate.setText(sdf.format(d));
        } else {
            // A recycled row must not keep the previous poll's date.
            holder.publishDate.setText("");
        }

        expiredText = poll.getExpired_text();

        // expiredText is "NO", "EXPIRED" or "<amount>-D" / "<hours:minutes>-T"
        if (expiredText.equals("NO")) {
            // expDate is never given text in this method; every expiry text is appended to
            // publishDate instead, so here it is only hidden.
            holder.expDate.setVisibility(View.INVISIBLE);
        } else if (expiredText.equals("EXPIRED")) {
            // Appends the expired notice to the publish date set just above, in place of a
            // remaining time.
            holder.publishDate.setText(holder.publishDate.getText().toString() + " " + convertView.getResources().getString(R.string.ThisPollHasExpired));
        } else {
            // The text before the dash is the amount and the letter after it the unit. For 3-D
            // this gives Expires: 3 Days. For 05:30-T the amount is split again on the colon into
            // 05 and 30, giving Expires: 05 Hours 30 Minutes, with each label taken from string
            // resources.
            final String[] timeExpire = expiredText.split("-");
            String time = timeExpire[0];
            String type = timeExpire[1];
            if (type.equals("D")) {
                timeToExpire = convertView.getResources().getString(R.string.Expires) + ": " + time + " " + convertView.getResources().getString(R.string.Days);
            } else if (type.equals("T")) {
                String[] times = timeExpire[0].split(":");
                timeToExpire = convertView.getResources().getString(R.string.Expires) + ": " + times[0] + " "
                        + convertView.getResources().getString(R.string.Hours) + " " + times[1] + " "
                        + convertView.getResources().getString(R.string.Minutes);
            }

            // The expiry text goes after the publish date already written above, so the date has
            // to be set first.
            holder.publishDate.setText(holder.publishDate.getText().toString() + " " + timeToExpire);
        }


        holder.totalVotes.setText(poll.getTotalVotes()
                + "  " + convertView.getResources().getString(R.string.Votes));
        holder.question.setText(poll.getQuestion());
        holder.category.setText(convertView.getResources().getString(
                R.string.Category)
                + ": " + poll.getCategory().getName());


        // Changes the model itself: in a U list every poll counts as published. That gives the
        // Posted label and, further down, lets the user's own polls open the owner share dialog.
        if (list.equals("U")) {
            poll.setPublished("1");
        }
        if (poll.getPublished().equals("1")) {
            publishedRId = R.string.Posted;
        } else {
            publishedRId = R.string.NoPosted;
        }


        holder.owner.setText(poll.getOwner() + ", ");

        // A non-null id_results marks the poll as voted, and the row click below uses the same
        // field to choose between the voting and result screens. For U and S lists this icon and
        // text are set again from isVoted.
        if (poll.getId_results() != null) {
            holder.votedIcon
                    .setImageResource(R.drawable.bluechecked);
            holder.votedText.setText(mContext.getResources().getString(
                    R.string.Voted));
        } else {
            holder.votedIcon
                    .setImageResource(R.drawable.graynotchecked);
            holder.votedText.setText(mContext.getResources().getString(
                    R.string.Vote));
        }

        // Only polls with a video URL show the video area, and each bind builds a new container
        // and a new thumbnail setup for the row.
        if (poll.getUrlvideo() != null) {

            holder.relParentVideo.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams dynamicFrameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            final FrameLayout dynamicFrameLayout = new FrameLayout(mContext);
            // Each video row gets a new container id from the counter shared by all adapters.
            // The play click can then replace exactly this row's container with the player
            // fragment.
            dynamicFrameLayout.setId(nextVideoContainerId++);
            dynamicFrameLayout.setLayoutParams(dynamicFrameLayoutParams);
            // A recycled row drops the container added for its previous poll.
            holder.relParentVideo.removeView(holder.videoContainer);
            holder.videoContainer = dynamicFrameLayout;
            holder.relParentVideo.addView(dynamicFrameLayout);

            // Final alias so the anonymous listeners can reach the holder of this row.
            final ViewHolder videoHolder = holder;
            // Hides the thumbnail and its overlay and puts a YouTubeFragment into this row's
            // container. The listener is set again on every bind, so it captures the container
            // created in this bind.
            holder.youtubePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoHolder.videoView.setVisibility(View.GONE);
                    videoHolder.relOverYoutube.setVisibility(View.GONE);
                    YouTubeFragment youTubeFragment = new YouTubeFragment();
                    // The video id comes from the thumbnail view's tag, set for this row's poll.
                    // It is the same value the thumbnail loader reads in onInitializationSuccess.
                    String videoId = (String) videoHolder.videoView.getTag();
                    youTubeFragment.youTubeFragmentInitialize(videoId, youTubeFragment);
                    // replace removes any fragment already in that container before adding the new
                    // one, and the container is found by id in the host's views.
                    mFragmentManager.beginTransaction()
                            .replace(dynamicFrameLayout.getId(), youTubeFragment)
                            .commit();
                }
            });

            // Shows the thumbnail and the play overlay once an image has loaded; a load error
            // leaves both as they are.
            YouTubeThumbnailLoader.OnThumbnailLoadedListener onThumbnailLoadedListener = new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
                @Override
                public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {

                }

                @Override
                public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String s) {
                    youTubeThumbnailView.setVisibility(View.VISIBLE);
                    videoHolder.relOverYoutube.setVisibility(View.VISIBLE);
                }
            };
            // A recycled row releases the loader of its previous poll before taking a new one.
            if (holder.thumbnailLoader != null)
                holder.thumbnailLoader.release();
            holder.thumbnailLoader = null;
            // Initialization finishes asynchronously and hands over the loader in
            // onInitializationSuccess. The video id is read from the view's tag at that moment, so
            // a row rebound to another poll before initialization finishes loads the newer poll's
            // video.
            holder.videoView.initialize("YOUR_YOUTUBE_API_KEY", new YouTubeThumbnailView.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                    // Kept in the holder so the next bind of this row can release it before asking
                    // for a new one.
                    videoHolder.thumbnailLoader = youTubeThumbnailLoader;
                    String videoId = (String) youTubeThumbnailView.getTag();
                    youTubeThumbnailLoader.setVideo(videoId);
                    youTubeThumbnailLoader.setOnThumbnailLoadedListener(onThumbnailLoadedListener);
                }

                @Override
                public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                }
            });

        } else {
            holder.relParentVideo.setVisibility(View.GONE);
        }

        // U and S lists take the vote state from isVoted and write it back into id_results: 1
        // becomes an id_results of 1 with the voted icon, and any other value clears it to null
        // with the vote icon. The row click reads id_results, so this decides which screen opens.
        if (list.equals("U") || list.equals("S")) {
            if (poll.isVoted().equals("1")) {
                holder.votedIcon
                        .setImageResource(R.drawable.bluechecked);
                holder.votedText.setText(mContext.getResources().getString(
                        R.string.Voted));
                poll.setId_results("1");
            } else {
                poll.setId_results(null);
                holder.votedIcon
                        .setImageResource(R.drawable.graynotchecked);
                holder.votedText.setText(mContext.getResources().getString(
                        R.string.Vote));
            }
        }

        // These five codes hide the status line. Other codes, such as M, show the status with the
        // Posted or NoPosted label, hide the report flag and the separate vote count, and move the
        // count into the report text.
        if (list.equals("R") || list.equals("P") || list.equals("T") || list.equals("U") || list.equals("S")) {
            holder.status.setVisibility(View.GONE);

        } else {
            holder.status.setText(convertView.getResources().getString(
                    R.string.Status)
                    + ": " + convertView.getResources().getString(publishedRId)
            );
            holder.reportFlag.setVisibility(View.INVISIBLE);
            holder.reportText.setText(poll.getTotalVotes()
                    + "  " + convertView.getResources().getString(R.string.Votes));
            holder.totalVotes.setVisibility(View.GONE);

        }

        // Polls owned by someone else get a plain share and a report action. The user's own polls
        // get the share dialog with its send options, and only while published is 1.
        if (!item.getOwner().equalsIgnoreCase(user)) {

            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Share(poll);
                }
            });

            // check if report it is true
            if (item.isReported() != null && item.isReported().equals("1")) {
                // An already reported poll only shows a toast, so this row starts no second
                // report. A null isReported counts as not reported.
                holder.reportText.setText(mContext.getResources().getString(
                        R.string.Reported));
                holder.report.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(mContext, mContext.getResources().getString(
                                R.string.YouPrevioslyReported), Toast.LENGTH_LONG).show();
                    }
                });

            } else {
                holder.reportText.setText(mContext.getResources().getString(
                        R.string.Report));

                // The report flow first loads the report categories; the category chosen there is
                // then posted by SaveReportJson.
                holder.report.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ReportOptionsJson(poll)
                                .execute();
                    }
                });
            }


        } else {

            // The listener is cleared for unpublished polls so a reused row keeps no share click
            // from an earlier poll.
            if (poll.getPublished().equals("1")) {
                holder.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CharSequence[] items = {

                                mContext.getResources().getString(
                                        R.string.All),
                                mContext.getResources().getString(
                                        R.string.Groups),
                                mContext.getResources().getString(
                                        R.string.SocialMedia)
                        };


                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                mContext);
                        builder.setTitle(mContext.getResources().getString(R.string.Share));
                        // -1 starts the dialog with no option checked.
                        builder.setSingleChoiceItems(items, -1, null);
                        builder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int item) {
                                        // With nothing checked getCheckedItemPosition gives -1,
                                        // which falls to default and opens the system share, the
                                        // same as picking SocialMedia at position 2. Position 0
                                        // sends the poll to all users through SendTask, and
                                        // position 1 loads the user's groups first.
                                        int selectedPosition = ((AlertDialog) dialog)
                                                .getListView().getCheckedItemPosition();

                                        switch (selectedPosition) {

                                            case 0:
                                                Send("ALL", poll);
                                                break;
                                            //all users
                                            case 1:
                                                //groups
                                                new GroupsJson(poll).execute();
                                                break;
                                            default:
                                                Share(poll);
                                                break;
                                        }
                                        dialog.cancel();
                                    }
                                });
                        builder.setNegativeButton(mContext.getResources().getString(R.string.Cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                });
            } else
                holder.share.setOnClickListener(null);

            // if ends

        }


        // Returning false leaves the long press unconsumed, so releasing the press can still run
        // the click listener below.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return false;
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            // Packs the poll into a Bundle and picks the target screen from the list code, the
            // vote state and the published flag. P, T, U and S open PollActivity when id_results
            // is null and ResultActivity otherwise. R always opens ResultActivity. Other codes
            // open ResultActivity for published polls and SaveActivity for unpublished ones.
            @Override
            public void onClick(View arg0) {

                Bundle b = new Bundle();

                // getAnswers has to be non-null here; the answers are copied into a String array
                // for the extras.
                b.putStringArray("answers", poll.getAnswers().toArray(
                        new String[poll.getAnswers().size()]));
                b.putString("url", poll.getUrl());
                b.putString("idPoll", poll.getId_poll());
                b.putString("namePoll", poll.getName());
                b.putString("question", poll.getQuestion());
                b.putString("posted", poll.getOwner());
                b.putString("postedName", poll.getOwner_name());
                b.putString("url", poll.getUrl());
                b.putString("stop", poll.isStop());
                b.putString("expired_date", poll.getExpired_date());
                b.putString("categoryId", Integer.toString(poll.getCategory()
                        .getId()));
                b.putString("categoryDesc", poll.getCategory()
                        .getName());
                // Country fields are read only for M lists, so only there must getCountry return a
                // poll's country.
                if (list.equals("M")) {
                    b.putString("countryId", poll.getCountry().getId());
                    b.putString("countryDesc", poll.getCountry().getName());
                }
                b.putString("privateResults",
                        poll.getPrivate_results());
                b.putString("expiredText", poll.getExpired_text());
                b.putString("idQuestion", poll.getId_question());
                b.putString("image", poll.getImage());
                b.putString("video", poll.getUrlvideo());
                b.putString("totalVotes", poll.getTotalVotes());
                b.putString("reported", poll.isReported());
                // from starts as mypolls and is overwritten below on the other routes; the target
                // activity receives the last value put.
                b.putString("from", "mypolls");

                if (poll.getExpired_text().equals("NO")) {
                    b.putString("expired", "1");
                } else {
                    b.putString("expired", "0");
                }
                b.putString("expiredText", poll.getExpired_text());

                if (list.equals("P") || list.equals("T") || list.equals("U") || list.equals("S")) {

                    // Unvoted polls go to the voting screen together with the answer ids. The from
                    // value names the source list: P gives mypendings, U user, S search and T
                    // trending.
                    if (poll.getId_results() == null) {

                        if (list.equals("P")) {
                            b.putString("from", "mypendings");
                        } else if (list.equals("U")) {
                            b.putString("from", "user");
                        } else if (list.equals("S")) {
                            b.putString("from", "search");
                        } else {
                            b.putString("from", "trending");
                        }
                        List<String> aux = poll.getAnswersId();
                        String[] array = aux
                                .toArray(new String[aux.size()]);
                        b.putStringArray("idAnswers", array);

                        // A block value of 1 makes the click do nothing, and a null block counts
                        // as unblocked. Any other value opens the voting screen.
                        if(poll.getBlock() != null){

                            if (!poll.getBlock().equals("1")) {

                                Intent i = new Intent(mContext,
                                        PollActivity.class);
                                i.putExtras(b);

                                mContext.startActivity(i);
                            }
                        }else{
                            Intent i = new Intent(mContext,
                                    PollActivity.class);
                            i.putExtras(b);
                            mContext.startActivity(i);
                        }
                    } else {
                        // Voted polls in these lists open the results with from set to
                        // MostPopulars.
                        b.putString("from", "MostPopulars");
                        Intent i = new Intent(mContext,
                                ResultActivity.class);
                        i.putExtras(b);
                        mContext.startActivity(i);
                    }
                } else {
                    if (list.equals("R")) {
                        b.putString("from", "myresponses");
                        Intent i = new Intent(mContext,
                                ResultActivity.class);
                        i.putExtras(b);

                        mContext.startActivity(i);
                    } else {
                        if (poll.getPublished().equals("1")) {

                            Intent i = new Intent(mContext,
                                    ResultActivity.class);
                            i.putExtras(b);

                            mContext.startActivity(i);

                        } else {
                            Intent i = new Intent(mContext,
                                    SaveActivity.class);
                            i.putExtras(b);

                            mContext.startActivity(i);
                        }
                    }
                }
            }
        });

        // The URL is the images domain followed by the owner's image path. Volley's
        // NetworkImageView drops a pending load when it gets a different URL, so a reused row ends
        // up with this poll's owner picture.
        if (holder.userProfilePic != null) {
            holder.userProfilePic.setImageUrl(BooleamUtils.imagesDomain + item.getOwner_image(), imageLoader);
        }

        // Polls without an image hide the picture view entirely; the response observer's callbacks
        // are empty.
        if (item.getImage() != null) {
            holder.pollPic.setImageUrl(BooleamUtils.imagesDomain + item.getImage(), imageLoader);
            holder.pollPic.setVisibility(View.VISIBLE);
            holder.pollPic.setResponseObserver(new FeedImageView.ResponseObserver() {
                @Override
                public void onError() {
                }

                @Override
                public void onSuccess() {
                }
            });
        } else {
            holder.pollPic.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Per-row cache of the child views found at inflation, stored in the row's tag. videoContainer
     * and thumbnailLoader also carry state from one bind of the row to the next, so the next bind
     * can remove the old container and release the old loader.
     */
    public class ViewHolder {
        public RelativeLayout relOverYoutube;
        public RelativeLayout relParentVideo;
        public YouTubeThumbnailView videoView;
        public TextView pollName;
        public TextView publishDate;
        public TextView ownerName;
        public TextView expDate;
        public ProgressBar pollPicProgress;
        public TextView category;
        public TextView totalVotes;
        public TextView question;
        public TextView status;
        public TextView owner;
        public LinearLayout report;
        public LinearLayout share;
        public LinearLayout voted;
        public ImageView reportFlag;
        public TextView reportText;
        public ImageView votedIcon;
        public TextView votedText;
        public NetworkImageView userProfilePic;
        public FeedImageView pollPic;
        public int position;
        public RelativeLayout relPollImage;
        public RelativeLayout relUserHeader;
        public ImageView youtubePlay;
        public FrameLayout videoContainer;
        public YouTubeThumbnailLoader thumbnailLoader;
    }

    //END VIEWHOLDER


    class ReportOptionsJson extends AsyncTask<Void, Void, List<Category>> {
        /**
         * Raw reply text. It stays null if reading the stream fails, and then building the
         * JSONObject throws and the outer catch returns null.
         */
        private String json;
        private ProgressDialog dialog;
        /**
         * Only used to check that the reply parses as a JSON object before Gson maps it; a reply
         * that does not parse throws and ends in a null result.
         */
        JSONObject jObj = null;
        private Poll poll;

        /**
         * Loads the report categories for poll, shows them as a single-choice dialog with a
         * comment field, and hands the chosen category and comment to SendReport. The progress
         * dialog is built here and shown in onPreExecute on the UI thread.
         */
        public ReportOptionsJson(Poll poll) {
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(mContext.getResources()
                    .getString(R.string.loading));
            dialog.setCancelable(false);
            this.poll = poll;
        }

        @Override
        protected List<Category> doInBackground(Void... arg0) {
            // Posts user, a key made from the user and the language id to
            // listReportCategories.php. Returns null when the connectivity check fails or any step
            // throws, and onPostExecute turns that into the network error dialog.
            String url = BooleamUtils.domain + "listReportCategories.php";
            if (BooleamUtils.isConnected(mContext, url)) {
                try {

                    SharedPreferences preferencias = mContext
                            .getSharedPreferences("CommonPrefs",
                                    Activity.MODE_PRIVATE);
                    // The user is read again from preferences here, with a single space as
                    // default, instead of using the adapter's user field.
                    String user = preferencias.getString("User", " ");
                    String idLang = preferencias.getString("idLang", "");
                    String key = BooleamUtils.createKey(user);
                    Gson gson = new Gson();
                    HttpClient httpClient = new DefaultHttpClient();
                    URI uri = new URI(url);
                    HttpPost method = new HttpPost(uri);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    nameValuePairs.add(new BasicNameValuePair("user", user));
                    nameValuePairs.add(new BasicNameValuePair("key", key));
                    nameValuePairs.add(new BasicNameValuePair("lang", idLang));
                    method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                            "UTF-8"));
                    HttpResponse response = httpClient.execute(method);
                    InputStream data = response.getEntity().getContent();
                    try {

                        // The body is decoded as ISO-8859-1 and rebuilt line by line with a
                        // newline after each line; the 8 is the reader's buffer size in chars.
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(data, "iso-8859-1"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }

                        json = sb.toString();

                        data.close();
                    } catch (Exception e) {
                        Log.e("JSON Parser", "Error parsing data " + json);
                        e.printStackTrace();
                    }

                    jObj = new JSONObject(json);
                    Categories objs = gson.fromJson(json,
                            Categories.class);

                    return objs.getCategories();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(mContext.getResources().getString(
                    R.string.loading));
            dialog.show();
        }

        @Override
        protected void onPostExecute(final List<Category> result) {

            final ArrayList<String> reportCatsIds = new ArrayList<String>();
            if (result != null) {

                try {
                    // items holds the names in list order, so a checked position indexes straight
                    // into result.
                    final CharSequence[] items = new CharSequence[result.size()];
                    final boolean[] states = new boolean[result.size()];
                    ListIterator<Category> alterator = result
                            .listIterator();
                    int i = 0;
                    while (alterator.hasNext()) {
                        Category cat = alterator.next();
                        reportCatsIds.add(Integer.toString(cat.getId()));
                        items[i] = cat.getName();
                        states[i] = false;
                        i++;

                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT);
                    // Free-text comment field used as the dialog's custom view; its text is sent
                    // as the report comment, and an empty field sends an empty comment.
                    final EditText input = new EditText(mContext);
                    input.setLayoutParams(lp1);
                    input.setHint(mContext.getResources().getString(R.string.Comment));
                    input.setSingleLine(true);
                    builder.setView(input);
                    builder.setTitle(mContext.getResources().getString(
                            R.string.SelectOption));
                    // Position 0 starts checked, so pressing Ok without touching the list reports
                    // the first category. The click listener can stay empty because the checked
                    // position is read when Ok is pressed.
                    builder.setSingleChoiceItems(items, 0,
                            new DialogInterface.OnClickListener() {


                                @Override
                                public void onClick(DialogInterface arg0, int i) {


                                }
                            });
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                    // Passes the category's numeric id, which SaveReportJson sends
                                    // as id_content_type, together with the poll and the comment
                                    // text.
                                    SendReport(result.get(selectedPosition).getId(), poll, input.getText().toString());

                                }
                            }
                    );

                    builder.setNegativeButton(
                            mContext.getResources().getString(
                                    R.string.Cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                    // The progress dialog closes only after the choice dialog is on screen.
                    if (dialog.isShowing())
                        dialog.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // A null result shows the network error message, and its Accept button ends the
                // whole process with System.exit(0).
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        mContext);
                builder.setMessage(mContext.getString(R.string.networkError));
                builder.setNeutralButton(
                        mContext.getResources().getString(R.string.Accept),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                System.exit(0);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    public void SendReport(int id, Poll poll, String comment) {
        // Called from the report dialog's Ok button; starts SaveReportJson for the chosen category
        // id, poll and comment.
        new SaveReportJson(id, poll, comment).execute();
    }

    /**
     * Posts one report and, on any non-null result, marks the poll as reported and rebinds the
     * list.
     */
    class SaveReportJson extends AsyncTask<Void, Void, String> {
        private String json;
        private ProgressDialog dialog;
        JSONObject jObj = null;
        private Poll poll;
        private int id_content_type;
        private String comment;

        public SaveReportJson(int id_content_type, Poll poll, String comment) {
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(mContext.getResources()
                    .getString(R.string.loading));
            dialog.setCancelable(false);
            this.poll = poll;
            this.id_content_type = id_content_type;
            this.comment = comment;

        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Sends user, key, language, the poll's question id, the category id and the comment
            // to saveReportPoll.php and returns the reply's result string. A reply without a
            // result key throws and gives null.
            String url = BooleamUtils.domain + "saveReportPoll.php";
            if (BooleamUtils.isConnected(mContext, url)) {
                try {

                    SharedPreferences preferencias = mContext
                            .getSharedPreferences("CommonPrefs",
                                    Activity.MODE_PRIVATE);
                    String user = preferencias.getString("User", " ");
                    String idLang = preferencias.getString("idLang", "");
                    String key = BooleamUtils.createKey(user);
                    HttpClient httpClient = new DefaultHttpClient();
                    URI uri = new URI(url);
                    HttpPost method = new HttpPost(uri);

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    nameValuePairs.add(new BasicNameValuePair("user", user));
                    nameValuePairs.add(new BasicNameValuePair("key", key));
                    nameValuePairs.add(new BasicNameValuePair("language",
                            idLang));
                    nameValuePairs.add(new BasicNameValuePair("id_question",
                            poll.getId_question()));

                    nameValuePairs.add(new BasicNameValuePair(
                            "id_content_type", Integer
                            .toString(id_content_type)));
                    nameValuePairs.add(new BasicNameValuePair("comment",
                            comment));

                    method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                            "UTF-8"));
                    HttpResponse response = httpClient.execute(method);
                    InputStream data = response.getEntity().getContent();
                    try {

                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(data, "iso-8859-1"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }

                        json = sb.toString();

                        data.close();
                    } catch (Exception e) {
                        Log.e("JSON Parser", "Error parsing data " + json);
                        e.printStackTrace();
                    }

                    jObj = new JSONObject(json);

                    return jObj.getString("result");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(mContext.getResources().getString(
                    R.string.loading));
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // The progress dialog closes on both outcomes. Any non-null result counts as success
            // whatever its value. Marking the poll reported and calling notifyDataSetChanged makes
            // getView show the Reported label and the toast-only report click.
            dialog.dismiss();
            if (result != null) {

                try {

                    Toast toast = Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.PollReported),
                            Toast.LENGTH_LONG);
                    toast.show();
                    poll.setReported("1");
                    notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        mContext);
                builder.setMessage(mContext.getResources().getString(
                        R.string.networkError));
                builder.setNeutralButton(
                        mContext.getResources().getString(R.string.Accept),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                System.exit(0);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

        }
    }

    /**
     * Opens the system chooser with a plain-text message made of the question, a space and the
     * poll URL; nothing is sent to the server.
     */
    public void Share(Poll poll) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, poll.getQuestion() + " "
                + poll.getUrl());
        mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.Share) + ":"));

    }

    /**
     * to is ALL or GROUP. GROUP sends the ids currently held in groupsIds, so that list has to be
     * filled first.
     */
    public void Send(String to, Poll poll) {
        new SendTask(to, poll).execute();
    }

    /**
     * Sends the poll's question to all users or to the chosen groups through addressedPoll.php,
     * then reports the outcome with a toast or the network error dialog.
     */
    class SendTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog dialog;
        String to;
        Poll poll;

        public SendTask(String to, Poll poll) {
            this.to = to;
            this.poll = poll;
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(mContext.getResources().getString(R.string.Sending));
            dialog.setCancelable(false);

        }

        @Override
        protected String doInBackground(Void... params) {

            String url = BooleamUtils.domain + "addressedPoll.php";

            if (BooleamUtils.isConnected(mContext, url)) {
                try {
                    HttpClient client = new DefaultHttpClient();
                    URI uri = null;
                    SharedPreferences settings = mContext
                            .getSharedPreferences("CommonPrefs",
                                    Activity.MODE_PRIVATE);
                    String user = settings.getString("User", " ");
                    String key = BooleamUtils.createKey(user);

                    try {
                        uri = new URI(url);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    HttpPost method = new HttpPost(uri);

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("key", key));
                    nameValuePairs.add(new BasicNameValuePair("user", user));
                    nameValuePairs.add(new BasicNameValuePair("id_question",
                            poll.getId_question()));

                    int i = 0;

                    // GROUP adds one id_groups[] pair per stored id, the bracket name a PHP
                    // endpoint reads as an array. ALL sends only key, user and question id.
                    if (to.equals("GROUP")) {

                        for (i = 0; i < groupsIds.size(); i++) {
                            nameValuePairs.add(new BasicNameValuePair("id_groups[]", groupsIds.get(i)));
                        }
                    }

                    method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                            "UTF-8"));
                    HttpResponse response = null;

                    response = client.execute(method);

                    InputStream data = response.getEntity().getContent();
                    JSONObject jObj = null;
                    String json = "";

                    try {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(data, "iso-8859-1"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        data.close();
                        json = sb.toString();
                        Log.i("El json es", json);
                    } catch (Exception e) {
                        Log.e("Buffer Error", "Error converting result "
                                + e.toString());
                    }

                    try {
                        jObj = new JSONObject(json);
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                        // An unreadable reply shows the network error, as a failed request does.
                        return null;
                    }

                    try {
                        return jObj.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e1) {

                    e1.printStackTrace();
                }
            }
            return null;

        }

        /**
         * Result 1 shows the sent toast and 2 the retrieval error toast; any other non-null value
         * shows nothing. Null shows the network error dialog, whose Accept ends the process.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result != null) {

                if (result.equals("1")) {
                    Toast toast = Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.PollSent),
                            Toast.LENGTH_LONG);
                    toast.show();
                } else if (result.equals("2")) {
                    Toast toast = Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.ErrorRetrieving),
                            Toast.LENGTH_LONG);
                    toast.show();
                }

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(mContext.getResources().getString(
                        R.string.networkError));
                builder.setNeutralButton(
                        mContext.getResources().getString(R.string.Accept),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                System.exit(0);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

        }
    }

    /**
     * Loads the user's groups, shows them as a multi-choice dialog, and on Ok stores the picked
     * ids in groupsIds and sends the poll to them through SendTask.
     */
    class GroupsJson extends AsyncTask<Void, Void, List<Group>> {
        private String json;
        private ProgressDialog dialog;
        JSONObject jObj = null;
        /**
         * Never changed, so only page 1 of the groups is requested.
         */
        private int page = 1;
        private Poll poll;

        public GroupsJson(Poll poll) {
            this.poll = poll;
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(mContext.getResources()
                    .getString(R.string.loading));
            dialog.setCancelable(false);
        }

        @Override
        protected List<Group> doInBackground(Void... arg0) {
            // Posts user, key and page to userGroups.php; Gson maps the reply into a Groups
            // wrapper whose list is returned, and any failure returns null.
            String url = BooleamUtils.domain + "userGroups.php";
            if (BooleamUtils.isConnected(mContext, url)) {
                try {

                    SharedPreferences preferencias = mContext
                            .getSharedPreferences("CommonPrefs",
                                    Activity.MODE_PRIVATE);
                    String user = preferencias.getString("User", " ");
                    String key = BooleamUtils.createKey(user);
                    Gson gson = new Gson();
                    HttpClient httpClient = new DefaultHttpClient();
                    URI uri = new URI(url);
                    HttpPost method = new HttpPost(uri);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    nameValuePairs.add(new BasicNameValuePair("user", user));
                    nameValuePairs.add(new BasicNameValuePair("key", key));
                    nameValuePairs.add(new BasicNameValuePair("page", Integer
                            .toString(page)));
                    method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                            "UTF-8"));
                    HttpResponse response = httpClient.execute(method);
                    InputStream data = response.getEntity().getContent();
                    try {

                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(data, "iso-8859-1"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }

                        json = sb.toString();

                        data.close();
                    } catch (Exception e) {
                        Log.e("JSON Parser", "Error parsing data " + json);
                        e.printStackTrace();
                    }

                    jObj = new JSONObject(json);
                    Groups objs = gson.fromJson(json,
                            Groups.class);
                    return objs.getGroups();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(mContext.getResources().getString(
                    R.string.loading));
            dialog.show();
        }

        @Override
        protected void onPostExecute(final List<Group> result) {
            if (result != null) {
                try {

                    final CharSequence[] items = new CharSequence[result.size()];
                    final boolean[] states = new boolean[result.size()];
                    ListIterator<Group> alterator = result
                            .listIterator();
                    int i = 0;
                    while (alterator.hasNext()) {
                        Group g = alterator.next();
                        // The first two groups are shown with the Friends and Acquaintances labels
                        // from resources, and from the third on the server description is used.
                        // Positions still match result, so the labels do not change which ids are
                        // sent.
                        switch (i) {
                            case 0:
                                items[i] = mContext.getResources().getString(
                                        R.string.Friends);
                                break;
                            case 1:
                                items[i] = mContext.getResources().getString(
                                        R.string.Acquaintances);
                                break;
                            default:
                                items[i] = g.getDescription();
                        }
                        states[i] = false;
                        i++;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            mContext);
                    builder.setTitle(mContext.getResources().getString(
                            R.string.SelectGroup));

                    // All groups start unchecked; the empty listener is enough because the checked
                    // positions are read when Ok is pressed.
                    builder.setMultiChoiceItems(items, states,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int item, boolean state) {
                                }
                            });
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                    // getCheckedItemPositions can hold false entries for items
                                    // checked and then unchecked, so each value is tested.
                                    // Checking 0 and 2 and then unchecking 0 gives {0: false, 2:
                                    // true}, and only the group at result position 2 is added.
                                    SparseBooleanArray selected = ((AlertDialog) dialog)
                                            .getListView()
                                            .getCheckedItemPositions();

                                    // Clearing first drops the ids of any earlier group send.
                                    groupsIds.clear();
                                    for (int i = 0; i < selected.size(); i++) {
                                        if (selected.valueAt(i)) {

                                            groupsIds.add(Integer
                                                    .toString(result.get(
                                                            selected.keyAt(i))
                                                            .getId_group()));

                                        }
                                    }

                                    // Runs only after groupsIds is filled. With nothing checked
                                    // the list is empty and the request goes out without group
                                    // ids.
                                    Send("GROUP", poll);

                                }
                            }

                    );
                    builder.setNegativeButton(
                            mContext.getResources().getString(
                                    R.string.Cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            }
                    );

                    AlertDialog alert = builder.create();
                    alert.show();

                    // The progress dialog closes only after the group dialog is on screen.
                    if (dialog.isShowing())
                        dialog.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // A null result shows the network error message, and its Accept button ends the
                // process with System.exit(0).
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        mContext);
                builder.setMessage(mContext.getResources().getString(
                        R.string.networkError));
                builder.setNeutralButton(
                        mContext.getResources().getString(R.string.Accept),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                System.exit(0);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

}
