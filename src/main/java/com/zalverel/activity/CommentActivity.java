package com.zalverel.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ml.ButlerMO.R;
import com.zalverel.object.Comment;
import com.zalverel.object.Post;
import com.zalverel.object.User;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.ZalverelAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The site's comments on the post that SingleArticleActivity.mStaticPost hands over, and a form
 * to add one, signed with the reader's profile.
 */
public class CommentActivity extends BaseFragmentActivity {

    private Post mPost;
    private ArrayAdapter<CharSequence> mAdapter;
    private EditText mName;
    private EditText mEmail;
    private EditText mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        setupToolbar();
        mPost = SingleArticleActivity.mStaticPost;
        setTitle(mPost.title);

        mAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.comments_list)).setAdapter(mAdapter);
        mName = (EditText) findViewById(R.id.comment_name);
        mEmail = (EditText) findViewById(R.id.comment_email);
        mText = (EditText) findViewById(R.id.comment_text);
        User user = new MySharedPreferences(this).getUserPreferences();
        mName.setText(user.getName());
        mEmail.setText(user.getEmail());
        findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        new LoadComments(null).execute();
    }

    private void send() {
        User user = new User(mName.getText().toString().trim(), mEmail.getText().toString().trim());
        String text = mText.getText().toString().trim();
        if (user.getName().length() == 0 || user.getEmail().length() == 0 || text.length() == 0) {
            Toast.makeText(this, R.string.comment_fill_all, Toast.LENGTH_LONG).show();
            return;
        }
        new MySharedPreferences(this).setPreferencesProfile(user);
        mText.setText("");
        new LoadComments(new Comment(mPost, user, text)).execute();
    }

    /** Posts the comment, if any, then lists the post's comments anew. */
    private class LoadComments extends AsyncTask<Void, Void, List<CharSequence>> {
        private final Comment mComment;

        LoadComments(Comment comment) {
            mComment = comment;
        }

        @Override
        protected List<CharSequence> doInBackground(Void... params) {
            ZalverelAPI api = new ZalverelAPI();
            if (mComment != null) {
                api.addComment(mComment);
            }
            List<CharSequence> comments = new ArrayList<CharSequence>();
            try {
                JSONArray array = new JSONObject(api.getCommentsByPost(mPost.id)).getJSONArray("comments");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject comment = array.getJSONObject(i);
                    comments.add(Html.fromHtml("<b>" + Html.escapeHtml(comment.optString("author")) + "</b><br>" + comment.optString("content")));
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                Log.e("comments", "Error parsing comments " + e.toString());
                return null;
            }
            return comments;
        }

        @Override
        protected void onPostExecute(List<CharSequence> comments) {
            if (comments == null) {
                Toast.makeText(CommentActivity.this, R.string.error_internet, Toast.LENGTH_LONG).show();
                return;
            }
            mAdapter.clear();
            mAdapter.addAll(comments);
        }
    }
}
