/*
 * Turns the app's cache folders into File paths and creates their parent folders, then copies,
 * deletes, measures and reads or writes files under them. init must run before any path getter or
 * builder, because every one of them reads the static File fields that only init fills. Copies
 * write to a sibling ".tmp" file and rename it over the target. Gallery saving reports success or
 * failure only through the caller's callback, which is handed a Runnable that shows the dialog.
 * Storage sizes come from StatFs block counts, with -1 when external storage is not mounted.
 */
package com.cyrotor.approval.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类
 */
public class FileUtils {
	
	/**
	 * 上下文信息
	 */
	private static Context appcontext;
	
	/**
	 * 初始化
	 * @param appcontext
	 */
	public static void init(Context appcontext){
		// The last five fields are built from _CacheDir and _ExternalFilePath, so those two must
		// be assigned first; changeToFile creates only the parent, so the "pics" or "temps"
		// folders themselves are not created here.
		FileUtils.appcontext = appcontext;
		_CacheDir = appcontext.getCacheDir(); //获得缓存文件夹路径
		_ExternalFilePath = appcontext.getExternalCacheDir(); //获得外部文件  eg: sdcard 缓存文件夹路径
		_ImageCacheFile = changeToFile(_CacheDir, "pics"); //获得图片缓存路径
		_ImageAblumFile = changeToFile(_CacheDir, "ablums"); //获得图库缓存路径
		_AccessoryFile = changeToFile(_ExternalFilePath, "accessorys"); //获得附件存放的缓存路径
		_MyTempFile = changeToFile(_ExternalFilePath, "temps");     // /mnt/sdcard/Android/data/com.cyrotor.approval/cache/temps
		_MyFile = changeToFile(_ExternalFilePath, "files");      // /mnt/sdcard/Android/data/com.cyrotor.approval/cache/files
	}
	
	//图片缓存路径
	private static File _ImageCacheFile;
	public static File getImageCacheFile() {
		return _ImageCacheFile;
	}
	
	//图库缓存路径
	private static File _ImageAblumFile;
	public static File getImageAblumFile() {
		return _ImageAblumFile;
	}

	//缓存路径
	private static File _CacheDir;
	public static File getCacheDir() {
		return _CacheDir;
	}
	
	//外部缓存路径
	private static File _ExternalFilePath;
	public static File getExternalFilePath() {
		return _ExternalFilePath;
	}
	
	//附件存放的缓存路径
	private static File _AccessoryFile;
	
	/**
	 * 获取存放附件路径
	 * @return /mnt/sdcard/Android/data/com.cyrotor.approval/cache/accessorys/fileName
	 */
	public static final File getAccessoryFile(String fileName){
		// Passing "a.pdf" gives accessorys/a.pdf, and changeToFile creates the accessorys folder
		// if it is missing, so the caller can write straight to the result.
		return changeToFile(_AccessoryFile, fileName);
	}
	
	//自己的存放文件路径
	private static File _MyFile;
	
	/**
	 * 获取自己的存放文件路径
	 * @return
	 */
	public static final File getMyFile(String fileName) {
		return changeToFile(_MyFile, fileName);
	}

	public static final File getMyFile() {
		return _MyFile;
	}
	
	//自己的临时文件路径
	private static File _MyTempFile;
	
	/**
	 * 获取自己的临时文件路径
	 * @return
	 */
	public static final File getMyTempFile(String fileName) {
		return changeToFile(_MyTempFile, fileName);
	}
	
	/**
	 * 获取保存的图片路径
	 * @param url
	 * @return File= /mnt/sdcard/Android/data/com.cyrotor.approval/cache/accessorys/md5(url).png
	 */
	public static final File getImageSaveFile(String url) {
		// The same url always maps to the same name, which lets a saved image be found again; the
		// ".png" suffix is fixed whatever format the image has.
		return changeToFile(_AccessoryFile, MyUtils.md5(url) + ".png");
	}
	
	/**
	 * 复制文件
	 *
	 * @param from File
	 * @param to File
	 * @exception Exception
	 */
	public static void copyFileWithException(File from, File to) throws Exception {
		// The target's parent must not be null; an existing target is deleted first so the rename
		// below can land on that name, and any stream error is thrown to the caller.
		if(!to.getParentFile().exists()){
			to.getParentFile().mkdirs();
		}
		if (to.exists()) { //删除没用完成的文件
			delFile(to.getAbsolutePath());
		}
		File tempFile = new File(to.getAbsolutePath() + ".tmp");
		// Data goes to a .tmp file first and is renamed to `to` only after the streams close, so
		// `to` never holds a half-written copy.
		try (FileInputStream fis = new FileInputStream(from); OutputStream fos = new FileOutputStream(tempFile)) {
			CopyStream(fis, fos);
		}
		tempFile.renameTo(to);
	}

	/**
	 * 保存图片到系统相册里
	 *
	 * @param context
	 * @param bitmapFile
	 * @param useCenta 是否先复制到外部存储的centaline目录再保存
	 */
	public static boolean saveImageToGallery(final Context context, final File bitmapFile, String title, String des, boolean useCenta, MyCallback onCallBack){
		try {
			String url;
			// With useCenta, a timestamped ".jpg" copy is made under the external storage root and
			// inserted from there, then deleted; if that root is null or missing, the original
			// file is inserted instead.
			if(useCenta) {
				File file = Environment.getExternalStorageDirectory();
				if(file != null && file.exists()){
					File ablumFile = changeToFile(file, "cyrotor/ibs/pic/" + System.currentTimeMillis() + ".jpg");
					copyFileWithException(bitmapFile, ablumFile);
					url = MediaStore.Images.Media.insertImage(context.getContentResolver(), ablumFile.getAbsolutePath(), title, des);
					ablumFile.delete(); //删除缓存文件
				}else{
					url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmapFile.getAbsolutePath(), title, des);
				}
			} else {
				url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmapFile.getAbsolutePath(), title, des);
			}
			// An empty result is turned into an exception so the catch branch reports it through
			// the same callback; onCallBack must not be null, since both branches call it.
			if(MyUtils.isEmpty(url)){
				//保存失败
				throw new Exception("图片保存失败");
			}else {
				//执行回调
				onCallBack.myCallback("", new Runnable() {
					@Override
					public void run() {
						DialogUtils.showDialog(context, "提示", "图片保存成功", null);
					}
				});
				return true;
			}
		} catch (final Exception e) {
			//执行回调
			onCallBack.myCallback("", new Runnable() {
				@Override
				public void run() {
					DialogUtils.showDialog(context, "提示", "图片保存失败：" + e.toString(), null);
				}
			});
			return false;
		}
	}

	/**
	 * 指定目录路径对应的文件
	 * @param path
	 * @return
	 */
	public static final File getMyExternalStorageDirectory(String path){
		// When storage is mounted, "x.doc" resolves to cyrotor/Accessory/x.doc under the external
		// root; otherwise it falls back to the accessory cache folder.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ //存在
			File file = Environment.getExternalStorageDirectory();
			return changeToFile(file, "/cyrotor/Accessory/" + path);
		}else{
			return getAccessoryFile(path);
		}
	}
	
	/**
	 * 创建File路径
	 * @param parent
	 * @param fileName
	 * @return
	 */
	public static File changeToFile(File parent,String fileName){
		// Only the parent of the result is created, never the path itself, so "a/b/c.jpg" creates
		// folders a and b but no file c.jpg.
		File tempFile = new File(parent, fileName);
		if(!tempFile.getParentFile().exists()){
			tempFile.getParentFile().mkdirs();
		}
		return tempFile;
	}
    
    public static boolean saveMyBitmap(Bitmap mBitmap,String bitName)  {
        try {
            // The file is created before the stream opens, and the stream is flushed and closed by
            // try-with-resources before the result is returned.
            File f = new File(bitName);  
            f.createNewFile();
            // Always writes JPEG at quality 100, whatever extension bitName has. A failure gives
            // false.
            boolean saved;
            try (FileOutputStream fOut = new FileOutputStream(f)) {
                saved = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
            }
            return saved;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 检测外部存储空间是否大于指定的值
     *
     * @param sizeByte 文件大小
     * @return
     */
    public static boolean canSaveFile(int sizeByte){
        // externalMemoryAvailable is tested first, so the -1 sentinel for unmounted storage is
        // never compared; free space must be strictly greater, so 0 bytes free with sizeByte 0
        // gives false.
        return (externalMemoryAvailable() && getAvailableExternalMemorySize() > sizeByte);
    }
    
    /**
	 * 获取内部存储剩余空间
	 * @return
	 */
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Both values are long, so the product is computed in long; 1000 free blocks of 4096 bytes
		// give 4,096,000.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	
	/**
	 * 获取内部存储总空间
	 * @return
	 */
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}
	
	/**
	 * 存储卡是否存在
	 * @return
	 */
	public static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取存储卡中内容的剩余空间
	 * @return（-1表示无效）
	 */
	public static long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} else {
			// -1 marks unmounted storage, so callers must check for it before treating the value
			// as a size.
			return -1;
		}
	}

	/**
	 * 获取存储卡总容量
	 * @return（-1表示无效）
	 */
	public static long getTotalExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else {
			return -1;
		}
	}
	
	/**
	 * 删除某一个文件
	 * @param path
	 */
	public static void delFile(String path) {
		// A missing path is a no-op, and the result of delete is not reported to the caller.
		File myDelFile = new File(path);
		if(myDelFile.exists()){
			myDelFile.delete();
		}
	}
	
	 /** 
	  * 删除文件夹以及目录下的文件 
	  * @param folderPath 被删除目录的文件路径 
	  */  
   public static void delFolder(String folderPath) {
       // Any exception is printed and swallowed, and the final delete only succeeds if the folder
       // is empty by then.
       try {  
           //删除完里面所有内容  
           delAllFile(folderPath);  
           File myFilePath = new File(folderPath);  
           //删除空文件夹  
           myFilePath.delete();   
       } catch (Exception e) {  
           e.printStackTrace();   
       }  
     }
	 
	 /** 
     * 删除指定文件夹下所有文件 
     * @param path 文件夹完整绝对路径 
     * @return 是否删除了子文件夹
     */ 
    public static boolean delAllFile(String path) {
    	// Returns true only when at least one subfolder was found; a folder holding only files, a
    	// missing path, or a plain file all give false, and the last two delete nothing.
    	boolean flag = false;
        File file = new File(path);  
        if (!file.exists()) {    
          return flag;   
        }  
        if (!file.isDirectory()) {    
          return flag;  
        }  
        String[] tempList = file.list();  
        File temp = null;  
        for (int i = 0; i < tempList.length; i++) {  
           // The separator check keeps the child path from getting a doubled separator, while the
           // recursive calls below always join with "/".
           if (path.endsWith(File.separator)) {  
              temp = new File(path + tempList[i]);  
           } else {   
                temp = new File(path + File.separator + tempList[i]);  
           }  
           if (temp.isFile()) {  
              temp.delete();  
           }  
           if (temp.isDirectory()) {  
              delAllFile(path + "/" + tempList[i]);//先删除文件夹里面的文件  
              delFolder(path + "/" + tempList[i]);//再删除空文件夹
              flag = true;  
           }  
        }  
        return flag;
     }

	/**
	 * 复制文件
	 *
	 * @param from File
	 * @param to   File
	 */
	public static boolean copyFile(File from, File to) {
		// Same steps as copyFileWithException, but any failure yields false instead of an
		// exception.
		try {
			if (!to.getParentFile().exists()) {
				to.getParentFile().mkdirs();
			}
			if (to.exists()) { //删除没用完成的文件
				delFile(to.getAbsolutePath());
			}
			File tempFile = new File(to.getAbsolutePath() + ".tmp");
			try (FileInputStream fis = new FileInputStream(from); OutputStream fos = new FileOutputStream(tempFile)) {
				CopyStream(fis, fos);
			}
			tempFile.renameTo(to);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
    
	/**
	 * 复制
	 *
	 * @param src
	 * @param dst
	 */
	public static boolean copyFile(String src, String dst) {
		File f1 = new File(src);
		File f2 = new File(dst);
		return copyFile(f1, f2);
	}
	
	/**
	 * Copies in 1024-byte chunks. Neither stream is closed here, so the caller owns both; a read or
	 * write error reaches the caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024;
		byte[] bytes = new byte[buffer_size];
		while (true) {
			int count = is.read(bytes, 0, buffer_size);
			if (count == -1)
				break;
			os.write(bytes, 0, count);
		}
	}
    	
    /**
     * 获取文件名(无后缀名)
     * @param file
     * @return
     */
    public static final String getFileName(File file) {
		String fName = file.getName();
		// The last dot is used, so "a.tar.gz" gives "a.tar" and ".hidden" gives an empty name; a
		// name without a dot is returned whole.
		int start = fName.lastIndexOf(".");
		if (start >= 0) {
			fName = fName.substring(0, start);
		}
		return fName;
	}
	 
	/**
	 * 获取后缀名
	 * @param file
	 * @param defaultFormat 默认后缀名
	 * @return
	 */
	public static final String getFileExtension(File file, String defaultFormat) {
		String fName = file.getName();
		// "a.tar.gz" gives "gz" and "name." gives an empty string; only a name with no dot at all
		// falls back to defaultFormat.
		int start = fName.lastIndexOf(".");
		if (start >= 0) {
			fName = fName.substring(start + 1);
		} else {
			fName = defaultFormat;
		}
		return fName;
	}

	/**
	 * 存储字符串到文件
	 *
	 * @param file
	 */
	public static boolean saveStringToFile(File file, String str) {
		// Existing content is replaced; the string is encoded with the platform default charset,
		// and any failure, including a null str, returns false.
		FileOutputStream outputStream = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			outputStream = new FileOutputStream(file);
			outputStream.write(str.getBytes());
			outputStream.flush();
			return true;
		} catch (Exception e) {
		} finally {
			try {
				outputStream.close();
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * 获取到文件的内容
	 *
	 * @param file
	 */
	public static String getStringFromFile(File file) {
		// Any failure, such as a missing file, returns "", so a caller cannot tell an empty file
		// from an error; the bytes are decoded with the platform default charset.
		FileInputStream inputStream = null;
		ByteArrayOutputStream builder = null;
		try {
			inputStream = new FileInputStream(file);
			builder = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			while (true) {
				int count = inputStream.read(bytes, 0, bytes.length);
				if (count == -1) {
					break;
				}
				// Bytes are joined and decoded once at the end, so a character split between
				// chunks stays whole.
				builder.write(bytes, 0, count);
			}
			return builder.toString();
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
		return "";
	}
	
}
