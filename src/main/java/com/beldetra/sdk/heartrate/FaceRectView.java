package com.beldetra.sdk.heartrate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.beldetra.sdk.util.DisplayUtil;

import java.util.Map;

/*****************************************************
 *            FaceRectView
 *****************************************************
 * Draws, over the preview, the face region that CustomCameraView measures.
 */
public class FaceRectView extends View {

	private Paint paint = new Paint();
	/** The preview's size when the parameters give one, else 0: the preview fills this view. */
	private int previewWidth;
	private int previewHeight;

	public FaceRectView(Context context, Map params) {
		super(context);
		// As in CustomFrameView: "width" and "height" come together, as Strings.
		if (params.containsKey("width")) {
			previewWidth = Integer.parseInt((String) params.get("width"));
			previewHeight = Integer.parseInt((String) params.get("height"));
		}
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DisplayUtil.dip2px(context, 2));
	}

	/**
	 * The face region of a width x height image: the middle half of each side. The same fraction
	 * on both sides makes it the same region in the camera's frame, which is rotated and, for the
	 * front camera, mirrored against the screen.
	 */
	static Rect faceRect(int width, int height) {
		return new Rect(width / 4, height / 4, width * 3 / 4, height * 3 / 4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(faceRect(previewWidth > 0 ? previewWidth : getWidth(),
				previewHeight > 0 ? previewHeight : getHeight()), paint);
	}
}
