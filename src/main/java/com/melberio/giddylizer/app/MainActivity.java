/*
 * Lets the user load a photo, place draggable stickers over it, and save the result as a JPEG in
 * the public Pictures folder, with an option to share it. A photo arrives either from the gallery
 * pick result or from an incoming ACTION_SEND intent. Both paths keep the full-size bitmap in
 * originalPhoto and show a copy scaled to fit the panel. Stickers are StickerView children added
 * to panel after the photo view, which is child 0. The save task maps each sticker's on-screen
 * position and size back to original-photo pixels and draws the stickers in panel order.
 * imageResultPath holds the last saved file and is cleared when a photo loads, a sticker is added
 * or a sticker is touched, so the next share saves again first.
 */
package com.melberio.giddylizer.app;

import ajq.ryhf.kwfss.nmfy;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.melberio.giddylizer.StickerData;
import com.melberio.giddylizer.adapter.IconAdapter;
import com.melberio.giddylizer.custom.StickerView;
import com.melberio.giddylizer.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import vk.fxoc.rcx.skyb.mrda.a;
import vk.fxoc.rcx.skyb.mrda.abd;

public class MainActivity extends Activity {

    /**
     * Request code passed to startActivityForResult for the gallery pick and checked again in
     * onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;

    private ImageButton addButton, photoButton, saveButton, shareButton;
    private FrameLayout panel;
    private ImageView photo;
    private Bitmap myBitmap;
    private Context context;
    private Activity activity;
    private TabHost mTabHost;
    /**
     * Drag state shared by every sticker's touch listener. _xDelta and _yDelta are the offsets
     * between the finger and the sticker's margins at ACTION_DOWN. tmpParamLeft and tmpParamTop
     * are the margins at ACTION_DOWN, used on ACTION_UP to tell a tap from a drag.
     */
    private int tmpParamLeft, tmpParamTop, _xDelta, _yDelta;
    private Bitmap stickerBitmap;
    /**
     * Full-resolution decoded photo; saving draws stickers onto this, not onto the scaled bitmap
     * shown on screen.
     */
    private Bitmap originalPhoto;
    /**
     * Running composite during one save. It is null until the first sticker is drawn and is reset
     * to null at the end of each save.
     */
    private Bitmap saveBitmap;
    /**
     * Absolute path of the last JPEG written; null means the current composite has not been saved,
     * so share must save first.
     */
    private String imageResultPath = null;
    /**
     * Set by the share button before saving, so that onPostExecute shares the new file once it
     * exists; cleared after sharing.
     */
    private boolean isShare = false;
    private boolean isClick = false;
    private ArrayList<StickerDetail> stickerDetails;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		a.g(this);
		abd.dy();
        setContentView(R.layout.activity_main);
        // Empties the app's cache directory on every launch.
        deleteCache(this);
        context = this;
        this.activity = MainActivity.this;
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.custom_titlebar);

        panel = findViewById(R.id.panel);
        addButton = findViewById(R.id.add_btn);
        photoButton = findViewById(R.id.photo_btn);
        saveButton = findViewById(R.id.save_btn);
        shareButton = findViewById(R.id.share_btn);
        photo = findViewById(R.id.image);

        // These buttons stay disabled until a photo loads, because saving reads the photo view's
        // drawable and originalPhoto.
        addButton.setEnabled(false);
        saveButton.setEnabled(false);
        shareButton.setEnabled(false);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Child 0 is the photo view, so more than 25 children means more than 24 stickers.
            	// The warning's button still opens the sticker grid.
            	if(panel.getChildCount() > 25){
            		new AlertDialog.Builder(context)
                    .setTitle("Warning!")
                    .setMessage("The app might crash if you add more stickers.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        	showStickerGridView();
                            dialog.cancel();
                        }
                    }).show();
            	}else{
            		showStickerGridView();
            	}
            	
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(
    					Intent.ACTION_PICK,
    					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    			startActivityForResult(i, RESULT_LOAD_IMAGE);
            	
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onClick(View v) {
            	// Runs the compose-and-write work off the main thread; the empty string argument
            	// is not read by doInBackground.
            	new save().execute("");
            }
        });

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the saved file when nothing has changed since the last save. Otherwise it
				// saves first, and the isShare flag makes the task share when it finishes.
				if (imageResultPath == null) {
					isShare = true;
					new save().execute("");
				} else {
					share();
				}
			}
		});

    	Intent intent = getIntent();
    	String action = intent.getAction();
    	String type = intent.getType();
		// For an ACTION_SEND with an image type, handleSendImage scales the image using
		// panel.getWidth() and getHeight(). Those are zero until the first layout pass, so the
		// call is posted 500 ms later on the main thread instead of running inside onCreate.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
		    if (type.startsWith("image/")) {
		    	Log.d("myTag", "share from another app");
		    	 Handler handler = new Handler();

		    	    handler.postDelayed(new Runnable() {
		    	        @Override
		    	        public void run() {
		    	        	handleSendImage(intent);
		    	        }
		    	    }, 500);
		        
		    }
		}
		
		nmfy.init(this);
    }

	
	/**
	 * Builds a dialog with two tabs, tab 0 for the original set and tab 1 for the melberio set.
	 * Tapping a grid item adds one sticker and dismisses the dialog.
	 */
	private void showStickerGridView() {
		final Dialog d = new Dialog(context);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.sticker_dialog);
		
		View styleOriginalTab = LayoutInflater.from(this).inflate(R.layout.apptheme_tab_indicator_holo, null);
		TextView styleOriginalTabText = styleOriginalTab.findViewById(android.R.id.title);
		styleOriginalTabText.setText("original");
		
		View styleMelberioTab = LayoutInflater.from(this).inflate(R.layout.apptheme_tab_indicator_holo, null);
		TextView styleMelberioTabText = styleMelberioTab.findViewById(android.R.id.title);
		styleMelberioTabText.setText("melberio");
		
		mTabHost = d.findViewById(R.id.tabHost);
		mTabHost.setup();
		mTabHost.addTab(mTabHost.newTabSpec("tab_test1").setIndicator(styleOriginalTab).setContent(R.id.tab1));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test2").setIndicator(styleMelberioTab).setContent(R.id.tab2));
		mTabHost.setCurrentTab(0);
		
		GridView gridView = d.findViewById(R.id.gridViewIcon);
		gridView.setAdapter(new IconAdapter(activity, 0));
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				// With a max heap of at least HEAP_64_MB the on-screen sticker uses the thumbnail
				// resource, otherwise the hires one. Either way the save decodes the hires
				// resource from the tag index, so only the preview differs.
				if (StickerData.getMaxMem() >= StickerData.HEAP_64_MB) {
					addSticker(StickerData.thumbnail_original[i], i);
				} else {
					addSticker(StickerData.hires_original[i], i);
				}
				d.dismiss();
			}
		});
		
		GridView gridView2 = d.findViewById(R.id.gridViewIcon2);
		gridView2.setAdapter(new IconAdapter(activity, 1));
		gridView2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long l) {

				int n = StickerData.hires_original.length + i; // ชี้ตำแหน่งตัวที่
																// > hires_original
				
		
				if (StickerData.getMaxMem() >= StickerData.HEAP_64_MB) {
					addSticker(StickerData.thumbnail_melberio[i], n);
				} else {
					addSticker(StickerData.hires_melberio[i], n);
				}
				d.dismiss();
			}
		});

		d.show();

	}

	/**
	 * Creates a StickerView showing res and tags it with index, which the save task uses to find
	 * the hires resource. Attaches a drag and tap listener and appends the view to panel, so it
	 * draws above the photo and above earlier stickers.
	 */
	public void addSticker(final int res, int index) {

		final StickerView newSticker = new StickerView(context);
		newSticker.setImageResource(res);
		newSticker.setTag(index);

		// Every sticker starts as an 80 by 80 square sized through util.dipToPx.
		final LayoutParams params = new LayoutParams(util.dipToPx(context, 80), util.dipToPx(context, 80));

		newSticker.setLayoutParams(params); 
		newSticker.setOnTouchListener(new View.OnTouchListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen coordinates keep the offsets stable while the view under the finger
				// moves.
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();

				Log.d("touch", X + " " + Y);
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v
						.getLayoutParams();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:
					// Example: a touch at raw x 300 on a sticker with leftMargin 120 gives _xDelta
					// 180; moving the finger to 350 then sets leftMargin to 170.
					_xDelta = X - layoutParams.leftMargin;
					_yDelta = Y - layoutParams.topMargin;
					// Here params is the outer LayoutParams object that was set on this sticker,
					// so these read its margins at the moment of touch.
					tmpParamLeft = params.leftMargin;
					tmpParamTop = params.topMargin;
					isClick = true;
					// Touching any sticker clears the saved path, since a drag may change the
					// composite.
					imageResultPath = null;
					break;
				case MotionEvent.ACTION_UP:
					// a release without real movement counts as a click
					if (Math.abs(tmpParamLeft - params.leftMargin) < util.dipToPx(context, 2)
							&& Math.abs(tmpParamTop - params.topMargin) < util.dipToPx(context, 2)) {
						Log.d("OnClick", "Click");
						// A tap toggles the sticker's own buttons; both movement thresholds are 2
						// dp.
						if (newSticker.isButtonShow()) {
							newSticker.hideButton();

						} else {
							newSticker.showButton();
						}

					}

					break;
				case MotionEvent.ACTION_MOVE:
					isClick = false;
					// This local params shadows the outer one but names the same sticker's layout
					// params, so the margins changed here are the ones compared on ACTION_UP.
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v
							.getLayoutParams();

					Log.d("mytouch", params.leftMargin + " " + params.topMargin + " " + (X - _xDelta) + " "+ (Y - _yDelta) + " ");
					params.leftMargin = X - _xDelta;
					params.topMargin = Y - _yDelta;
					
					// keep the sticker inside the photo bounds
					if(params.leftMargin < photo.getX()){
						params.leftMargin = (int) photo.getX();
					}
					if(params.topMargin < photo.getY()){
						params.topMargin = (int) photo.getY();
					}
					// The right and bottom clamps run after the left and top ones, so they win
					// when both apply. Example: photo x 0, width 1080, sticker width 240 and
					// leftMargin 900 give 1140 > 1080, so leftMargin becomes 840.
					if(params.leftMargin+newSticker.getWidth() > photo.getX()+photo.getWidth()){
						params.leftMargin = (int) photo.getX() + photo.getWidth() - newSticker.getWidth() ;
					}
					if(params.topMargin+newSticker.getHeight() > photo.getY()+photo.getHeight()){
						params.topMargin = (int) photo.getY() + photo.getHeight() - newSticker.getHeight() ;
					}
					
					// Setting the layout params again requests a new layout, so the moved margins
					// take effect on screen.
					v.setLayoutParams(params);
					break;
				}
				// Consuming every event keeps the later MOVE and UP events coming to this
				// listener.
				return true;

			}
		});
		// A new sticker also makes the saved file stale, so the next share saves again.
		imageResultPath = null;
		// Appended after the photo view, so each sticker has a child index of 1 or more, which is
		// where the save loop starts.
		panel.addView(newSticker);
	}

	/**
	 * Returns a new bitmap with bmp1's size and config. bmp1 is drawn at the origin and bmp2 at
	 * (left, top); any part of bmp2 outside the bounds is clipped. Neither input is modified.
	 */
	public static Bitmap getBitmapOverlay(Bitmap bmp1, Bitmap bmp2, int left, int top) {

		 Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	        Canvas canvas = new Canvas(bmOverlay);
	        canvas.drawBitmap(bmp1, 0, 0, null);
	        canvas.drawBitmap(bmp2, left, top, null);

	        return bmOverlay;
	   
	}
	
	

    /**
     * Writes the bitmap as a JPEG at quality 80 to Pictures/Giddy, named from the current time in
     * milliseconds. It then registers the file with the media store through insertImage and a
     * media scan. imageResultPath is set only when every step succeeds; on IOException the error
     * is logged and the path keeps its earlier value.
     */
    public void saveImageToGallery(Context context,Bitmap bitmap) {
        try {
        	               
        	File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);  		  		
            File dir = new File(path,"Giddy");
            dir.mkdirs();
            File file = new File(dir, "giddy_"+Calendar.getInstance().getTime().getTime() + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
                  
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);

            fos.flush();
            fos.close();
            MediaStore.Images.Media.insertImage(context.getContentResolver(),file.getAbsolutePath(), file.getName(), file.getName());
			MediaScannerConnection.scanFile(context,
					new String[] { file.toString() }, null, null);
            Log.e("myTag", file.getAbsolutePath() + " " + file.getName());
            
            imageResultPath = file.getAbsolutePath();
        } catch (IOException e) {
            Log.e("myTag", e.getMessage(), e);
        }        
    }
	
	
	/**
	 * Called in this order: onPreExecute shows a progress dialog, doInBackground builds the
	 * composite and writes it, and onPostExecute dismisses the dialog and shares if isShare was
	 * set.
	 */
	private class save extends AsyncTask<String, Void, String> {
		ProgressDialog ringProgressDialog;

		@Override
		protected void onPreExecute() {
			ringProgressDialog = ProgressDialog.show(MainActivity.this, null,
					"Saving...", true);
			ringProgressDialog.setCancelable(true);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected String doInBackground(String... param) {
			// myBitmap is the scaled bitmap shown on screen; its size against originalPhoto gives
			// the display-to-original scale.
			myBitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
			// Starts at 1 to skip the photo view; later children are drawn over earlier ones,
			// matching the stacking on screen.
			for (int i = 1; i < panel.getChildCount(); i++) {
				ImageView currentSticker = ((StickerView) panel.getChildAt(i)).getPhoto();
				StickerView stickerView = (StickerView) panel.getChildAt(i);

				FrameLayout.LayoutParams stickerParams = (LayoutParams) stickerView
						.getLayoutParams();
				FrameLayout.LayoutParams imageParams = (LayoutParams) photo
						.getLayoutParams();
				LinearLayout outPanel = findViewById(R.id.panelout);

				int th = (outPanel.getHeight() - myBitmap.getHeight()) / 2;
				float bitMapscale = myBitmap.getWidth() / photo.getWidth();

				// scale from the displayed bitmap to the original photo
				float scale;
				// The choice uses the photo view's shape, not the bitmap's. Example: a 4000x3000
				// original shown at 1080x810 in a wide view gives scale 4000/1080 ≈ 3.70.
				if (photo.getWidth() >= photo.getHeight()) {
					scale = (float) originalPhoto.getWidth()
							/ (float) myBitmap.getWidth();
				} else {
					scale = (float) originalPhoto.getHeight()
							/ (float) myBitmap.getHeight();
				}
				// Margins are measured from the photo view's position, then scaled. With scale
				// 3.70, a sticker 100 px right of photo.getX() lands at x 370 in the original.
				int leftMargin = (int) Math.abs(Math.abs(stickerParams.leftMargin-photo.getX())*scale);
				
				int topMargin = (int) Math.abs(Math.abs(stickerParams.topMargin-photo.getY())*scale);

				// The sticker's on-screen inner image size is scaled the same way, so it covers
				// the same fraction of the saved photo.
				int w = Math.round((currentSticker.getWidth() ) * scale);
				int h = Math.round((currentSticker.getHeight() ) * scale);

				Log.d("sticker no."+0, stickerView.getTag().toString());
				Log.d("myScale", " w "+w + "  h "+h);
				
				// The tag holds one index across both sticker sets. Values below
				// hires_original.length select from the original set. Larger values are offset by
				// that length into the melberio set. For example, with 20 original stickers, melberio
				// item 3 is tagged 23, and subtracting 20 gives 3 back.
				int index = Integer.parseInt(stickerView.getTag().toString());
				
				if(index < StickerData.hires_original.length){
					stickerBitmap = BitmapFactory.decodeResource(context.getResources(), StickerData.hires_original[index]);
				}else{
					index -= StickerData.hires_original.length;
					stickerBitmap = BitmapFactory.decodeResource(context.getResources(), StickerData.hires_melberio[index]);
				}
					
				stickerBitmap = Bitmap.createScaledBitmap(stickerBitmap, w, h,
						false);

				int newLeft = leftMargin;
				int newTop = topMargin;
				// Rotating through createBitmap with a matrix yields a bitmap sized to the rotated
				// bounding box. Shifting left and top by half the growth keeps the sticker's
				// centre in place. Example: w = h = 100 at 45° gives w2 = h2 = 141, so both shift
				// by (141 - 100) / 2 = 20.
				if (stickerView.getRotation() != 0) {
					float theta = stickerView.getRotation()%360;
					double theta2 = Math.toRadians(theta);
					double sin = Math.abs(Math.sin(theta2));
					double cos = Math.abs(Math.cos(theta2));

					// bounding box of the rotated sticker
					int w2 = (int) Math.round(w * cos + h * sin);
					int h2 = (int) Math.round(w * sin + h * cos);

					Matrix matrix = new Matrix();
					matrix.setRotate(theta);
					stickerBitmap  = Bitmap.createScaledBitmap(stickerBitmap, w, h, false);
					stickerBitmap = Bitmap.createBitmap(stickerBitmap, 0, 0, w, h, matrix,
							true);
					newLeft = leftMargin - Math.abs((w2-w)/2);
					newTop = topMargin - Math.abs((h2-h)/2);
					
				}

				Log.d("myScale", newLeft + " "+ newTop + " "+ leftMargin + " "+ topMargin);
				
				// The first sticker is drawn on originalPhoto and later ones on the running
				// composite. getBitmapOverlay returns a new bitmap each time, leaving
				// originalPhoto as it was.
				if (saveBitmap == null) {
					saveBitmap = getBitmapOverlay(originalPhoto,
							stickerBitmap, newLeft , newTop );
				} else {
					saveBitmap = getBitmapOverlay(saveBitmap, stickerBitmap,
							newLeft, newTop);
				}

			}
			// With no stickers saveBitmap is still null, so the original photo is written
			// unchanged.
			if (saveBitmap != null) {
				saveImageToGallery(context, saveBitmap);
			} else {
				saveImageToGallery(context, originalPhoto);
			}
			
			// Reset so the next save starts again from originalPhoto.
			saveBitmap = null;
			return "Saving...";
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected void onPostExecute(String test) {
			ringProgressDialog.dismiss();
			if (isShare) {
				share();
				isShare = false;
			}
		}

		protected void onProgressUpdate(Void... test) {
		}
	}

	public void share() {

		if (imageResultPath != null) {

			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("image/jpeg");

			i.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + imageResultPath));
			startActivity(Intent.createChooser(i, "Share Image"));
		} else {
			Toast.makeText(context, "Please select photo",Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * Loads an image from the EXTRA_STREAM URI with the same steps as the gallery result: keep the
     * full-size bitmap, show a scaled copy, reset the saved path, enable the buttons and remove
     * every sticker.
     */
    void handleSendImage(Intent intent) {
    	Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    	if (imageUri != null) {
    	    // update the preview image in the layout
			try {
				InputStream is = getContentResolver().openInputStream(imageUri);
				Bitmap bp = BitmapFactory.decodeStream(is);
				is.close();
				// decodeStream returns null for data it cannot decode; throwing here sends that
				// case to the same "Cannot open photo" toast.
				if (bp == null) throw new IOException("Cannot decode " + imageUri);
				originalPhoto = bp;

				// Wide images fit the panel width, tall ones the panel height. Example: 4000x3000
				// with panel width 1080 gives 1080 x (3000*1080/4000) = 1080x810. Multiplying
				// before dividing keeps integer precision.
				if (bp.getWidth() >= bp.getHeight()) {
					int tmpWidth = panel.getWidth();
					bp = Bitmap.createScaledBitmap(bp, tmpWidth, bp.getHeight() * tmpWidth
							/ bp.getWidth(), false);
				} else {
					int tmpHeight = panel.getHeight();
					bp = Bitmap.createScaledBitmap(bp, bp.getWidth() * tmpHeight
							/ bp.getHeight(), tmpHeight, false);
				}
				photo.setImageBitmap(bp);
				imageResultPath = null;
				addButton.setEnabled(true);
				saveButton.setEnabled(true);
				shareButton.setEnabled(true);
				int count = panel.getChildCount();
				if (count > 1) {
					// Removing from the end keeps the remaining indices valid and stops at 1, so
					// the photo view at child 0 stays.
					for (int i=count-1; i>=1; i--) {
						panel.removeViewAt(i);
						Log.d("myTab", "remove at " + i + " from "+ panel.getChildCount());
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(context, "Cannot open photo", Toast.LENGTH_SHORT).show();
			}
	    }
    	
    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
					&& null != data) {
				// Get the Image from data
				Uri selectedImage = data.getData();
				Bitmap bp = null;
			
				// URIs with this authority prefix are read as a stream through the content
				// resolver. Other URIs are resolved to a file path via the DATA column and decoded
				// from that file.
				if(selectedImage.toString().startsWith("content://com.google.android.apps.photos.content")){
					
					InputStream is =  getContentResolver().openInputStream(Uri.parse(selectedImage.toString()));
					bp = BitmapFactory.decodeStream(is);
					is.close();
					
				}else{
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// Get the cursor
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					// Move to first row
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String imgDecodableString = cursor.getString(columnIndex);
					cursor.close();
					bp = BitmapFactory.decodeFile(imgDecodableString);
				}
				if (bp == null) throw new IOException("Cannot decode " + selectedImage);

				originalPhoto = bp;

				if (bp.getWidth() >= bp.getHeight()) {
					int tmpWidth = panel.getWidth();
					bp = Bitmap.createScaledBitmap(bp, tmpWidth, bp.getHeight() * tmpWidth
							/ bp.getWidth(), false);
				} else {
					int tmpHeight = panel.getHeight();
					bp = Bitmap.createScaledBitmap(bp, bp.getWidth() * tmpHeight
							/ bp.getHeight(), tmpHeight, false);
				}
				
				photo.setImageBitmap(bp);
				imageResultPath = null;
				addButton.setEnabled(true);
				saveButton.setEnabled(true);
				shareButton.setEnabled(true);
				int count = panel.getChildCount();
				if (count > 1) {
					for (int i=count-1; i>=1; i--) {
						panel.removeViewAt(i);
						Log.d("myTab", "remove at " + i + " from "+ panel.getChildCount());
					}
				}

			}
		} catch (Exception e) {
			// Any exception in this path, not only IOException, ends in the same "Cannot open
			// photo" toast.
			e.printStackTrace();
			Toast.makeText(context, "Cannot open photo", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Plain holder for a sticker's index, size and top-left position.
	 */
	private class StickerDetail {
		public int index;
		public int w;
		public int h;
		public int left;
		public int top;
		
		private StickerDetail(int index, int w, int h, int left, int top) {
			this.index = index;
			this.w = w;
			this.h = h;
			this.left = left;
			this.top = top;
		}
		
	};
	
    /**
     * Recursively deletes the app cache directory, ignoring any exception that occurs.
     */
    public static void deleteCache(Context context) {
        try {
   	
        	File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {}
    }

    /**
     * Deletes depth first, children before their directory, and a plain file is deleted directly.
     * It stops at the first child that fails and returns false; it returns true only if
     * everything, including dir itself, was removed.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
    
    
}
