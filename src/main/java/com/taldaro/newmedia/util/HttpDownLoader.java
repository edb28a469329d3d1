/*
 * Downloads a URL to a file on external storage: downFile skips the network when the target
 * already exists, otherwise opens a stream through getInputStreamFromURL and hands it to FileUtils
 * for writing, reporting the outcome as an int code.
 */
package com.taldaro.newmedia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownLoader {
	
	private URL url = null;
	
	//根据url下载文件，文件名称filename,文件保存路径path
	//返回值：-1文件下载出错，0文件下载成功，1文件已经存在，-2接口链接有误
	public int downFile(String urlStr, String path, String fileName) { 
		// Stays -1 if the write returns null or anything in the block throws.
		int returnInt = -1;
		try{
			FileUtils fileUtils = new FileUtils();
			if(fileUtils.isFileExist(path + fileName)){
				returnInt = 1;
			}
			else{
				// Null here covers a malformed URL, an I/O failure and a redirected request alike,
				// all reported as -2.
				InputStream input = getInputStreamFromURL(urlStr);
				if(input == null){
					returnInt = -2;
				}
				else{
					File resultFile = fileUtils.write2SDFromInput(path, fileName, input);
					if(resultFile != null){
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						returnInt = 0;
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return returnInt;
	}

	 /** * 根据URL得到输入流
	 * @param urlStr
	 * return InputStream
	 */
	public InputStream getInputStreamFromURL(String urlStr){
		InputStream inputStream = null;
		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// Reading the response forces the request to be sent and any redirect to be followed,
			// so getURL below reports where the connection ended up.
			urlConn.getResponseMessage();
			urlConn.getResponseCode();
			String finalUrl=urlConn.getURL().toString();
			if(finalUrl.equals(urlStr))//请求未被重定向时才读取
			{
				inputStream = urlConn.getInputStream();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	 return inputStream;
	}


	
	 
}
