/*
 * Binds a roster of camera events to list rows, and turns a row click into either opening the
 * player or the cloud-archive promo screen. getView fills each recycled or newly inflated row from
 * the event and from its server and camera, which it looks up through the application. A row whose
 * preview bitmap is in the memory cache shows it at once; other rows are queued on a
 * PreviewRequester along with the visible range. The requester reports back through the
 * IPreviewLoadingListener callbacks, and each one is posted to mHandler, which finds the row still
 * showing that event before changing it. The image view's tag holds a CameraBinaryPreview carrying
 * rotation and later the bitmap, which a click turns into JPEG bytes for the next screen.
 */
package com.zentarix.client.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.PreviewLoader.IPreviewLoadingListener;
import com.zentarix.client.PreviewLoader.ImageLoader;
import com.zentarix.client.PreviewLoader.PreviewRequester;
import com.zentarix.client.PreviewLoader.SimpleImageLoadListener;
import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.CameraEvent;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.TemperatureScale;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

import ru.obratec.camera.R;

public class AllEventsListAdapter extends BaseAdapter implements IPreviewLoadingListener {
	private final Logger mLog = Logger.getLogger(AllEventsListAdapter.class);
	
	static int totalGetViews = 0;
	static int restoredGetViews = 0;
	Bitmap mStub;
	
	ObjectsRoster<CameraEvent> mData;
	private LayoutInflater mInflater = null;
	AllEventsListController mActivity;
	private PreviewRequester mPreviewRequester;
	private ImageLoader mImageLoader;
	private final ListView mListView;
			
	/**
	 * The ImageLoader is a shared instance obtained for this activity; the PreviewRequester gets
	 * this adapter as its listener, so load results come back through the callbacks below.
	 */
	public AllEventsListAdapter(AllEventsListController activity, ListView listView) {
		mListView = listView;
		mActivity = activity;
		mData = new ObjectsRoster<CameraEvent>();
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mImageLoader = ImageLoader.getInstance(mActivity);
		mImageLoader.setTrackingActivity(mActivity);		
		mPreviewRequester = new PreviewRequester(this, mImageLoader);
	}	
	
	/**
	 * Bound to the thread that constructs the adapter; updateItem posts every row change here, so
	 * the load callbacks touch views only on that thread's looper.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Halts the requester so queued preview loads stop while the screen is paused.
	 */
	public void onActivityPaused() {
		if(mPreviewRequester!=null)
			mPreviewRequester.stop();
	}	
	
	public void clearData() {
		mData.objectClearAll();
	}
		
	/**
	 * The roster is changed here without notifyDataSetChanged, so the list redraws only when the
	 * caller triggers it.
	 */
	public void addData(ObjectsRoster<CameraEvent> data, boolean toTop) {
		mData.objectAddList(data, toTop);
	}

	@Override
	public int getCount() {		
		return mData.objectCount();
	}

	/**
	 * getCount and getView index mData directly by list position; getItem and getItemId return
	 * that position rather than the event.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
		
	/**
	 * vs must be non-null. The event's camera id is parsed as an integer for the lookup, and a
	 * non-numeric id falls back to the server's first camera; findCameraById may still return
	 * null, which callers check.
	 */
	VideoCamera getVideoCamera(VideoServer vs, CameraEvent event) {		
		VideoCamera vc;
		mLog.debug("calling findCameraById for cid: "+event.cameraId());		
		try {
			vc = vs.findCameraById(Integer.parseInt(event.cameraId()));
		} catch (NumberFormatException e) {
			mLog.debug("exception getting cameraId from event "+e+"; using first camera");
			vc = vs.objectAt(0);
		}
		return vc;
	}
		
	/**
	 * If the row image's tag holds a bitmap, it is replaced with JPEG bytes at quality 80 and the
	 * bitmap is dropped, so the object handed to the next screen carries bytes. Returns the tag
	 * object, or null when the row has no image or no tag; afterwards the row's preview no longer
	 * holds a bitmap.
	 */
	private CameraBinaryPreview extractPreview(View itemView) {
		CameraBinaryPreview preview = null;
		ImageView img = (ImageView)((LinearLayout)itemView).findViewById(R.id.imgImage);
		if(img!=null) {			
			preview = (CameraBinaryPreview)img.getTag();
			if(preview!=null) {
				Bitmap bmp = preview.bitmap();
				if(bmp!=null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.toByteArray();
					preview.setBinary(bos.toByteArray());
					preview.resetBitmap();
				} else {
					mLog.debug("bitmap of preview == null");
				}
			} else {
				mLog.debug("preview == null: "+(preview==null));
			}
		}
		return preview;
	}
	
	/**
	 * The resolved camera's id is used when there is one, otherwise the raw id string from the
	 * event; openLive sends time 0 instead of the event time, and the only call in this class
	 * passes false.
	 */
	private void playEvent(VideoCamera vc, View v, CameraEvent e, boolean openLive) {				
		String cameraId;
		if(vc!=null)
			cameraId = vc.id().toString();
		else
			cameraId = e.cameraId();
		
		mActivity.openPlayerScreen(e.serverId(), cameraId, openLive ? 0 : e.time(), extractPreview(v));		
	}

	/**
	 * Opens the player when the server has a local archive or the camera has a remote one;
	 * otherwise opens the cloud archive promo screen. An event whose server or camera is not known
	 * goes to openPlayerScreen, which offers a roster refresh.
	 */
	View.OnClickListener mOnItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View itemView) {
			// getView set the tag to the row's current event, so this reads the event the row
			// shows now, even after recycling.
			CameraEvent event = (CameraEvent) itemView.getTag();
			boolean hasRemoteArchive = false, hasLocalArchive = false;
			
			VideoServer videoServer = ZentaRixApplication.getServer(event.serverId());
			VideoCamera tempVc = null;
			if (videoServer != null) {
				hasLocalArchive = videoServer.hasLocalArchive();
				// The camera is looked up only when the server lists cameras; with an empty or
				// unknown server tempVc stays null and the click takes the player path.
				if (videoServer.objectCount() >= 1) {
					try {
						tempVc = videoServer.findCameraById(Integer.parseInt(event.cameraId()));
					}catch (NumberFormatException e) {
						mLog.debug("no cameraId in event; using first camera");
						tempVc = videoServer.objectAt(0);
					}
					if (tempVc != null)
						hasRemoteArchive = tempVc.hasRemoteArchive();
				}
			}
			
			final VideoCamera videoCamera = tempVc;
			// The promo screen is chosen only when a camera was resolved and neither archive
			// exists.
			if (videoCamera != null && !hasRemoteArchive && !hasLocalArchive) {
				// no archive available: show the cloud archive promo screen
				Intent intent = new Intent(mActivity, CloudArchivePromoController.class);
				// videoServer is non-null here because tempVc can only be set inside the
				// videoServer check.
				intent.putExtra("SERVER_ID_KEY", videoServer.id());
				intent.putExtra("CAMERA_ID_KEY", videoCamera.id());
				intent.putExtra("EVENT_KEY", event);
				intent.putExtra("PREVIEW_KEY", extractPreview(itemView));
				mActivity.startActivity(intent);
			} else {
				playEvent(videoCamera, itemView, event, false);
			}
		}
	}; 
		
	/**
	 * Returns the camera's full name when the server has cameras and one was resolved, otherwise
	 * the server name; the result is null only when vs is null. The event argument is not read.
	 */
	String getCameraName(VideoServer vs, VideoCamera vc, CameraEvent event) {		
		String result = null;		
		if(vs!=null) {
			if(vs.objectCount()>0) {
				if(vc!=null)  {
					result = vc.fullName(vs);
					mLog.debug("findCameraById result: "+result);
				} else {
					result = vs.name();
					mLog.debug("findCameraById result is null");
				}
			} else {
				result = vs.name();
				mLog.debug("not calling findCameraById result, using server name");
			}
		}
		
		return result;
	}

	/**
	 * vs must be non-null. Returns the camera's rotation, or 0 when no camera was found or the
	 * server rotates on its own side; for example, a camera rotation of 90 on a server where
	 * rotatesItself is true gives 0.
	 */
	private int getRotation(VideoServer vs, CameraEvent event) {
		VideoCamera vc = getVideoCamera(vs, event);
		return (vc!=null) && (!vs.rotatesItself()) ? vc.rotation() : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is reused when the list supplies it, so every field below is set on each
		// path to overwrite what the previous event left.
		CameraEvent event = mData.objectAt(position);
						
		LinearLayout itemView;
		if(convertView!=null) {
			itemView = (LinearLayout) convertView;
		} else {
			itemView = (LinearLayout)mInflater.inflate(R.layout.event_item, null);			
		}
		
		// Clicks and isTagEqualsEvent read this tag back to identify the event the row shows.
		itemView.setTag(event);

		// Type 4 events, shown with the temperature indicator, are not clickable and get a
		// transparent background instead of the selector.
		boolean isTemperatureEvent = event.type() == 4;
		itemView.setOnClickListener(isTemperatureEvent ? null : mOnItemClick);
		itemView.setBackgroundResource(isTemperatureEvent ? android.R.color.transparent : R.drawable.sel_item_bckgr);

		VideoServer vs = ZentaRixApplication.getServer(event.serverId());
		
		if(vs!=null) {
			VideoCamera vc = getVideoCamera(vs, event);
			String camera = getCameraName(vs, vc, event);

			TextView cn = (TextView)itemView.findViewById(R.id.txtCamera);
			
			if(mActivity.forOneCamera()) {
				cn.setVisibility(View.GONE);
			} else {
				cn.setText(camera);
				cn.setTypeface(Typefaces.getRobotoRegular(mActivity));
				mLog.debug("AllEvents: setting camera text: "+camera);
			}
			
			TextView cst = (TextView)itemView.findViewById(R.id.txtEvent);
			TextView eventExt = (TextView)itemView.findViewById(R.id.txtEventExt);
			// Temperature rows keep the event name on one line and show the Celsius reading in the
			// extra field; other rows hide that field.
			cst.setSingleLine(isTemperatureEvent);
			if (isTemperatureEvent) {
				eventExt.setVisibility(View.VISIBLE);
				eventExt.setTypeface(Typefaces.getRobotoMedium(mActivity));
				eventExt.setText(TemperatureScale.getCelsiusTemperatureString(mActivity, event.temperature()));
			}
			else
				eventExt.setVisibility(View.GONE);
			cst.setText(event.name(mActivity));
			cst.setTypeface(Typefaces.getRobotoMedium(mActivity));

			TextView dateText = (TextView)itemView.findViewById(R.id.txtDateTime);
			Date eventDate = new Date(event.time());
			String time = Utils.smartTimeString(mActivity, eventDate);
			String date = Utils.smartDateString(mActivity, eventDate);
			// Shown as time, then date, joined with a comma.
			dateText.setText(time+", "+date);
			dateText.setTypeface(Typefaces.getRobotoRegular(mActivity));
						
			// Every indicator is hidden first because a recycled row may still show another type's
			// icon; then only the one for this event type is shown, and none for types outside 0
			// to 4.
			List<ImageView> indicators = indicators(itemView);
			for(ImageView iv : indicators) {
				if(iv!=null) {
					iv.setVisibility(View.GONE);	
				}
			}			
			ImageView iv = indicatorForCameraEvent(event, itemView);
			if(iv!=null) {
				iv.setVisibility(View.VISIBLE);		
			}
			
			// The image starts hidden and gets a fresh preview tag that carries only the rotation;
			// the cache path, load callbacks and clicks later read this tag.
			ImageView img = findImage(itemView);
			img.setVisibility(View.GONE);
			CameraBinaryPreview preview = new CameraBinaryPreview((byte[]) null);			
			
			int rotation = getRotation(vs, event);	
			
			if(rotation!=0) {
				preview.setRotation(rotation);
			}
			
			img.setTag(preview);
			
			View placeholder = findPlaceholder(itemView);
			placeholder.setVisibility(View.GONE);
			
			// Only events with a non-empty image URL get a preview.
			if(event.imageUrl()!=null && !event.imageUrl().equals("")) {
				Bitmap cached = mImageLoader.getImageFromMemCache(event);

				// A memory-cache hit is shown synchronously and rotated from the tag just set; a
				// miss goes to the requester.
				if(cached!=null) {
					img.setScaleType(ImageView.ScaleType.CENTER_CROP);
					img.setImageBitmap(cached);
					img.setVisibility(View.VISIBLE);
					updatePreviewAngleFromTag(img);
					mLog.debug("getView from cache; position="+position);
				} else {					
					// A positive last position is extended by one, so the range reaches one row
					// past the visible end; for example, visible rows 3 to 8 pass first 3 and last
					// 9. A value of 0 or below is passed unchanged.
					int last = mListView.getLastVisiblePosition();
					if(last>0)
						++last;					
					mPreviewRequester.requestImage(event, position, mListView.getFirstVisiblePosition(), last);					
					mLog.debug("getView preview requested; position="+position);
				}
			} else {
				mLog.debug("getView preview doesn't exist; position="+position);				
			}
		} else {
			// No server: clear what a recycled row may still show.
			((TextView)itemView.findViewById(R.id.txtCamera)).setText("");
			((TextView)itemView.findViewById(R.id.txtEvent)).setText("");
			itemView.findViewById(R.id.txtEventExt).setVisibility(View.GONE);
			((TextView)itemView.findViewById(R.id.txtDateTime)).setText("");
			for(ImageView indicator : indicators(itemView)) {
				if(indicator!=null)
					indicator.setVisibility(View.GONE);
			}
			ImageView img = findImage(itemView);
			img.setVisibility(View.GONE);
			img.setTag(new CameraBinaryPreview((byte[]) null));
			findPlaceholder(itemView).setVisibility(View.GONE);
		}
		
		++mGetViewCalls;
		// mAllViews weakly keys every row view handed out, and together with mGetViewCalls it
		// feeds only the debug count; access is synchronized because WeakHashMap is not
		// thread-safe.
		synchronized(mAllViews) {
			mAllViews.put(itemView, null);
			mLog.debug("View objects: "+mAllViews.size()+"/"+mGetViewCalls);
		}
		
		return itemView;
	}

	private WeakHashMap<View, Object> mAllViews = new WeakHashMap<View, Object>();
	private int mGetViewCalls = 0;
	
	private ImageView findImage(View itemView) {
		return (ImageView)itemView.findViewById(R.id.imgImage);		
	}
	
	private View findPlaceholder(View itemView) {
		return (ImageView)itemView.findViewById(R.id.imgPlaceholder);		
	}
		
	/**
	 * The list may hold nulls if the layout lacks an id, which is why callers skip null entries.
	 */
	private List<ImageView> indicators(LinearLayout l) {
		List<ImageView> result = new ArrayList<ImageView>();
		result.add((ImageView)l.findViewById(R.id.imgIndicatorMotion));
		result.add((ImageView)l.findViewById(R.id.imgIndicatorCameraNetworkOn));
		result.add((ImageView)l.findViewById(R.id.imgIndicatorCameraNetworkOff));
		result.add((ImageView)l.findViewById(R.id.imgIndicatorSound));
		result.add((ImageView)l.findViewById(R.id.imgIndicatorTemperature));
		return result;
	}
	
	/**
	 * Event types 0 to 4 map to the motion, camera network on, camera network off, sound and
	 * temperature indicators; any other type returns null.
	 */
	private ImageView indicatorForCameraEvent(CameraEvent event, LinearLayout l) {
		ImageView i = null;
		
		if(event.type()==0) {
			i = (ImageView)l.findViewById(R.id.imgIndicatorMotion);
		} else if(event.type()==1) {
			i = (ImageView)l.findViewById(R.id.imgIndicatorCameraNetworkOn);
		} else if(event.type()==2) {
			i = (ImageView)l.findViewById(R.id.imgIndicatorCameraNetworkOff);
		} else if(event.type()==3) {
			i = (ImageView)l.findViewById(R.id.imgIndicatorSound);
		} else if(event.type()==4) {
			i = (ImageView)l.findViewById(R.id.imgIndicatorTemperature);
		}
		return i;
	}
	
	/**
	 * Matching uses the hash code only, so distinct events with equal hash codes count as a match;
	 * a null view or a view with no tag gives false.
	 */
	public static boolean isTagEqualsEvent(View view, int eventHashCode) {
		boolean result = false;
		
		if(view!=null) {
			CameraEvent event = (CameraEvent)view.getTag();
			if ((event != null) && (event.hashCode() == eventHashCode))
				result = true;
			else
				result = false;
		}
		
		return result;
	}
	
	/**
	 * First tries the row at the given position; if that row now shows another event, for example
	 * after scrolling, it searches by hash code instead. May return null when the event is no
	 * longer on screen.
	 */
	private View findView(int position, int eventHashCode) {
		View result;
		result = mActivity.getListView(position);
		if(!isTagEqualsEvent(result, eventHashCode)) {
			result = mActivity.findListView(eventHashCode);
		}		
		return result;
	}
	
	/**
	 * The row lookup happens when the runnable runs, not when the load finished; if no row matches
	 * at that point, the update is dropped and only logged.
	 */
	public void updateItem(final IViewUpdater updater, final SimpleImageLoadListener simpleImageLoadListener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				View itemView = findView(simpleImageLoadListener.position(), simpleImageLoadListener.event().hashCode());
				if (itemView != null)
					updater.updateView(itemView);
				else
					mLog.debug("update image, position="+simpleImageLoadListener.position());
			}
		});				
	}	
	
	@Override
	public void onPreviewLoadDone(final Bitmap preview, final SimpleImageLoadListener simpleImageLoadListener) {
		updateItem(new IViewUpdater() {			
			@Override
			public void updateView(View itemView) {
				findPlaceholder(itemView).setVisibility(View.GONE);
				
				ImageView img = findImage(itemView);					
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				img.setImageBitmap(preview);
				img.setVisibility(View.VISIBLE);					
				
				mLog.debug("onPreviewLoadDone and rotation, position="+simpleImageLoadListener.position());
			}
		}, simpleImageLoadListener);		
	}

	@Override
	public void onPreviewLoadStarted(final SimpleImageLoadListener simpleImageLoadListener) {
		updateItem(new IViewUpdater() {			
			@Override
			public void updateView(View itemView) {
				findImage(itemView).setVisibility(View.GONE);
				findPlaceholder(itemView).setVisibility(View.VISIBLE);		
				mLog.debug("onPreviewLoadStarted, position="+simpleImageLoadListener.position());
			}
		}, simpleImageLoadListener);
	}

	@Override
	public void onPreviewLoadFailed(final SimpleImageLoadListener simpleImageLoadListener) {
		updateItem(new IViewUpdater() {
			
			@Override
			public void updateView(View itemView) {
				findPlaceholder(itemView).setVisibility(View.GONE);
				mLog.debug("onPreviewLoadFailed, position="+simpleImageLoadListener.position());
			}
		}, simpleImageLoadListener);		
	}
		
	private void updatePreviewAngle(ImageView img, CameraEvent event) {
		int rotation = getRotation(ZentaRixApplication.getServer(event.serverId()), event);
		if(rotation!=0) {
			ImageLoader.rotateView(img, rotation);
		}
	}

	/**
	 * Applies the rotation kept in the tag, including a rotation of 0.
	 */
	private void updatePreviewAngleFromTag(final ImageView imgView) {
		final Object tag = imgView.getTag();
		
		if(tag!=null) {
			final CameraBinaryPreview preview = (CameraBinaryPreview)tag;						
			if(preview!=null) {
				ImageLoader.rotateView(imgView, preview.rotation());
			}					
		} 			
	}
	
	@Override
	public void updateTag(final SimpleImageLoadListener simpleImageLoadListener, final Bitmap bitmap) {				
		updateItem(new IViewUpdater() {		
			@Override
			public void updateView(View itemView) {				
				ImageView imgView = findImage(itemView);
				CameraBinaryPreview cbp = new CameraBinaryPreview(bitmap);
				final Object tag = imgView.getTag();
				if(tag!=null) {
					CameraBinaryPreview oldPreview = (CameraBinaryPreview)tag;						
					if(oldPreview!=null)
						cbp.setRotation(oldPreview.rotation());
				}
				imgView.setTag(cbp);								
				mLog.debug("updateTag, position="+simpleImageLoadListener.position());							
			}
		}, simpleImageLoadListener);			
	}

	@Override
	public void setRotationFromTag(final SimpleImageLoadListener simpleImageLoadListener) {
		updateItem(new IViewUpdater() {			
			@Override
			public void updateView(View itemView) {	
				ImageView imgView = findImage(itemView);					
				updatePreviewAngleFromTag(imgView);
			}
		}, simpleImageLoadListener);
		
	}

}
