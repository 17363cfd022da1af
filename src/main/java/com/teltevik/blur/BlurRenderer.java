/*
 * Renders a blurred snapshot of whatever lies behind a view and draws it clipped to that view's
 * background. A shared RenderScript blur script is set up once by initRenderScript or lazily by
 * getRS, and every failure path clears mPerformBlur so drawing falls back to the plain background.
 * Once attached, each pre-draw pass with the view visible calls drawOffscreenBitmap, which on its
 * first successful run paints the root view into the offscreen canvas and blurs it in place via
 * applyBlur. drawToCanvas then masks that bitmap with the background and draws it.
 */
package com.teltevik.blur;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.teltevik.Log;
import com.teltevik.ViewUtils;
import com.teltevik.data.TeltevikPrivateConfig;

/**
 *
 * See {@link IBlurLayout}
 *
 */
public class BlurRenderer {

	@SuppressWarnings("unused")
	private static final String TAG = "BlurRenderer";
	private static final float BITMAP_SCALE_FACTOR = 1.0f;

	private final View mView;
	private final Canvas mCanvas;
	private final Matrix mMatrixScale;
	private final Matrix mMatrixScaleInv;
	/**
	 * Shared by every renderer and created at most once per successful init; a failed init sets
	 * sDoNotInitRS so getRS stops retrying.
	 */
	private static ScriptIntrinsicBlur sScript;
	private static RenderScript sRS;
	private static boolean sDoNotInitRS = false;
	private Bitmap mBitmap;

	private Allocation mAllocationBitmap;
	private boolean mPerformBlur = false;
	private float mRadius = 1f;

	/**
	 * Updated by every constructor, so getRS can lazily initialise RenderScript using the latest
	 * view's application context.
	 */
	private static Context sContext;

	public static void initRenderScript(Context context) {
		// Returning here when blur is disabled leaves sDoNotInitRS false, so each later getRS call
		// re-enters this method.
		if (!TeltevikPrivateConfig.getInstance().getUseBlurEffect()) {
			return;
		}

		// A null context also lands in the catch, because getApplicationContext throws, which
		// marks RenderScript as permanently unavailable.
		try {
			sContext = context.getApplicationContext();
			sRS = RenderScript.create(context.getApplicationContext());
			sScript = ScriptIntrinsicBlur.create(sRS, Element.U8_4(sRS));
		} catch (Throwable ex) {
			sDoNotInitRS = true;
			Log.e(true, TAG, "Could not init renderscript", ex);
		}
	}

	public static RenderScript getRS() {
		if (sRS == null && !sDoNotInitRS) {
			initRenderScript(sContext);
		}

		if (sRS == null) {
			Log.w(false, TAG, "Returning null RS");
		}

		return sRS;
	}

	public BlurRenderer(View view) {
		mView = view;
		sContext = view.getContext().getApplicationContext();

		mCanvas = new Canvas();
		mMatrixScale = new Matrix();
		mMatrixScaleInv = new Matrix();

		mPerformBlur = TeltevikPrivateConfig.getInstance().getUseBlurEffect();
		if (mView.isInEditMode()) {
			mPerformBlur = false;
		}

		// Only RenderScript that already exists counts here; a later setBlurRadius call can still
		// enable blur after getRS creates it lazily.
		if (sRS == null) {
			mPerformBlur = false;
			Log.w(false, TAG, "RS null in cTor");
		}
	}

	public void onAttachedToWindow() {
		mView.getViewTreeObserver()
				.addOnPreDrawListener(onPreDrawListener);
	}

	@SuppressLint("MissingSuperCall")
	public void onDetachedFromWindow() {
		mView.getViewTreeObserver()
				.removeOnPreDrawListener(onPreDrawListener);
	}

	/**
	 * Reports draws aimed at the offscreen canvas, which is used while drawOffscreenBitmap paints
	 * the root view.
	 */
	public boolean isOffscreenCanvas(Canvas canvas) {
		if (canvas == mCanvas) {
			return true;
		}
		return false;
	}

	/**
	 * Blurs mBitmap in place: the pixels are copied into the bitmap's allocation, the shared
	 * script writes into a fresh output allocation, and the result is copied back and the output
	 * destroyed.
	 */
	public void applyBlur() {
		if (!mPerformBlur) {
			return;
		}

		RenderScript rs = getRS();
		if (rs == null) {
			mPerformBlur = false;
			Log.w(false, TAG, "Not applyig blur cause couldnt create renderscript");
			return;
		}

		mAllocationBitmap.copyFrom(mBitmap);
		Allocation output = Allocation.createTyped(rs, mAllocationBitmap.getType());
		sScript.setRadius(mRadius);
		sScript.setInput(mAllocationBitmap);
		sScript.forEach(output);

		output.copyTo(mBitmap);
		output.destroy();
	}

	/**
	 * Once built, this masked image is drawn on every later call and is never rebuilt.
	 */
	private Bitmap result;

	public void drawToCanvas(Canvas canvas) {
		if (result != null) {
			canvas.drawBitmap(result, new Matrix(), null);
		} else {
			if (getRS() == null) {
				mPerformBlur = false;
				Log.w(false, TAG, "RS null in drawToCanvas");
			}

			if (mPerformBlur && mBitmap != null) {

				// The mask is the background rendered at bitmap size; DST_IN keeps the blurred
				// pixels only where the mask is opaque, so the blur takes the background's shape.
				Bitmap mask = drawableToBitmap(mView.getBackground(), mBitmap.getWidth(), mBitmap.getHeight());
				if (mask == null) {
					canvas.drawBitmap(mBitmap, new Matrix(), null);
					return;
				}

				Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

				result = Bitmap.createBitmap(
						mBitmap.getWidth(),
						mBitmap.getHeight(),
						Bitmap.Config.ARGB_8888
						);
				Canvas resultCanvas = new Canvas(result);
				resultCanvas.drawBitmap(mBitmap, 0, 0, null);
				resultCanvas.drawBitmap(mask, 0, 0, xferPaint);

				// The background is drawn again over the masked blur so its own colour tints the
				// result.
				Drawable background = mView.getBackground();
				if (background != null) {
					background.setBounds(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
					background.draw(resultCanvas);
				}

				canvas.drawBitmap(result, new Matrix(), null);

			} else {
				// With blur off, or no snapshot yet, only the background is drawn at the view's
				// full size.
				Drawable background = mView.getBackground();
				if (background != null) {
					background.setBounds(0, 0, mView.getWidth(), mView.getHeight());
					background.draw(canvas);
				}
			}
		}
	}

	private Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		if (drawable != null) {

			// DST_OVER puts black under each pixel the drawable paints, so even translucent parts
			// become opaque in the mask while unpainted areas stay transparent.
			drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.DST_OVER);

			Bitmap bitmap = null;

			try {
				bitmap = Bitmap.createBitmap(
						width,
						height,
						Bitmap.Config.ARGB_8888
						);

				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			} catch (Throwable e) {
				Log.e(true, TAG, "Caught Exception in drawableToBitmap", e);
				bitmap = null;
			}

			// Clearing the filter afterwards keeps the mask colouring out of normal background
			// draws.
			drawable.clearColorFilter();

			return bitmap;
		} else {
			return null;
		}
	}

	@SuppressLint("NewApi") private void drawOffscreenBitmap() {
		if (!mPerformBlur) {
			return;
		}

		if (getRS() == null) {
			mPerformBlur = false;
			Log.w(false, TAG, "RS null in drawOffscreenBitmap");
			return;
		}

		// The snapshot is taken only once; later pre-draw passes return here.
		if (mBitmap != null) {
			return;
		}

		int width = Math.round(mView.getWidth() * BITMAP_SCALE_FACTOR);
		int height = Math.round(mView.getHeight() * BITMAP_SCALE_FACTOR);

		// Clearing the low two bits rounds the width down to a multiple of four, e.g. 1083 becomes
		// 1080; widths under four become zero, hence the clamp below.
		width = width & (~3);

		width = Math.max(width, 1);
		height = Math.max(height, 1);

		mBitmap = Bitmap.createBitmap(
				width,
				height,
				Bitmap.Config.ARGB_8888
				);

		mAllocationBitmap = Allocation.createFromBitmap(sRS, mBitmap);
		Allocation.createSized(sRS, Element.U8_3(sRS), width * height);


		// Because of that rounding the x scale is slightly below one, e.g. 1080 / 1083, so the
		// whole view still maps onto the bitmap.
		mMatrixScale.setScale((float)width / mView.getWidth(), (float)height / mView.getHeight());
		mMatrixScale.invert(mMatrixScaleInv);

		// Discards saves left on the reused canvas before it is pointed at the new bitmap.
		mCanvas.restoreToCount(1);
		mCanvas.setBitmap(mBitmap);
		mCanvas.setMatrix(mMatrixScale);

		View rootViewPopup = mView.getRootView();
		// The root's layout params must be window params; subtracting the window offset and then
		// the view's offset within its root puts the area behind the view at the bitmap origin.
		WindowManager.LayoutParams params =
				(WindowManager.LayoutParams) rootViewPopup.getLayoutParams();
		int saveCount = mCanvas.save();
		mCanvas.translate(-params.x, -params.y);

		int x = ViewUtils.getRelativeLeftToViewRoot(mView);
		int y = ViewUtils.getRelativeTopToViewRoot(mView);

		mCanvas.translate(-x, -y);

		mCanvas.save();

		// The view must implement IBlurLayout; when it names a view behind the popup, that view's
		// root is painted instead of the popup's own.
		View viewBehindPopup = ((IBlurLayout)mView).getViewBehindPopup();
		if (viewBehindPopup != null) {
			rootViewPopup = viewBehindPopup.getRootView();
		}

		rootViewPopup.draw(mCanvas);

		mCanvas.restoreToCount(saveCount);

		applyBlur();
	}

	/**
	 * Always returns true so the frame still draws, and any exception from the snapshot is logged
	 * rather than thrown into the draw pass.
	 */
	private final ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

		@Override
		public boolean onPreDraw() {
			try {
				if (mView.getVisibility() == View.VISIBLE) {
					drawOffscreenBitmap();
				}
			} catch (Throwable e) {
				Log.e(true, TAG, "Caught Exception in onPreDraw", e);
			}

			return true;
		}
	};


	/**
	 * Edit mode, missing RenderScript or a radius of zero or less all turn blur off; otherwise the
	 * radius is stored and blur follows the config flag.
	 */
	public void setBlurRadius(float radius) {
		if (mView.isInEditMode()) {
			mPerformBlur = false;
			return;
		}

		if (getRS() == null) {
			mPerformBlur = false;
			Log.w(false, TAG, "RS null in setBlurRadius");
			return;
		}

		if (radius <= 0) {
			mPerformBlur = false;
			return;
		}

		mRadius = radius * BITMAP_SCALE_FACTOR;
		mPerformBlur = TeltevikPrivateConfig.getInstance().getUseBlurEffect();
	}
}
