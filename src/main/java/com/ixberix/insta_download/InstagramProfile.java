/*
 * Builds a user profile screen from the shared App.VParam object and reveals it with a background
 * animation before showing a three-column staggered grid of that user's posts.
 * StartUserProfileFromLocation launches it with the screen point the reveal grows from. A fresh
 * start plays the reveal from that point on the first pre-draw, while a restored instance jumps to
 * the finished frame. When the reveal reports StateFinished, OnStateChange attaches the adapter
 * and slides the header and tabs in. Each load-more request runs LoadMoreImages in the background,
 * which updates the paging cursor in App.VParam and passes the new posts to OnMediaCompleted on
 * the main thread.
 */
package com.ixberix.insta_download;

import Helpers.App;
import Helpers.IOnLoadMoreListener;
import Helpers.IOnMediaLoadCompleted;
import Helpers.RevealBackgroundView;
import Helpers.UserProfileAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Profile screen filled from App.VParam. Its content stays hidden until the reveal background
 * reports its finished state, and further pages of posts are loaded on demand.
 */
public class InstagramProfile extends AppCompatActivity implements RevealBackgroundView.OnStateChangeListener, IOnMediaLoadCompleted {

    /**
     * Intent extra key for an int array holding the screen point the reveal animation starts from.
     */
    public static final String ArgRevealStartLocation = "Reveal_Start_Location";
    /**
     * Value in milliseconds, used both as the duration of the slide-in animations and as the base
     * for their start delays.
     */
    private static final int UserOptionsAnimationDelay = 300;
    private static final Interpolator InterPolator = new DecelerateInterpolator();
    RecyclerView UserProfile;
    TabLayout UserProfileTabs;
    ImageView UserProfilePhoto;
    RevealBackgroundView RevealBackground;
    View UserDetails;
    View UserStats;
    View UserProfileRoot;
    Button BtnFollow;
    TextView FullUserName;
    TextView UserHandleName;
    TextView UserHandleBio;
    TextView TotalFollow;
    TextView TotalFollowers;
    TextView TotalPosts;
    ImageView IsUserVerify;

    /**
     * Created only in OnStateChange once the reveal has finished; the scroll listener and
     * OnMediaCompleted both call into it.
     */
    private UserProfileAdapter UserPhotosAdapter;
    private int AvatarSize;
    private String ProfilePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RevealBackground = findViewById(R.id.RevealBackground);
        UserProfile = findViewById(R.id.rvUserProfile);
        UserProfileTabs = findViewById(R.id.tlUserProfileTabs);
        UserProfilePhoto = findViewById(R.id.ivUserProfilePhoto);
        IsUserVerify = findViewById(R.id.IsUserVerify);
        UserDetails = findViewById(R.id.vUserDetails);
        BtnFollow = findViewById(R.id.btnFollow);
        UserStats = findViewById(R.id.vUserStats);
        UserProfileRoot = findViewById(R.id.vUserProfileRoot);
        FullUserName = findViewById(R.id.FullUserName);
        UserHandleName = findViewById(R.id.UserHandleName);
        UserHandleBio = findViewById(R.id.UserHandleBio);
        TotalFollow = findViewById(R.id.TotalFollow);
        TotalFollowers = findViewById(R.id.TotalFollowers);
        TotalPosts = findViewById(R.id.TotalPosts);

        // start load image
        ProfilePhoto = App.VParam.ProfilePhotoHd;
        AvatarSize = getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size);
        // The HD profile photo is cropped to a circle, and the placeholder shows while it loads.
        Glide.with(this).load(ProfilePhoto).
                placeholder(R.drawable.img_circle_placeholder).
                centerCrop().
                apply(RequestOptions.circleCropTransform())
                .into(UserProfilePhoto);

        FullUserName.setText(App.VParam.InstaPostByName);
        // The handle is shown with an @ prefixed to the stored value.
        UserHandleName.setText("@" + App.VParam.InstaPostBy);
        // GONE rather than INVISIBLE, so an unverified user's badge takes no space in the layout.
        if (App.VParam.InstaPostVerfied) {
          IsUserVerify.setVisibility(View.VISIBLE);
        } else {
            IsUserVerify.setVisibility(View.GONE);
        }
        UserHandleBio.setText(App.VParam.Biography);
        TotalFollowers.setText(App.VParam.FollowerCount);
        TotalFollow.setText(App.VParam.FollowCount);
        TotalPosts.setText(App.VParam.PostCount);
        SetupTabs();
        SetupUserProfileGrid();
        SetupRevealBackground(savedInstanceState);
    }

    private void SetupTabs() {
        // Four icon-only tabs in fixed order (grid, list, place, label); no selection listener is
        // attached here.
        UserProfileTabs.addTab(UserProfileTabs.newTab().setIcon(R.drawable.ic_grid_on_white));
        UserProfileTabs.addTab(UserProfileTabs.newTab().setIcon(R.drawable.ic_list_white));
        UserProfileTabs.addTab(UserProfileTabs.newTab().setIcon(R.drawable.ic_place_white));
        UserProfileTabs.addTab(UserProfileTabs.newTab().setIcon(R.drawable.ic_label_white));
    }

    private void SetupUserProfileGrid() {
        // Three columns stacked vertically, so items of differing heights pack per column.
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        UserProfile.setLayoutManager(layoutManager);
        UserProfile.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any scroll state change, including the first drag, locks the adapter's
                // animations; nothing here unlocks them again.
                UserPhotosAdapter.SetLockedAnimations(true);
            }
        });
    }

    /**
     * StartingLocation is copied into the intent under ArgRevealStartLocation and read back in
     * SetupRevealBackground.
     */
    public static void StartUserProfileFromLocation(int[] StartingLocation, Activity Act) {
        Intent IUserProfile = new Intent(Act, InstagramProfile.class);
        IUserProfile.putExtra(ArgRevealStartLocation, StartingLocation);
        Act.startActivity(IUserProfile);
    }

    private void SetupRevealBackground(Bundle savedInstanceState) {
        RevealBackground.SetOnStateChangeListener(this);
        // A saved state means the screen is being recreated, so the reveal skips to its finished
        // frame instead of replaying from the start point.
        if (savedInstanceState == null) {
            final int[] StartingLocation = getIntent().getIntArrayExtra(ArgRevealStartLocation);
            RevealBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so the reveal starts exactly once, on the first
                    // pre-draw, after the view has been measured; returning true lets that frame
                    // draw.
                    RevealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                    RevealBackground.StartFromLocation(StartingLocation);
                    return true;
                }
            });
        } else {
            RevealBackground.SetToFinishedFrame();
            UserPhotosAdapter.SetLockedAnimations(true);
        }
    }

    @Override
    public void OnStateChange(int state) {
        // The adapter is built only once the reveal has finished, on the same
        // App.VParam.OtherPost list that OnMediaCompleted appends to. A further page is requested
        // only while HashNext is set.
        if (RevealBackgroundView.StateFinished == state) {
            UserProfile.setVisibility(View.VISIBLE);
            UserProfileTabs.setVisibility(View.VISIBLE);
            UserProfileRoot.setVisibility(View.VISIBLE);
            UserPhotosAdapter = new UserProfileAdapter(InstagramProfile.this, App.VParam.OtherPost, UserProfile);
            UserProfile.setAdapter(UserPhotosAdapter);
            UserPhotosAdapter.SetOnLoadMoreListener(new IOnLoadMoreListener() {
                @Override
                public void OnLoadMore() {
                    if (App.VParam.HashNext){
                        // A new task is created for each request, and the activity itself is the
                        // completion listener, so results arrive in OnMediaCompleted.
                        new LoadMoreImages(InstagramProfile.this).execute();
                    }
                }
            });
            AnimateUserProfileOptions();
            AnimateUserProfileHeader();
        } else {
            // INVISIBLE rather than GONE keeps these views laid out, so the getHeight calls in the
            // header animations return real sizes when the reveal finishes.
            UserProfileTabs.setVisibility(View.INVISIBLE);
            UserProfile.setVisibility(View.INVISIBLE);
            UserProfileRoot.setVisibility(View.INVISIBLE);
        }
    }

    private void AnimateUserProfileOptions() {
        // The tabs start one full height above their place and slide down after a 300 ms delay, so
        // they move after the header drop has begun.
        UserProfileTabs.setTranslationY(-UserProfileTabs.getHeight());
        UserProfileTabs.animate().translationY(0).setDuration(UserOptionsAnimationDelay).setStartDelay(UserOptionsAnimationDelay).setInterpolator(InterPolator);
    }

    private void AnimateUserProfileHeader() {
        // Each header part starts shifted up by its own height. With the 300 ms base, the root
        // slides from 0 to 300 ms, the photo from 100 to 400 ms, the details from 200 to 500 ms,
        // and the stats fade in from 400 to 600 ms.
        UserProfileRoot.setTranslationY(-UserProfileRoot.getHeight());
        UserProfilePhoto.setTranslationY(-UserProfilePhoto.getHeight());
        UserDetails.setTranslationY(-UserDetails.getHeight());
        UserStats.setAlpha(0);

        UserProfileRoot.animate().translationY(0).setDuration(UserOptionsAnimationDelay).setInterpolator(InterPolator);
        UserProfilePhoto.animate().translationY(0).setDuration(UserOptionsAnimationDelay).setStartDelay(UserOptionsAnimationDelay / 3).setInterpolator(InterPolator);
        // 2 * 300 / 3 is evaluated left to right as 600 / 3 = 200, so integer division loses
        // nothing.
        UserDetails.animate().translationY(0).setDuration(UserOptionsAnimationDelay).setStartDelay(2 * UserOptionsAnimationDelay / 3).setInterpolator(InterPolator);
        UserStats.animate().alpha(1).setDuration(200).setStartDelay(400).setInterpolator(InterPolator).start();
    }

    // called when the next page of posts has been loaded
    @Override
    public void OnMediaCompleted(List<App.OtherImages> MoreImages) {
        // New posts are appended to the same list the adapter was built on, so
        // notifyDataSetChanged is enough to show them; SetLoaded is called only after that
        // refresh.
        App.VParam.OtherPost.addAll(MoreImages);
        UserPhotosAdapter.notifyDataSetChanged();
        UserPhotosAdapter.SetLoaded();
    }

    /**
     * doInBackground runs off the main thread and only fills MoreImages and the paging fields in
     * App.VParam, and onPostExecute delivers the list to the listener on the main thread.
     */
    public class LoadMoreImages extends AsyncTask {

        List<App.OtherImages> MoreImages;
        IOnMediaLoadCompleted Listner;
        public LoadMoreImages(IOnMediaLoadCompleted Listner) {
            this.Listner = Listner;
            // Starts empty so that a failed fetch still delivers an empty, non-null list to
            // OnMediaCompleted.
            MoreImages=new ArrayList<>();

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // load the next page of posts as JSON
            try {
                // The query variables carry the user id, "first" set to the number of posts
                // already loaded (for example 12 when 12 are shown), and the "after" cursor saved
                // from the previous page.
                String Url = "https://www.instagram.com/graphql/query/?query_hash=472f257a40c653c64c666ce877d59d2b&variables={\"id\":\"" + App.VParam.UserPostId + "\",\"first\":" + App.VParam.OtherPost.size() + ",\"after\":\"" + App.VParam.Hash + "\"}";
                URL EdgeOwnerUrl = new URL(Url);
                InputStream is = EdgeOwnerUrl.openStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // Lines are joined without separators, and Result stays null if the response has
                // no lines.
                String Result = null, NewLine;
                while ((NewLine = br.readLine()) != null) {
                    Result = Result == null ? NewLine : Result + NewLine;
                }
                br.close();
                is.close();
                // The second argument true is passed to the Helpers.InstagramProfile parser, and
                // its images, next cursor and has-next flag are copied out.
                Helpers.InstagramProfile Posts = new Helpers.InstagramProfile(Result,true);
                MoreImages=Posts.LandingPageImages;
                // The cursor and the flag are written only after a successful read and parse, so
                // after an I/O error they keep their previous values.
                App.VParam.Hash=Posts.NextPageHash;
                App.VParam.HashNext=Posts.IsNextPageHash;
            } catch (MalformedURLException e) {
                // Errors are only logged, and MoreImages keeps its empty initial list because it
                // is assigned only after parsing.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Listner.OnMediaCompleted(MoreImages);
        }
    }

}
