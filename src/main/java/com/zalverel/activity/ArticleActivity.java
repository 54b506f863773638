package com.zalverel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ml.ButlerMO.R;
import com.zalverel.object.Post;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.tools.AdsController;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ShareUtils;

/**
 * One post, opened from a list, a link, the menu or a push: the post's content with comments,
 * sharing and the favourite star in the toolbar.
 */
public class ArticleActivity extends BaseFragmentActivity {

    public static final String EXTRA_ARTICLE_ID = "ARTICLE_ID";

    private ArticleFragment mFragment;
    private Post mPost;
    private boolean mIsFavorite;
    /** Set by the article's chrome client while a full-screen view shows. */
    View mCustomView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        RelativeLayout adTarget = (RelativeLayout) findViewById(SettingsUtils.isBottomAds() ? R.id.bottom_ad : R.id.top_ad);
        adTarget.setVisibility(View.VISIBLE);
        CommonFunctions.insertAd(this, this, adTarget, getWindowManager());

        // the fragment needs its context for the post and the post before its view
        mFragment = new ArticleFragment();
        mFragment.setValueCallbackSettable(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.article_container, mFragment).commitNow();
        mFragment.setPostId(getIntent().getIntExtra(EXTRA_ARTICLE_ID, 0));
        mPost = mFragment.getPost();

        if (mPost == null) {
            getSupportFragmentManager().beginTransaction().remove(mFragment).commitNow();
            findViewById(R.id.layout_error).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_retry_connection).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommonFunctions.hasInternet(ArticleActivity.this)) {
                        startActivity(getIntent());
                        finish();
                    } else {
                        Toast.makeText(ArticleActivity.this, R.string.error_internet, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        AdsController.showInterstial(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mPost == null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.menu_article, menu);

        MenuItem comments = menu.findItem(R.id.action_comment);
        if (getResources().getBoolean(R.bool.show_comments) && !SettingsUtils.getCommentSystem().equals("disabled")) {
            comments.getActionView().findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openComments();
                }
            });
            ((TextView) comments.getActionView().findViewById(R.id.comments))
                    .setText(mPost.comments_count > 0 ? String.valueOf(mPost.comments_count) : "");
        } else {
            comments.setVisible(false);
        }

        MenuItem share = menu.findItem(R.id.action_share);
        if (getResources().getBoolean(R.bool.show_share)) {
            share.getActionView().findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareUtils.sharePost(ArticleActivity.this, mPost);
                }
            });
        } else {
            share.setVisible(false);
        }

        MenuItem favorite = menu.findItem(R.id.action_favorite);
        if (CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(this), "show_favorites", true)) {
            FavoritesTable favorites = new FavoritesTable(this);
            favorites.open();
            mIsFavorite = favorites.checkIfFavoriteInTable(mPost.getId());
            favorites.close();
            favorite.setIcon(mIsFavorite ? R.drawable.ic_star_on : R.drawable.ic_star);
        } else {
            favorite.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_favorite) {
            return super.onOptionsItemSelected(item);
        }
        CommonFunctions.addFavoritePost(getApplicationContext(), mPost, mIsFavorite);
        mIsFavorite = !mIsFavorite;
        item.setIcon(mIsFavorite ? R.drawable.ic_star_on : R.drawable.ic_star);
        return true;
    }

    /** The site's comment system decides; else the build's show_discus, then show_facebook. */
    private void openComments() {
        if (!CommonFunctions.hasInternet(this)) {
            Toast.makeText(this, R.string.error_internet, Toast.LENGTH_LONG).show();
            return;
        }
        String system = SettingsUtils.getCommentSystem();
        boolean unset = !system.equals("disqus") && !system.equals("facebook") && !system.equals("wordpress");
        Intent intent;
        if (system.equals("disqus") || (unset && getResources().getBoolean(R.bool.show_discus))) {
            intent = new Intent(this, DisscusCommentsActivity.class);
            intent.putExtra(WebActivity.EXTRA_URL, SettingsUtils.getDisqusUrl() + "&post_id=" + mPost.id);
        } else if (system.equals("facebook") || (unset && getResources().getBoolean(R.bool.show_facebook))) {
            intent = new Intent(this, FacebookCommentsActivity.class);
            intent.putExtra(WebActivity.EXTRA_URL, mPost.url);
        } else {
            SingleArticleActivity.mStaticPost = mPost;
            intent = new Intent(this, CommentActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        if (mCustomView != null) {
            mFragment.onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }
}
