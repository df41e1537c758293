/*
 * Provides file helpers: depth-first deletion of a directory tree and copying an input stream into
 * a file.
 */
package jp.solvolin.android.lib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import util.log.Logger;

public class FileUtils
{
	
	/**
	 * ディレクトリ or ファイルを再帰的に削除する
	 * @param root
	 * @return true:成功、false:失敗
	 */
	public static boolean deleteRecursively(final File root)
	{
		if(root.isDirectory()){
			final String[] children = root.list();
			for(int i=0;i<children.length;i++) {
				// Children are removed first because File.delete fails on a non-empty directory;
				// the first failure stops the walk, leaving the rest in place.
				final boolean success = deleteRecursively(new File(root, children[i]));
				if(!success){
					return false;
				}
			}
		}
		
		return root.delete();
	}
	
	/**
	 * input から読み込んで、outputFile に出力する。
	 * @param input
	 * @param outputFile
	 */
	public static boolean copyStreamToFile(final InputStream input, final File outputFile)
	{
		boolean result;
		
		int bytesRead = 0;
		byte[] buffer = new byte[1024];
		FileOutputStream out = null;
		
		try {
			out = new FileOutputStream(outputFile);
			
			// read returns -1 at end of stream; the input is not closed here, so the caller keeps
			// ownership of it.
			while ((bytesRead = input.read(buffer)) >= 0) {
				out.write(buffer, 0, bytesRead);
			}
			
			result = true;
			
		} catch(final IOException e){
			result = false;
			Logger.error(e, "createFile: write");
			
		} finally {
			if(out != null){
				try {
					out.close(); out = null;
				} catch(final IOException e){
					Logger.error(e, "createFile: close");
				}
			}
		}
		
		return result;
	}
}
