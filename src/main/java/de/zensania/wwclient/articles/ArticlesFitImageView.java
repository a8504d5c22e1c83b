package de.zensania.wwclient.articles;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that fills the available width
 * - but keeps the aspect ratio of its drawable
 */
public class ArticlesFitImageView extends ImageView {

	/**
	 * Only the layout-inflation constructor exists, so the view is meant to be declared in XML.
	 */
	public ArticlesFitImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Overriding base class onMeasure,
	 * - calculate view dimensions with aspect preserved
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		/* get drawable and width */
		Drawable image = this.getDrawable();
		// Without a drawable, or when it reports no positive intrinsic width, there is no ratio to
		// keep, so the base measurement is used.
		int imageWidth = image != null ? this.getDrawable().getIntrinsicWidth() : 0;
		if(image != null && imageWidth > 0) {

			/* calculate new width with aspect ratio preserved */
			int w = MeasureSpec.getSize(widthMeasureSpec);
			// Height follows the width at the drawable's ratio, e.g. a 400x300 drawable in 1080 px
			// gives 1080*300/400 = 810; the integer division truncates.
			int h = w * this.getDrawable().getIntrinsicHeight() / imageWidth;

			/* set view dimensions with aspect preserved */
			this.setMeasuredDimension(w, h);

		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
