/*
 * Shows external storage as a scrollable list and lets the user encrypt or decrypt, inspect or
 * delete a chosen file through native code loaded when the class starts. Once storage permission
 * is granted, the root listing fills the static fileNames list and an ItemListAdapter. A tap opens
 * a folder or asks for a password, the back key walks up, and a long press records the row for the
 * context menu that ItemViewHolder builds. Navigation and selection state lives in FileHelper's
 * static fields, so the static actions started from that menu read the currentPath and
 * selectedIndex set by the last tap or long press. Slow native work runs on worker threads and
 * reports back through runOnUiThread on the stored activity context.
 */
package bacy.fileencrypt.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

public class BacyActivity extends AppCompatActivity {
	
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	/**
	 * Static so the static actions called from ItemViewHolder's menu can read it; it holds the
	 * names of the current folder in the order the rows show them.
	 */
	private static ArrayList<String> fileNames;
	private static ItemListAdapter fileAdapter;
	/**
	 * Set in onCreate to the running activity; the static dialogs and the runOnUiThread calls cast
	 * it to Activity, so they need onCreate to have run first.
	 */
	private static Context appContext;
	//JNI运行时动态链接
	static {
		// Both libraries must load before any native method below is called; if one can't be
		// found, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("bacy-lib");
		System.loadLibrary("bacy-md5");
	}
	
	//要使用的原生C函数
	public static native int	MainbacyEnc(String targetpath, String enckey);
	/**
	 * MainbacyEnc returns the status that cryptFile reports (0 done, 1 input not openable, 2
	 * output not openable); the MD5 bytes are shown as a string by showFileInfo.
	 */
	public static native byte[]	MainbacyMD5(String filepath);
	//获取的权限列表
	final String[] permissions = { 
			Manifest.permission.WRITE_EXTERNAL_STORAGE, 
			Manifest.permission.READ_EXTERNAL_STORAGE 
	};
	
	//回调函数，监听权限申请结果
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 1 is the one passed to requestPermissions in onCreate;
		// handlePermissionResult ignores any other code.
		this.handlePermissionResult(requestCode, grantResults);
	}
	//处理权限申请结果
	private void handlePermissionResult(int requestCode, int[] grantResults) {
		//申请读写权限
		if (requestCode == 1) {
			// Only the first result is checked, which is the write permission in the order of the
			// permissions array. From API 23 the list and the RecyclerView are built only here.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loadRootDirectory(); //加载根目录的所有文件
				setupRecyclerView(); //初始化RecyclerView相关内容
			} else {
				Toast.makeText(this, "未获得必要的授权！APP即将退出！！", Toast.LENGTH_SHORT).show();
				// Without storage access nothing can be listed, so the activity closes instead of
				// showing an empty screen.
				finish();
			}
		}
	}
	
	//判断某个给定的path是否为文件
	private boolean isFilePath(final String path) {
		return ((new File(path)).isFile());
	}
	//判断某个给定的path是否为根目录
	private boolean updateAtRoot(String path) {
		// Rewrites the shared atRoot flag as a side effect, which onKeyDown relies on to stop at
		// the root.
		FileHelper.atRoot = path.equals(FileHelper.rootPath);
		return FileHelper.atRoot;
	}
	//测定文件类型
	private int getFileType(String ext) {
		// Codes match the icon cases in ItemViewHolder.setImageByType: 1 folder, 2 generic file, 3
		// audio, 4 video, 5 text; comparisons are case sensitive, so MP3 gives 2.
		if ("DIR".equals(ext)) 
			return 1;
		if ("txt".equals(ext))
			return 5;
		if ("mp3".equals(ext) || "wma".equals(ext) || "ape".equals(ext) || "aac".equals(ext))
			return 3;
		if ("mp4".equals(ext) || "mkv".equals(ext) || "avi".equals(ext) || "wmv".equals(ext))
			return 4;
		return 2;
	}
	//显示文件信息
	static public void showFileInfo() {
		// The MD5 of a large file takes long, so it is computed off the UI thread, and the dialog
		// is shown back on it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The file is found by joining currentPath with the name at selectedIndex, so a
				// row must have been selected by a long press first.
				byte[] md5_result = MainbacyMD5(FileHelper.currentPath + "/" + fileNames.get(FileHelper.selectedIndex));
				// The native result bytes are decoded with the platform default charset and shown
				// unchanged.
				final String md5_msg = new String(md5_result);
				final String filesize = String.valueOf(FileHelper.fileSize(new File(FileHelper.currentPath + "/" + 
						fileNames.get(FileHelper.selectedIndex))));
				((Activity) appContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A dialog can't show once the user has left the activity meanwhile.
						if (((Activity) appContext).isFinishing())
							return;
						AlertDialog.Builder dialog = new AlertDialog.Builder(appContext);
						dialog.setTitle("文件信息：");
						dialog.setMessage("文件大小：" + filesize + "字节" + "\n" + 
								"文件MD5值：" + md5_msg + "\n");
						dialog.show();
					}
				});
			}
		}).start();
    }
	//显示密码输入框
	static public void showPasswordDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(appContext);
		final View dialogView = LayoutInflater.from(appContext).inflate(R.layout.edit_passwd, null);
		dialog.setTitle("请输入密码:");
		dialog.setView(dialogView);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is read only when OK is pressed; an empty entry shows an error toast
				// and no encryption starts.
				EditText edt = dialogView.findViewById(R.id.inputpasswd);
				if (edt.getText().toString().length() == 0 || edt.getText().toString() == null) {
					if (edt.getText().toString().length() == 0) {
						Toast.makeText(BacyActivity.appContext, "发生错误！数据无效，请重试！", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Kept in FileHelper because cryptFile takes no arguments and reads it on its
					// worker thread.
					FileHelper.password = edt.getText().toString();
					cryptFile();
				}
			}
		});
		dialog.show();
    }
	//从列表和磁盘删除文件的函数
	static public void deleteFile() {
		// Targets the row recorded by the last long press, since the context menu that calls this
		// opens right after it.
		String filePath = FileHelper.currentPath + "/" + fileNames.get(FileHelper.selectedIndex);
		File file = new File(filePath);
		if (file.delete()) {
			Toast.makeText(BacyActivity.appContext, "文件已删除！", Toast.LENGTH_SHORT).show();
			// The folder is listed again rather than one entry being removed, so the rows match
			// the disk after deletion.
			fileNames = FileHelper.listFiles(FileHelper.currentPath);
			fileAdapter.replaceItems(fileNames);
			fileAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(BacyActivity.appContext, "发生错误！文件删除失败！", Toast.LENGTH_SHORT).show();
		}
	}
    //加密文件的函数
	static public void cryptFile() {
		// The path is built here on the UI thread before the worker starts, while the password is
		// read inside the worker.
		final String filePathName = FileHelper.currentPath + "/" + fileNames.get(FileHelper.selectedIndex);
		// A large file takes long, so the native call runs off the UI thread, and its status is
		// shown back on it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int status = MainbacyEnc(filePathName, FileHelper.password);
				((Activity) appContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Status 0 relists the current folder and refreshes the rows; any status
						// other than 0, 1 or 2 shows no message.
						if (status == 0) {
							Toast.makeText(BacyActivity.appContext, "加密/解密完成！", Toast.LENGTH_SHORT).show();
							fileNames = FileHelper.listFiles(FileHelper.currentPath);
							fileAdapter.replaceItems(fileNames);
							fileAdapter.notifyDataSetChanged();
						} else if (status == 1) {
							Toast.makeText(BacyActivity.appContext, "发生错误！输入文件无法打开", Toast.LENGTH_SHORT).show();
						} else if (status == 2) {
							Toast.makeText(BacyActivity.appContext, "发生错误！输出文件无法打开", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
	//加载根目录的所有文件
	private void loadRootDirectory() {
		// Must run before setupRecyclerView, which hands fileNames to the adapter.
		fileNames = FileHelper.listFiles(FileHelper.rootPath);
		FileHelper.atRoot = true;
		FileHelper.currentPath = FileHelper.rootPath;
	}
	//初始化RecyclerView相关内容
	private void setupRecyclerView() {
		layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		recyclerView = this.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		// The adapter gets this list object itself; later refreshes copy each new listing into it
		// through replaceItems while fileNames points to the new list.
		fileAdapter = new ItemListAdapter<String>(this, fileNames, R.layout.recycler_item) {
			@Override
			public void convert(ItemViewHolder holder, String s, int position) {
				holder.setTextById(R.id.tv, s);
				// The icon comes from the live path: a folder gives DIR and code 1, song.mp3 gives
				// mp3 and code 3.
				holder.setImageByType(R.id.image, getFileType(FileHelper.getFileExtension(FileHelper.currentPath +
						"/" + fileNames.get(position))));
			}
		};
		recyclerView.setAdapter(fileAdapter);
		//单击行为
		fileAdapter.setOnItemClickListener(new ItemListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// A tap on a file asks for the password; a tap on a folder opens it; a path that
				// is neither does nothing.
				if (isFilePath(FileHelper.currentPath + "/" + fileNames.get(position))) {
					FileHelper.selectedFilePath = fileNames.get(position);
					FileHelper.selectedIndex = position;
					showPasswordDialog();
				}
				if (FileHelper.isDirectory(FileHelper.currentPath + "/" + fileNames.get(position))) {
					FileHelper.atRoot = false;
					FileHelper.currentPath = FileHelper.currentPath + "/" + fileNames.get(position);
					// E.g. entering /a/b gives a pathPrefixLength of 5, the path length plus one
					// for the separator.
					FileHelper.pathPrefixLength = FileHelper.currentPath.length() + 1;
					fileNames = FileHelper.listFiles(FileHelper.currentPath);
					fileAdapter.replaceItems(fileNames);
					fileAdapter.notifyDataSetChanged();
				}
			}
		});
		//长按行为
		fileAdapter.setOnItemLongClickListener(new ItemListAdapter.OnItemLongClickListener() {
			@Override
			public void onItemLongClick(View view, int position) {
				// Only records the row; because the adapter's long-click handler returns false,
				// the context menu opens next and reads fileType to choose its items.
				if (FileHelper.isDirectory(FileHelper.currentPath + "/" + fileNames.get(position))) {
					FileHelper.fileType = 1; //dir
					FileHelper.selectedIndex = position;
					FileHelper.selectedFilePath = FileHelper.currentPath + "/" + fileNames.get(position);
				} else {
					FileHelper.fileType = 2; //file
					FileHelper.selectedIndex = position;
				}
			}
		});
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The listing is built in onRequestPermissionsResult once the user answers, so the
			// RecyclerView has no adapter until then.
			requestPermissions(this.permissions, 1);
		} else { // Below API 23 the permissions are granted at install, and no callback comes.
			loadRootDirectory();
			setupRecyclerView();
		} //申请存储读写权限
		// The permission callback arrives after onCreate returns, so appContext is already set by
		// the time the list and its dialogs exist.
		BacyActivity.appContext = this;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	} 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){  
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// atRoot is tested first, then updateAtRoot recomputes it; with root /r, back from
			// /r/x lists /r and sets currentPath to /r, and the next back finds the root and
			// leaves the key to the system.
			if (!FileHelper.atRoot && !updateAtRoot(FileHelper.currentPath)) {
				// The parent is listed before currentPath changes, since both steps start from the
				// old path.
				fileNames = FileHelper.listFiles(FileHelper.getParentPath(FileHelper.currentPath));
				fileAdapter.replaceItems(fileNames);
				fileAdapter.notifyDataSetChanged();
				FileHelper.currentPath = FileHelper.getParentPath(FileHelper.currentPath);
				return true;
			} else {
				// 在根目录时交给系统处理后退键
				return super.onKeyDown(keyCode, event);
			}
		}
		// Other keys are reported unhandled without calling the superclass.
		return false;
	}
	//重写菜单响应
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_about:
				// Shows FileHelper.version; the OK button only closes the dialog.
				AlertDialog.Builder dialog = new AlertDialog.Builder(BacyActivity.this);
				dialog.setTitle("关于:");
				dialog.setMessage("一款用C语言和Java语言写的简单的文件加密小工具。\n作者：sample_author\n版本：" + FileHelper.version + "\nBuild：2020-05-01");
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
				break;
		}		
		return super.onOptionsItemSelected(item);
	}
	
	
}
