package com.zalverel.object;

/**
 * A new comment on a post, as sent to the site's wp-comments-post.php.
 */
public class Comment {
    private Post post;
    private User author;
    private String content;

    public Comment(Post post, User author, String content) {
        this.post = post;
        this.author = author;
        this.content = content;
    }

    public Post getPost() {
        return post;
    }

    public User getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }
}
