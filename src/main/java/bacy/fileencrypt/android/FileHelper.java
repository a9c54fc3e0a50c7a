/*
 * Holds the browser's shared navigation and selection state in static fields that BacyActivity and
 * ItemViewHolder read and write, plus path helpers the activity calls on each navigation step.
 */
package bacy.fileencrypt.android;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileHelper {
	
	/**
	 * Read once when the class loads; atRoot is decided by exact string comparison with it.
	 */
	public final static String rootPath = Environment.getExternalStorageDirectory().getPath(); // 根目录
	public static boolean atRoot; //是否正处在根目录
	public static String version = "v1.0.0"; //版本号
	public static int pathPrefixLength; //当前路径长度加上分隔符
	public static String currentPath; //当前路径
	/**
	 * Rebuilt by every listFiles call in the order File.list returned, so its indexes need not
	 * match the sorted names that call returns.
	 */
	public static ArrayList<String> fileList; //当前目录下文件的全路径列表 
	public static int selectedIndex; //选中项目在列表中的index
	public static String password; //加密密码
	public static int fileType; //文件类型（dir/file）
	public static String selectedFilePath; //选中的文件路径
	
	
	//返回某个文件的大小
	public static long fileSize(File f) {
		long size = 0;
		if (f.exists() && f.isFile()) {
			size = f.length();
		} else {
			size = 0;
		}
		return size;
	}
	//列举目录下文件
	public static ArrayList<String> listFiles(String folderPath) {
		File f = new File(folderPath);
		String[] childNames = f.list();
		fileList = new ArrayList<String>();
		ArrayList<String> fnamesList = new ArrayList<String>();
		if (childNames != null) { //若文件列表不为空
			for (int i = 0; i < childNames.length; i++) { //把全路径名添加到fileList
				fileList.add(i, f + "/" + childNames[i]);
			}
		}
		if (childNames != null) { //目录无法读取时返回空列表
			for (int i = 0; i < childNames.length; i++) { //取每个文件的名字，添加到fnamesList
				String[] temp = childNames[i].split("/");
				// File.list returns bare names, so the split leaves each name unchanged.
				fnamesList.add(temp[temp.length - 1]);
			}
		}
		//对文件名进行排序
		Collections.sort(fnamesList);
		// String order puts uppercase before lowercase, e.g. Zeta before alpha.
		return fnamesList;
	}
	//判断文件类型,注意顺序,目录文件要在前面
	public static String getFileExtension(String filePath) {
		File f = new File(filePath);
		if (f.isDirectory()) 
			return "DIR";
		if (f.isFile()) {
			if (filePath != null && filePath.length() > 0) { 
				int i = filePath.lastIndexOf('.'); 
				// A trailing dot gives unknown: b. yields unknown, b.txt yields txt.
				if (i > -1 && i < (filePath.length() - 1)) { 
					return filePath.substring(i + 1); 
				} 
			} 
		}
		return "unknown";
	}
	//获得目录的父目录路径
	public static String getParentPath(String path) { 
		// E.g. /a/b/c gives /a/b; a path with no slash makes offset -1 and substring throws
		// StringIndexOutOfBoundsException.
		int offset = path.lastIndexOf("/"); 
		return path.substring(0, offset); 
	}
	//判断是否为目录
	public static boolean isDirectory(String filePath) { 
		File file = new File(filePath); 
		if (file.isDirectory()) {
			return true;
		} 
		return false;
	}
	
	
}
