/*
 * Caches images and text responses: bitmaps sit in a shared in-memory LRU and as JPEG files under
 * ImgCach, named by the URL's hash code, while text is kept as .txt files under FileCach and read
 * back with an age limit that depends on the network state. getLocalBitmap checks memory, then
 * disk; getBitmap downloads over HTTP and writes the file; only setLocalBitmap fills the memory
 * cache. Creating an instance trims the /stcn/ folder, and removeAllCache empties the cache
 * folders outright.
 */
package com.taldaro.newmedia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LocalCache{  
	//缓存大小上限（MB）
    private static final int CACHE_SIZE = 5;  
    /**
     * Static and shared by all callers. It holds up to an eighth of the app's memory; the least
     * recently used bitmaps leave first and are read again from their SD files.
     */
    private static LruCache<String, Bitmap> imagesMap = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            // Sizes entries in bytes so they match the byte budget above; a 100×100 ARGB_8888
            // bitmap has 400 bytes a row and counts 40,000.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };
    private static final String TAG = LocalCache.class.getName(); 
    private static final String IMGCACHDIR = "/stcn/ImgCach/";
    private static final String FILECACHDIR = "/stcn/FileCach/";
    private static final String SDPATH = Environment.getExternalStorageDirectory().getPath(); 
    private static final int MB = 1024*1024;
    //清理时，留出的可用空间
    private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 50;
    
    public static final int CONFIG_CACHE_WIFI_TIMEOUT = 5 * 60 * 1000;   //缓存的过期时间 5分钟
    public static final int CONFIG_CACHE_MOBILE_TIMEOUT = 60 * 60 * 1000;   //缓存的过期时间 1小时
    private static final String CACHETAIL = ".txt";
    private static final String PICTAIL = ".jpg";
 
    public LocalCache(){
    	// Trims only files sitting directly in /stcn/; listFiles does not descend into ImgCach or
    	// FileCach, and the boolean result is dropped.
    	String cachedirPath = SDPATH + "/stcn/";
    	removeCache(cachedirPath);
    }
    
    //获取缓存中的资源
    //返回值为空时，资源不存在
    //1、从内存中读取
    //2、从文件中读取
    public static Bitmap getLocalBitmap(String url) {  
    	//内存中没有，再从文件读取
        Bitmap bitmap = imagesMap.get(url); 
        if (bitmap == null) {
        	// A disk hit is returned but not put into imagesMap, so repeated calls decode the file
        	// each time until a caller stores it with setLocalBitmap.
        	bitmap = getImageFromFile(url); 
        }
        return bitmap;
    }  
    
    //将资源保存到内存
    public static void setLocalBitmap(String url, Bitmap bitmap) {  
		imagesMap.put(url, bitmap);
    }  
    
    //根据url从网络获取图片，并保存到SD卡
    public static Bitmap getBitmap(String url){
		Bitmap bitmap = null;
		InputStream is = getStream(url);
		if(is != null){
			bitmap = BitmapFactory.decodeStream(is);
			saveBitmapToFile(bitmap, url);
			try {
				is.close();
				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    return null;
	}
    
    
    public static InputStream getStream(String url)
	{
		final HttpGet get = new HttpGet(url); 
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(get);
			// Any status other than 200 gives null; on success the caller gets the open entity
			// stream and must close it.
			if (httpResponse.getStatusLine().getStatusCode() == 200)
			{
				HttpEntity entity = httpResponse.getEntity();
				InputStream stream = entity.getContent();
				return stream;
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return null;
	}
   
   /**
	 * 取缓存中的文件，按网络类型判断是否过期
	 * 
	 * @param url：文件名称 
	 * @return 缓存内容，不存在或已过期时为null
	 */
	public static String getFileCache(String url) {
		if (url == null) {
			return null;
		}
		String filename = url + CACHETAIL;
		File catach = new File(SDPATH + FILECACHDIR + filename); 
		// 判断文件是否存在
		String data = null;
		// 网络断开，忽略时间参数。
		if (catach.exists() && catach.isFile()) {  
			// Age of the file in milliseconds; negative when its timestamp lies ahead of the
			// device clock.
			long expiredTime = System.currentTimeMillis() - catach.lastModified();
			Log.d(TAG , catach.getAbsolutePath() + " expiredTime:" + expiredTime / 60000 + "min");
			//有网络且文件时间晚于当前时间时不用缓存
			if (NetWork.NetWorkState != "NONE" && expiredTime < 0) {
					return null;
			//wifi网络时长5分钟
			} else if (NetWork.NetWorkState == "WIFI" && expiredTime > CONFIG_CACHE_WIFI_TIMEOUT) {
					return null;
			//其他无线环境时长1个小时
			} else if (NetWork.NetWorkState == "MOBILE" && expiredTime > CONFIG_CACHE_MOBILE_TIMEOUT) {
					return null;
			} else {
				data = FileUtils.readFilesFromSDCard(SDPATH + FILECACHDIR + filename);
				return data;
			}
		}
		return null;
	}
	
	
	/**
	 * 取缓存中的文件，不判断是否过期
	 * 
	 * @param url：文件名称
	 * @return 缓存内容，不存在时为null
	 */
	public static String getFinalFileCache(String url) {
		if (url == null) {
			return null;
		}
		String filename = url + CACHETAIL;
		File catach = new File(SDPATH + FILECACHDIR + filename); 
		// 判断文件是否存在
		String data = null;
		// 忽略时间参数。
		if (catach.exists() && catach.isFile()) {
			data = FileUtils.readFilesFromSDCard(SDPATH + FILECACHDIR + filename);
			return data;
		}

		return null;
	}
	
	
	/**
	 * 向缓存中新建文件
	 * filename:保存的文件名称
	 * isdelete:目录下是否删除同名文件
	 */
	public static void setFileCache(String filename, String data, boolean isdelete) {
		FileUtils fileut = new FileUtils();
    	//文件名，文件路径 文件数据信息
    	String name = filename + CACHETAIL;
    	File file = new File(SDPATH + FILECACHDIR + name);
		// The old file is removed only when isdelete is true; otherwise write2SDFromString
		// receives the same name with the file still present.
		if (file.exists() && file.isFile() && isdelete) {
			file.delete();
		}
		fileut.write2SDFromString(FILECACHDIR, name, data);
	}
	
	/**
	 * 向缓存中新建文件
	 */
	public static void setFileCache(String filename, String data) {
		FileUtils fileut = new FileUtils();
	    //文件名，文件路径 文件数据信息
    	String name = filename + CACHETAIL;
		fileut.write2SDFromString(FILECACHDIR, name, data);
	}
	
	/**
	 * 删除缓存文件
	 * filename
	 */
	public static void delFileCache(String filename){
		//文件名，文件路径 文件数据信息
    	String name = filename + CACHETAIL;
    	File catach = new File(SDPATH + FILECACHDIR + name); 
		// 判断文件是否存在
		if (catach.exists() && catach.isFile()) {  
			catach.delete();
		}
	}
	
	/**
	 * 从本地SD卡取图片
	 * ImgCach:/stcn/ImgCach/
	 * @param url
	 * @return
	 */
	public static Bitmap getImageFromFile(String url) {
		
		// Two URLs with the same hashCode map to the same file name, so one can be served the
		// other's image.
		String path = SDPATH + IMGCACHDIR + convertUrlToFileName(url,PICTAIL);
		File file = new File(path);
		if (file != null && file.exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if (bmp == null) {
				// An undecodable file is deleted so the next request falls through to a fresh
				// download instead of failing again.
				file.delete();
			} else {
				updateFileTime(path);
				Log.d(TAG, "get bmp from FileCache,url=" + url);
				return bmp;
			}
		}
		return null;
	}
	
	/**
	 * 保存图片到SD卡
	 * 
	 * @param bm：图片，url：文件命名使用
	 * 
	 */
	public static void saveBitmapToFile(Bitmap bm, String url) {
		if (bm == null) {
			return;
		}
		// 判断sdcard上的空间
		if (FREE_SD_SPACE_NEEDED_TO_CACHE > SdCardFreeSpace()) {
			// SD空间不足
			return;
		}
		String filename = convertUrlToFileName(url,PICTAIL); 

		File dirFile = new File(SDPATH + IMGCACHDIR);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File file = new File(SDPATH + IMGCACHDIR + filename);
		try {
			// createNewFile returns false when the file exists; the FileOutputStream opened next
			// truncates it either way, so an image with the same hash name is overwritten.
			file.createNewFile();
			OutputStream outStream = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "FileNotFoundException");
		} catch (IOException e) {
			Log.d(TAG, "IOException");
		}
	}
    
	
   /**
    * 
    * 删除缓存目录下的文件
    * 
    * 删除ImgCach FileCach和 pdf_jpg  
    * @return true清理完成
    */
    public static boolean removeAllCache(){
    	String cachedirPath = null;
    	for(int i= 0;i<3;++i){
			switch (i) {
				case 0:
					cachedirPath = SDPATH + IMGCACHDIR;
					break;
				case 1: 
					cachedirPath = SDPATH + FILECACHDIR;
					break;
				case 2:
					cachedirPath = SDPATH + "/stcn/pdf_jpg/";
					break;
				default:
					break;
			}
    		// Checked on each pass, so a card that is unmounted at the start returns false before
    		// anything is deleted.
    		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    			return false;
    		}
			File dir = new File(cachedirPath);
			if (dir != null && dir.exists() && dir.isDirectory()) {
				for (File item : dir.listFiles()) {
					item.delete();
				}
			}
		}
		return true;
	}
	//控制缓存目录大小
   private boolean removeCache(String dirPath)
    {
       File dir = new File(dirPath); 
       File[] files = dir.listFiles();
       if (files == null) {
       	 return false;
       }
       if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
       	   return false;
       }
       
       int dirSize = 0;
       for (int i = 0; i < files.length; i++) {
               // Only names containing .txt count toward the size, so JPEGs in this folder do not
               // push it over the limit.
               if (files[i].getName().contains(CACHETAIL)) {
                       dirSize += files[i].length();
               }
       }

       // Cleans up when the .txt files exceed 5 × 1,048,576 = 5,242,880 bytes or fewer than 50 MB
       // are free.
       if (dirSize > CACHE_SIZE * MB || FREE_SD_SPACE_NEEDED_TO_CACHE > SdCardFreeSpace()) {
               // The cut counts every entry, folders included: with 10 entries the 6 oldest are
               // visited, and of those only names containing .txt or .jpg are deleted.
               int removeFactor = (int) (0.6 * (files.length));
               Arrays.sort(files, new FileLastModifSort());
               for (int i = 0; i < removeFactor; i++) {
            	   //删除后缀为.txt文件和.jpg文件
                   if (files[i].getName().contains(CACHETAIL) || files[i].getName().contains(PICTAIL)) {
                           files[i].delete();
                   }
               }
       }
       
       // Compares free megabytes with CACHE_SIZE: false means 5 MB or less remains even after
       // cleanup.
       if (SdCardFreeSpace() <= CACHE_SIZE) {
               return false;
       }

       return true;
    }

   //按最后修改时间升序排序
   private class FileLastModifSort implements Comparator<File> {
           public int compare(File arg0, File arg1) {
                   // Ascending by modification time, so files[0] after sorting is the oldest.
                   if (arg0.lastModified() > arg1.lastModified()) {
                           return 1;
                   } else if (arg0.lastModified() == arg1.lastModified()) {
                           return 0;
                   } else {
                           return -1;
                   }
           }
   }

    /**
     * 修改文件的最后修改时间
     * @param path
     */
    public static void updateFileTime(String path)
    {
        File file = new File(path);
        long newModifiedTime = System.currentTimeMillis();
        file.setLastModified(newModifiedTime);
    }

	/**
	 * 计算sdcard上的剩余空间（MB）
	 * @return
	 */
	private static int SdCardFreeSpace() {
	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    // Multiplying as doubles keeps the product of block count and block size from overflowing;
	    // 262,144 blocks of 4,096 bytes give 1,073,741,824 / 1,048,576 = 1024 MB, truncated to int
	    // on return.
	    double sdFreeMB = ((double)stat.getAvailableBlocks() * (double)stat.getBlockSize()) / MB;
	    return (int) sdFreeMB;
	}
	 /**
     * 将Url转成文件名
     * @param url
     * @param type 尾部类型
     * @return
     */
    private static String convertUrlToFileName(String url , String type)
    {
        // hashCode can be negative, giving names such as -123.jpg; a null url throws
        // NullPointerException here.
        String hashcode = String.valueOf(url.hashCode());
        String filename =  hashcode + type;
        return filename;
    }
}
