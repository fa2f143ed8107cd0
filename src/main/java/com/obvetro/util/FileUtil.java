/*
 * Static helpers for app files: text and serialized objects are stored and read back, cache and
 * media directories are located and created on demand, and bitmaps, copies, recursive deletes and
 * readable sizes are handled. writeTextFile and readTextFile reach the same file only because both
 * call resolveCacheFile with subfolder "if" and a hashed name, so one md5 string always maps to
 * one file. Each directory getter deletes a non-directory at its path before calling mkdirs.
 * Failures are caught and turned into null, an empty string, false or a message instead of being
 * thrown.
 */
package com.obvetro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.lz.qscanner.ui.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/*
 * 用于文件操作的工具类
 */
public class FileUtil {

    public static File writeTextFile(String text, String md5) {
		// Locks on the md5 argument object, so a write and a read that share the same String
		// instance cannot interleave.
		synchronized (md5) {
			FileOutputStream out = null;
			try {
				// The name is hashed from md5 with no extension under the "if" subfolder, and
				// FileOutputStream truncates any existing file.
				File file = resolveCacheFile("if", md5, "", true);
				out = new FileOutputStream(file);
				out.write(text.getBytes("utf-8"));
				out.close();
				return file;
			} catch (IOException ex) {
				ex.printStackTrace();
				// Any IO failure, including an unsupported charset from getBytes, yields null
				// instead of the file.
				return null;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static String readTextFile(String md5) {
		synchronized (md5) {
			FileInputStream in = null;
			String text = null;
			try {
				File cache = resolveCacheFile("if", md5, "", true);
				// A missing file reports length 0, so an absent cache and an empty cache both give
				// an empty string without opening a stream.
				if (cache.length() <= 0) {
					return "";
				}
				in = new FileInputStream(cache);
				ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int read;
				// The file is gathered in 1024-byte chunks and decoded once at the end, because
				// decoding each chunk could split a multibyte UTF-8 character.
				while ((read = in.read(buffer)) != -1) {
					bufferOut.write(buffer, 0, read);
				}
				buffer = bufferOut.toByteArray();
				text = new String(buffer, "utf-8");
				return text;
			} catch (Exception ex) {
				ex.printStackTrace();
				// Every Exception is caught, so callers cannot tell a read failure from an empty
				// file.
				return "";
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 获取缓存文件
	 *
	 * @param prefix
	 *            子目录名
	 * @param content
	 *            文件名，isMD5为true时先做哈希
	 * @param ext
	 *            扩展名
	 * @param isMD5
	 *            是否对文件名做哈希
	 */
	public static File resolveCacheFile(String prefix, String content,
			String ext, boolean isMD5) {
		// The directory is the app files directory plus prefix, e.g. prefix "if" gives files/if.
		File cacheDir = new File(MyApplication.getInstance().getFilesDir()
				.getAbsolutePath()
				+ File.separator + prefix);
		// A plain file at this path is removed so mkdirs can create the directory; when nothing
		// exists the delete has no effect.
		if (!cacheDir.isDirectory()) {
			cacheDir.delete();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		StringBuilder sb = new StringBuilder();
		if (isMD5) {
			// A leading dot stays outside the hash, so ".cfg" becomes "." plus the hash of "cfg".
			if (content.startsWith(".")) {
				content = "."
						+ HashUtil.hash(content.substring(1));
			} else {
				content = HashUtil.hash(content);
			}
		}
		sb.append(content);
		// A null or empty ext adds nothing; "png" adds ".png".
		sb.append(TextUtils.isEmpty(ext) ? "" : "." + ext);
		File file = new File(cacheDir, sb.toString());
		return file;
	}

	/**
	 * 获取SD分区的缓存路径
	 *
	 * @param fileDir
	 *            目录
	 */
	public static File getAppCacheDir(String fileDir) {
		Context appContext = MyApplication.getInstance();
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		File externalCacheDir = appContext.getExternalCacheDir();
		File cacheDir;
		String cachePath;
		// External cache is used only when storage is mounted and the context returns a directory;
		// otherwise the internal cache is used, so both branches return a File.
		if (sdCardExist && externalCacheDir != null) {
			cachePath = externalCacheDir.getAbsolutePath() + "/" + fileDir;
			cacheDir = new File(cachePath);
			if (!cacheDir.isDirectory()) {
				cacheDir.delete();
			}
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			return cacheDir;
		} else {
			cachePath = appContext.getCacheDir().getAbsolutePath() + "/"
					+ fileDir;
			cacheDir = new File(cachePath);
			cacheDir.getAbsolutePath();
			if (!cacheDir.isDirectory()) {
				cacheDir.delete();
			}
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			return cacheDir;
		}

	}

	/**
	 * 获取SD分区的files文件夹的某个子目录
	 */
	public static File getExternalFilesSubDir(String subDir) {
		Context appContext = MyApplication.getInstance();
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		File externalFilesDir = appContext.getExternalFilesDir(null);
		// Unlike getAppCacheDir there is no internal fallback, so null is returned when external
		// storage is unavailable.
		if (sdCardExist && externalFilesDir != null) {
			File subDirFile = new File(externalFilesDir.getAbsolutePath()
					+ File.separator + subDir);
			if (!subDirFile.isDirectory()) {
				subDirFile.delete();
			}
			if (!subDirFile.exists()) {
				subDirFile.mkdirs();
			}
			return subDirFile;
		} else {
			return null;
		}
	}

	/**
	 * 获取Pictures目录
	 */
	public static File getPicturesDir() {
		MyApplication.getInstance();
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// This is the shared public Pictures directory, not an app-specific one, and callers must
		// handle null.
		File picturesDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (sdCardExist && picturesDir != null) {
			File file = new File(picturesDir.getAbsolutePath());
			if (!file.isDirectory()) {
				file.delete();
			}
			if (!file.exists()) {
				file.mkdirs();
			}
			return file;
		} else {
			return null;
		}
	}

	/**
	 * 获取Downloads目录
	 */
	public static File getDownloadsDir() {
		MyApplication.getInstance();
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		File picturesDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (sdCardExist && picturesDir != null) {
			File file = new File(picturesDir.getAbsolutePath());
			if (!file.isDirectory()) {
				file.delete();
			}
			if (!file.exists()) {
				file.mkdirs();
			}
			return file;
		} else {
			return null;
		}
	}

	/**
	 * 递归删除文件夹
	 *
	 * @param fileOrDirectory
	 *            文件或文件夹
	 * @param keepSelf
	 *            为空文件夹时是否保留自己
	 */
	public static void deleteRecursive(File fileOrDirectory,
			boolean keepSelf)
	{
		if (fileOrDirectory == null) {
			return;
		}

		if (!fileOrDirectory.exists()) {
			return;
		}
		if (fileOrDirectory.isFile()) {
			fileOrDirectory.delete();
			return;
		}
		if (fileOrDirectory.isDirectory()) {
			File[] files = fileOrDirectory.listFiles();
			// listFiles returns null on an IO error, and that case is treated like an empty
			// directory.
			if (files == null || files.length == 0) {
				if (keepSelf) {
					return;
				} else {
					fileOrDirectory.delete();
					return;
				}
			} else {
				// Children are deleted with keepSelf false, so empty subdirectories go too; this
				// directory stays in place during this call, and a later call with keepSelf false
				// removes it once empty.
				for (int i = 0; i < files.length; i++) {
					deleteRecursive(files[i], false);
				}
			}
		}

	}

	/**
	 * 读取文件的内容
	 */
	public static Object readObjectFile(File file) {
		// A missing or empty file returns null before any stream is opened.
		if (!file.exists() || file.length() <= 0) {
			return null;
		}
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			// Any failure, such as an unknown class or an incompatible serialized form, is logged
			// and gives null.
			return ois.readObject();
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.logErrorWithThrowable(Logger.scannerTag, "读取失败", ex);
			return null;
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 写入对象到文件
	 */
	public static boolean writeObjectFile(Object obj, File file) {
		if (file == null) {
			return false;
		}
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// An existing file is overwritten; if the parent directory is missing the open fails
			// and false is returned.
			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
			// The true result is fixed before finally flushes and closes, so an error there is
			// only printed.
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.logErrorWithThrowable(Logger.scannerTag, "写入失败", ex);
			return false;
		} finally {
			try {
				if (oos != null) {
					oos.flush();
					oos.close();
				}
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 保存图片，成功返回空字符串，否则返回错误信息
	 */
	public static String saveBitmap(Bitmap.CompressFormat fmt, int quality, Bitmap p,
			String filepath) {
		if (p == null) {
			return FileUtil.class.getSimpleName()
					+ "(saveBitmap): bitmap is empty";
		}
		File f = new File(filepath);
		if (f.exists()) {
			f.delete();
		}
		FileOutputStream fos = null;
		String result = "";
		try {
			fos = new FileOutputStream(f);
			/*
			 * quality的范围是0到100. 如果用png等没损失的格式, quality将被忽略
			 */
			p.compress(fmt, quality, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Messages join the class name, the method tag, the exception's simple name and its
			// message with no separator, e.g. "FileUtil(saveBitmap): FileNotFoundException"
			// directly followed by the message.
			result = FileUtil.class.getSimpleName() + "(saveBitmap): "
					+ e.getClass().getSimpleName() + e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			result = FileUtil.class.getSimpleName() + "(saveBitmap): "
					+ e.getClass().getSimpleName() + e.getMessage();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A close failure overwrites any earlier message, so only the last error is
					// returned.
					result = new StringBuilder().append(FileUtil.class.getSimpleName())
							.append("(saveBitmap): ")
							.append(e.getClass().getSimpleName())
							.append(e.getMessage()).toString();
				}
			}
		}
		return result;
	}

	/**
	 * 复制文件
	 */
	public static void copyFile(String fromPath, String toPath) {
		FileOutputStream fos = null;
		InputStream fosfrom = null;
		try {
			File f = new File(fromPath);
			// A missing source makes the call return silently with nothing written.
			if (!f.exists()) {
				return;
			}
			fosfrom = new FileInputStream(fromPath);
			fos = new FileOutputStream(toPath);
			byte bt[] = new byte[1444];
			int c = 0;
			int totalLength = 0;
			while ((c = fosfrom.read(bt)) != -1) {
				totalLength += c;
				// Prints the running byte count after each chunk of up to 1444 bytes.
				System.out.println(totalLength);
				fos.write(bt, 0, c); //将内容写到新文件当中
			}
			fosfrom.close();//关闭输入流
		} catch (Exception ex) {
			ex.printStackTrace();
			// Failures are saved through CrashHandler as a crash report instead of being returned.
			CrashHandler.getInstance().saveCrashLog(
					CrashHandler.getInstance().buildCrashReport(MyApplication.getInstance(), ex));
		} finally {
			if (fosfrom != null) {
				try {
					fosfrom.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 格式化文件大小
	 */
	public static String formatFileSize(long fileS) {// 转换文件大小
		String fileSizeString = "";
		// Below 10 bytes the text is "0MB"; 10 to 1023 bytes fall into the KB branch, e.g. 10
		// gives "0KB" and 512 gives "0.5KB".
		if (fileS < 10) {
			fileSizeString = "0MB";
		} else if (fileS < 1024 * 1024) {
			// Rounds to one decimal by scaling by 10: 1536 gives round(15.0)/10 = 1.5, so "1.5KB",
			// while 2048 gives "2.0", which the next line trims to "2KB".
			fileSizeString = "" + Math.round(fileS * 10.0f / 1024) / 10.0f;
			fileSizeString = fileSizeString.endsWith(".0") ? fileSizeString
					.replace(".0", "") : fileSizeString;
			fileSizeString += "KB";
		} else if (fileS < 1024 * 1024 * 1024) {
			// MB branch, e.g. 5242880 bytes gives 50/10 = 5.0, shown as "5MB".
			fileSizeString = ""
					+ Math.round(fileS * 10.0f / 1024 / 1024) / 10.0f;
			fileSizeString = fileSizeString.endsWith(".0") ? fileSizeString
					.replace(".0", "") : fileSizeString;
			fileSizeString += "MB";
		} else {
			// Every size from 1024^3 bytes up is shown in GB, e.g. 1610612736 gives "1.5GB".
			fileSizeString = ""
					+ Math.round(fileS * 10.0f / 1024 / 1024 / 1024) / 10.0f;
			fileSizeString = fileSizeString.endsWith(".0") ? fileSizeString
					.replace(".0", "") : fileSizeString;
			fileSizeString += "GB";
		}
		return fileSizeString;
	}
}
