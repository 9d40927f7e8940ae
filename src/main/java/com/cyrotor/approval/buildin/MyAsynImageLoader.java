/*
 * Loads bitmaps into ImageViews off the main thread and manages the folders under external storage
 * that the static initializer creates. loadBitmap returns a soft-referenced memory cache hit at
 * once; otherwise it shows the default bitmap, records the view and source for the id, queues the
 * id and starts a worker thread, and each worker starts another for the next queued id when it
 * finishes. Workers either decode a local file or download into the list folder and keep a cropped
 * thumbnail there, then post the result through the Handler to a callback that sets the view.
 * Static helpers cover sampled decoding, centre cropping and saving.
 */
package com.cyrotor.approval.buildin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.cyrotor.approval.async.FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAsynImageLoader {

    public static final String SDCardImagesRoot;
    public static final String SDCardImagesMap;
    public static final String SDCardImagesList;
    public static final String SDCardImagesHead;
    public static final String SDCardImagesPhoto;
	
    static {
    	// Runs once when the class is first used; mkdirs also creates missing parent folders.
    	SDCardImagesRoot = Environment.getExternalStorageDirectory() + "/cyrotor/agency/";
    	SDCardImagesMap = SDCardImagesRoot + "maps/";
    	SDCardImagesList = SDCardImagesRoot + "list/";
    	SDCardImagesHead = SDCardImagesRoot + "head/";
    	SDCardImagesPhoto = SDCardImagesRoot + "photos/";
    	
    	File file = new File(SDCardImagesMap);
    	if(!file.exists())
    		file.mkdirs();
    	file = new File(SDCardImagesList);
    	if(!file.exists())
    		file.mkdirs();
    	file = new File(SDCardImagesHead);
    	if(!file.exists())
    		file.mkdirs();
    	file = new File(SDCardImagesPhoto);
    	if(!file.exists())
    		file.mkdirs();
    }
    
    public static final String getRoot(){
    	return SDCardImagesRoot;
    }
    public static final String getMapFile(String name){
    	return SDCardImagesMap + name;
    }
    public static final String getListFile(String name){
    	return SDCardImagesList + name;
    }
    public static final String getListThumbFile(String name){
    	// loadImageFromUrl passes the id as the name, so an original and its thumbnail sit side by
    	// side in the list folder.
    	return SDCardImagesList + "thumb_" + name;
    }
    public static final String getHeadFile(String name){
    	return SDCardImagesHead + name;
    }
    public static final String getMyPhoto(String name){
    	return SDCardImagesPhoto + name;
    }
    /**
     * A plain prefix test on the absolute path.
     */
    public static final boolean inMyPhotoFolder(File file){
    	return file.getAbsolutePath().startsWith(SDCardImagesPhoto);
    }
    /**
     * Recreates the folder in case it was removed after class loading.
     */
    public static final File getMyPhotoFile(String name){
    	File file = new File(SDCardImagesPhoto);
    	if(!file.exists())
    		file.mkdirs();
    	return new File(file, name);
    }
    
    public static final void removeFileByPath(String path){
    	File file = new File(path);
    	if(file.exists())
    		file.delete();
    }
    
    
    public static final String getMapURL(String longitude, String latitude, int width, int height){
    	// Uses zoom 16.
    	return getMapURL(longitude, latitude, width, height, 16);
    }
    
    public static final String getMapURL(String longitude, String latitude, int width, int height, int zoom){
    	// The center parameter takes longitude first, then latitude.
    	return String.format("http://api.map.baidu.com/staticimage?center=%s,%s&width=%s&height=%s&zoom=%s", longitude, latitude, width + "", height + "", zoom + "");
    }
	
	/**
	 * Runs on the Handler's thread; the bitmap is null when loading failed.
	 */
	public static interface Callback {
		public void imageLoaded(ImageView imageView, Bitmap imageBitmap, String id);
	}
	
	public static enum MyParamType{
		Web,Local
	}
	
	/**
	 * width and height are the thumbnail size passed to getBitmapFromThumbnail and fix the crop
	 * aspect ratio; type starts as Web, and setType returns this for chaining.
	 */
	public static class MyParam{
		public int defaultBitmap;
		public int width;
		public int height;
		public MyParamType type;
		
		public MyParam(int defaultBitmap, int width, int height){
			this.defaultBitmap = defaultBitmap;
			this.width = width;
			this.height = height;
			this.type = MyParamType.Web;
		}
		
		public MyParam setType(MyParamType type){
			this.type = type;
			return this;
		}
		
		public boolean checkRootIfBe(){
			File file = new File("");
			if(!file.exists())
				file.mkdirs();
			return file.exists();
		}
	}
	
	private FileDownloader downloader = new FileDownloader();
	
	private Callback callback;
	private Map<String, SoftReference<Bitmap>> imageCache;
	private Map<String, ImageView> images;
	private Map<String, String> imageUrls;
	private List<String> ids;
	private Bitmap defaultBitmap;
	private Handler handler;
	private MyParam param;
	
	/**
	 * Created by the first getInstance call, whose param then fixes the configuration; later calls
	 * ignore their param. newInstance builds an independent loader instead.
	 */
	private static MyAsynImageLoader instance;
	
	public static MyAsynImageLoader getInstance(Context context, MyParam param){
		if(instance == null){
			// The default picture is centre-cropped to width/height, so a 200 by 100 param crops
			// it to 2:1.
			instance = new MyAsynImageLoader(param, ImageCrop(BitmapFactory.decodeResource(context.getResources(), param.defaultBitmap), ((float)param.width )/ (float)param.height));
		}
		return instance;
	}
	
	public static MyAsynImageLoader newInstance(Context context, MyParam param){
		return new MyAsynImageLoader(param, ImageCrop(BitmapFactory.decodeResource(context.getResources(), param.defaultBitmap), ((float)param.width )/ (float)param.height));
	}

	private MyAsynImageLoader(MyParam param, Bitmap defaultBitmap) {
		this.param = param;
		this.defaultBitmap = defaultBitmap;
		
		// In Local mode any result is shown, falling back to the default. In Web mode the bitmap
		// is shown only if the view's tag string still equals the id, as a reused view may now
		// belong to another id; otherwise the default is shown.
		this.callback = new Callback() {
			private Bitmap bitmap = MyAsynImageLoader.this.defaultBitmap;
			
			@Override
			public void imageLoaded(ImageView imageView, Bitmap imageBitmap, String id) {
				if(imageView == null)
					return;
				
				if(param.type == MyParamType.Local){
					if (imageBitmap != null)
						imageView.setImageBitmap(imageBitmap);
					else
						imageView.setImageBitmap(bitmap);
				}
				else{
					String vid = imageView.getTag() == null ? null : imageView.getTag().toString();
					if (vid != null && vid.equals(id) && imageBitmap != null)
						imageView.setImageBitmap(imageBitmap);
					else
						imageView.setImageBitmap(bitmap);
				}
			}
		};
		
		// Loader threads and the UI thread share these maps.
		this.imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		this.images = Collections.synchronizedMap(new HashMap<String, ImageView>());
		this.imageUrls = Collections.synchronizedMap(new HashMap<String, String>());
		this.ids = new ArrayList<String>();
		// Handler() binds to the looper of the thread that constructs the loader, which is where
		// callbacks later run.
		this.handler = new Handler();
	}
	
	/**
	 * A soft reference may have been cleared, so a cached id with a null bitmap falls through to a
	 * fresh load. Returns the default bitmap in every case except a live cache hit.
	 */
	public Bitmap loadBitmap(ImageView imageView, String imageUrl, String id) {
		if (imageUrl != null && !imageUrl.equals("")) {
			if (imageCache.containsKey(id)) {
				SoftReference<Bitmap> softReference = imageCache.get(id);
				Bitmap bitmap = softReference.get();
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					return bitmap;
				}
				else if (imageView != null){
					imageView.setImageBitmap(defaultBitmap);
				}
			}
			imageView.setImageBitmap(defaultBitmap);
			// images and imageUrls are keyed by id, so a repeated id replaces the earlier view and
			// url. They are filled before the id is queued, so a loader thread always finds them.
			images.put(id, imageView);
			imageUrls.put(id, imageUrl);
			synchronized (ids) {
				ids.add(id);
			}
			toLoadNextImage();
			return defaultBitmap;
		}
		else{
			imageView.setImageBitmap(defaultBitmap);
			return defaultBitmap;
		}
	}
	
	public void toLoadNextImage() {
		toLoadNextImage(1);
	}
	
	/**
	 * Takes the head of the queue under the ids lock and loads it on a new thread, which calls
	 * this again when done.
	 */
	public void toLoadNextImage(int count) {
		if (ids.size() > 0) {
			String id;
			synchronized (ids) {
				// Another thread may have taken the last id since the size check.
				if (ids.isEmpty())
					return;
				id = ids.get(0);
				ids.remove(0);
			}
			new Thread() {
				@Override
				public void run() {
        			// The url and view are looked up when the thread runs, so a later loadBitmap
        			// with the same id supplies the newer ones.
        			Bitmap bitmap = loadImageFromUrl(imageUrls.get(id), id);
					if (bitmap != null) {
						SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
						// Only real bitmaps are cached; a null result is still posted so the
						// callback can show the default.
						imageCache.put(id, softReference);
					}
	        		handler.post(new MyRunable(images.get(id), bitmap, id, callback));
					toLoadNextImage(-1);
				}
			}.start();
		}
	}
	
	/**
	 * Web mode returns the saved thumbnail if present; otherwise it downloads the original when
	 * missing, then builds, saves and returns a thumbnail, giving null if saving fails. Local mode
	 * treats imageUrl as a file path. Every other case returns null.
	 */
	private Bitmap loadImageFromUrl(String imageUrl, String id) {
		if (imageUrl != null && !imageUrl.equals("")) {
			if(param.type == MyParamType.Web){
				File file = new File(getListThumbFile(id));
				
				//如果缩略图存在则直接返回
				if(MyAsynImageLoader.checkFileIfBe(file)){
					return BitmapFactory.decodeFile(file.getAbsolutePath());
				}
				
				//不存在缩略图，加载原图
				String path = MyAsynImageLoader.getListFile(id);
				File originalFile = new File(path);
				
				//如果图片不存在则下载照片
				if(!MyAsynImageLoader.checkFileIfBe(originalFile))
					downloader.downloadFile(imageUrl, path);
				
				//如果图片存在则生成缩略图
				if(MyAsynImageLoader.checkFileIfBe(originalFile)){
					Bitmap bitmap = MyAsynImageLoader.getBitmapFromThumbnail(path, param.width, param.height);
					//保存缩略图
					if(MyAsynImageLoader.saveMyBitmap(file, bitmap, 100)){
						return bitmap;
					}
				}
			}
			else if(param.type == MyParamType.Local){
				//如果图片不存在直接返回
				if(!MyAsynImageLoader.checkFileIfBe(new File(imageUrl)))
					return null;
				//如果图片存在，则生成缩放图
				return MyAsynImageLoader.getBitmapFromThumbnail(imageUrl, param.width, param.height);
			}
		}
		return null;
	}

	
	public static interface MyAsyncTaskCallBack{
		public void imageLoaded(Bitmap bitmap);
	}
	
	/**
	 * param[0] is the source URL and param[1] the local path. A missing file, or one under 1024
	 * bytes, is downloaded again before decoding in the background, and the callback receives the
	 * bitmap, possibly null, on the main thread.
	 */
	public static class MyAsyncTask extends AsyncTask<String, Integer, Bitmap>{
		
		private MyAsyncTaskCallBack callBack;
		public MyAsyncTask(MyAsyncTaskCallBack callBack){
			this.callBack = callBack;
		}
		
		@Override
		protected Bitmap doInBackground(String... param) {
			File file = new File(param[1]);

			//如果不存在图片或者小于1K，重新下载
			if(!file.exists() || file.length() < 1024){
				FileDownloader downloader = new FileDownloader();
				downloader.downloadFile(param[0].replaceAll("files-host.example", "10.1.252.55"), param[1]);
			}
			return BitmapFactory.decodeFile(param[1]);
		}
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			callBack.imageLoaded(bitmap);
		}
	}
	
	/**
	 * The first pass reads only the dimensions. The sample size is the smaller of the two size
	 * ratios rounded to nearest, so the shorter side stays near the request: 4000 by 2000 asked
	 * for 400 by 300 gives ratios 10 and 6.67, so zoom 7. The result is then centre-cropped to the
	 * requested aspect.
	 */
	public static final Bitmap getBitmapFromThumbnail(String path, int reqWidth, int reqHeight){
		// 首先不加载图片,计算缩放比例
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);// 此时返回bm为空
		float width = options.outWidth /(float) reqWidth;
		float height = options.outHeight / (float)reqHeight;
		int zoom = (int) (Math.min(width, height) + 0.5f);

		options.inSampleSize = zoom;
		options.inJustDecodeBounds = false; // 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return null;
		return ImageCrop(bitmap, ((float)reqWidth )/(float)reqHeight);
	}
	

	/**
	 * Centre-crops to aspect ratio w_h. A 1000 by 500 bitmap at w_h 1.5 keeps full height and cuts
	 * width to 750 from left 125; a 500 by 1000 one keeps full width and cuts height to 333 from
	 * top 333.
	 */
	public static Bitmap ImageCrop(Bitmap bitmap, float w_h) {
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		float bi = bw / (float) bh;

		int top = 0, left = 0;
		int width = bw, height = bh;

		// bitmap比目标矩形大，宽大按高对齐
		if (bi > w_h) {
			// 宽度
			width = (int) (bh * w_h);
			// left
			left = (bw - width) / 2;
		}
		// bitmap比目标矩形小，高大按宽对齐
		else if (bi < w_h) {
			// height
			height = (int)(bw / w_h);
			// top
			top = (bh - height) / 2;
		}
		return Bitmap.createBitmap(bitmap, left, top, width, height, null, false);
	}
	
	/**
	 * Writes to a sibling file ending in _tmp and renames it onto the target only after compress
	 * succeeds and the stream is closed, so a failed write leaves the target path untouched.
	 * Returns false on a failed compress or any exception.
	 */
	public static boolean saveMyBitmap(File myCaptureFile, Bitmap mBitmap, int quality){
        try{
        	File file = new File(myCaptureFile.getAbsoluteFile() + "_tmp");
        	if(!file.exists())
        		file.createNewFile();
            boolean saved;
            try (FileOutputStream fos = new FileOutputStream(file)) {
                saved = mBitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
                fos.flush();
            }
            if (!saved)
                return false;
            file.renameTo(myCaptureFile);
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
	
	public static boolean checkFileIfBe(File file){
		return file != null && file.exists();
	}
	
	/**
	 * Skips null and already-recycled bitmaps.
	 */
	public static void recycleBitmap(Bitmap bitmap){
		if(bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}
	
	public static interface CompletedCallback{
		public void completed();
	}
	
    /**
     * Carries one loader result onto the Handler's thread and hands it to the callback.
     */
    public static final class MyRunable implements Runnable{
    	private ImageView img;
		private Bitmap bitmap;
		private String id;
		private Callback callback;

		public MyRunable(ImageView img, Bitmap bitmap, String id, Callback callback){
			this.img = img;
			this.bitmap = bitmap;
			this.id = id;
			this.callback = callback;
		}

		@Override
		public void run() {
			callback.imageLoaded(this.img, this.bitmap, this.id);
		}
    }
    
}
