/*
 * Shows a server-supplied payment URL as a QR code in a full-screen window overlay and waits for
 * RTVVerifier to confirm the order. showPayment reads the context and URL from the querier, then
 * builds and adds the overlay on the UI thread. The verifier's answer removes the overlay and is
 * passed to the caller's callback, again on the UI thread. createQRCode draws the code into a
 * bitmap framed by a white border.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

import java.util.Hashtable;

public final class RTVPayment {
	private static final String TAG = RTVPayment.class.getSimpleName();
	
	private final RTVGameApi gameApi;
	
	public RTVPayment(RTVGameApi gameApi) {
		this.gameApi=gameApi;
	}
		
	public void showPayment(final Querier querier, final Callback callback) {
		
		try {
			// The context must be an Activity; the cast for runOnUiThread throws otherwise, and
			// the catch below reports it.
			final Context context = querier.query("context");							
			
			final String weixinUrl=querier.query("com.seltatro.pay.weixin");			
			if (weixinUrl==null)
				callback.done(null, new RuntimeException("no weixin payment found"));
			else {	
				((Activity)context).runOnUiThread(new Runnable() {
						
					@Override
					public void run() {					
						LayoutInflater inflater = LayoutInflater.from(context);
						final View view = inflater.inflate(R.layout.payment_dialog, null);
						
						if (view!=null) {
							ImageView scancode = (ImageView) view.findViewById(R.id.scancode);
							// A null bitmap from createQRCode, for an empty URL or a failed
							// encode, leaves the image blank while the overlay is still added.
							scancode.setImageBitmap(RTVPayment.createQRCode(weixinUrl,320,320,20));
							
							final WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
							
							WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(); 
							wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;  		   
							wmParams.format = PixelFormat.RGBA_8888;
							// The overlay takes neither focus nor touches, so input still reaches
							// the activity beneath it.
							wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
							wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
							wmParams.gravity = Gravity.BOTTOM | Gravity.END;
							wmParams. width = WindowManager.LayoutParams.FILL_PARENT;
							wmParams. height = WindowManager.LayoutParams.FILL_PARENT;
							wm.addView(view, wmParams);			
							
							(new RTVVerifier(gameApi, false)).verify(querier,new Callback() {								
								@Override
								public <T> void done(T t, Exception e) {
									// The first answer, the order or an error, removes the overlay;
									// each answer then goes to the caller's callback.
									((Activity) context).runOnUiThread(new Runnable() {														
										@Override
										public void run() {
											// The parent check avoids a second removal, since
											// removing a view that is no longer attached throws.
											if (view.getParent()!=null)
												wm.removeView(view);
											callback.done(t, e);
										}
									});
								}
							});
						} else {
							callback.done(null, new RuntimeException("cannot inistialize view"));
						}
					}
				});
			}							
		} catch(Exception e) {
			callback.done(null, e);
		}				
	}

	/**
	 * Returns null for empty text or when encoding fails. border is a white frame on each side,
	 * and the margin hint of 0 makes it the only quiet zone.
	 */
	private static Bitmap createQRCode(String text,int width,int height,int border) {
		if (TextUtils.isEmpty(text))
			return null;
		try {
			Log.i(TAG,"create qrcode with width:"+width+" height:"+height+" border:"+border);
			Hashtable<EncodeHintType, Integer> hintlist = new Hashtable<EncodeHintType, Integer>();
			hintlist.put(EncodeHintType.MARGIN, 0);
			// Example: 320x320 with border 20 encodes a 280x280 matrix, drawn starting at
			// (20,20).
			BitMatrix matrix = (new QRCodeWriter()).encode(text, BarcodeFormat.QR_CODE, width-border*2, height-border*2, hintlist);
			// One int per pixel in row-major order at index row*width+col; 320x320 gives 102400
			// entries.
			int[] pixels = new int[width * height];
			
			// The border strip is painted white, and the rest is read from the matrix with the
			// border offset removed.
			for (int rownum = 0;rownum<height;rownum++)
				for (int colnum= 0; colnum<width;colnum++)
					if (rownum<border||colnum<border||rownum>=height-border||colnum>=width-border) 
						pixels[rownum*width+colnum]=Color.WHITE;
					else {
						// Example: with border 20, the pixel at column 30, row 25 reads matrix
						// cell x=10, y=5.
						boolean b=matrix.get(colnum-border, rownum-border);
						if (b)
							pixels[rownum*width+colnum] = Color.BLACK;
						else
							pixels[rownum*width+colnum] = Color.WHITE;
					}
			// ARGB_8888 keeps the opaque Color.BLACK and Color.WHITE values exactly as written.
			Bitmap bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);			
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;			
		} catch (WriterException e) {
			Log.e(TAG, "qrcode create failed",e);
		}
		return null;
	}
}
