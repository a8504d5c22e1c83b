/*
 * Shows a stored post: title and text are read from the database at once, while the featured image
 * loads in the background. The image view appears only when the listener callback receives a
 * bitmap.
 */
package de.zensania.wwclient.article;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.dao.ArticleDao;
import de.zensania.wwclient.model.Post;
import de.zensania.wwclient.utils.AppUtils;
import de.zensania.wwclient.utils.BitmapDownloadTask;

/**
 * Shows one stored post, given by its ART row id in the extra "_ID": title, text and featured
 * image.
 */
public class ArticleView extends AppCompatActivity implements BitmapDownloadTask.BitmapListener {

    private ImageView imageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articleview);
        setSupportActionBar((Toolbar) findViewById(R.id.articleview_toolbar));

        // A missing extra reads as 0, and the result is used without a null check, so the id must
        // name a stored row.
        Post post = new ArticleDao().getArticle(this, getIntent().getLongExtra("_ID", 0));
        ((TextView) findViewById(R.id.articleview_title)).setText(post.title);
        ((TextView) findViewById(R.id.articleview_text)).setText(post.content);

        // The full image is cached under the editor's detail name, apart from the list thumbnails.
        imageView = (ImageView) findViewById(R.id.articleview_image);
        // The image starts hidden, so a post without an image, or one whose image fails to load,
        // takes no space on screen.
        imageView.setVisibility(View.GONE);
        if (!AppUtils.isNullOrEmpty(post.imagePath)) {
            // The extension is the text after the last dot, lowercased, so a path ending in
            // Photo.JPG gives jpg; a path with no dot yields the whole path.
            String ext = post.imagePath.substring(post.imagePath.lastIndexOf(".") + 1).toLowerCase();
            BitmapDownloadTask task = new BitmapDownloadTask();
            task.setListener(this);
            // The thread-pool executor lets this load run alongside other async tasks instead of
            // queuing behind them.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post.imagePath,
                    AppUtils.getCachedFilePath("WWC_ART_DETAIL_", post.siteId, post.onlineId, ext));
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
    }
}
